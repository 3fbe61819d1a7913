// Stand-in for the Qt Jambi runtime: a raw native pointer. The stand-in hands none out.
package com.torbenix.qt;

public class QNativePointer {
}
