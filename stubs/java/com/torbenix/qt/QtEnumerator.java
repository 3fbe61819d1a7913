// Stand-in for the Qt Jambi runtime: an enum whose constants carry the number native code uses.
package com.torbenix.qt;

public interface QtEnumerator {
    int value();
}
