// Stand-in for the Qt Jambi runtime: marks an enum that is not exported to the meta-object system.
package com.torbenix.qt;

public @interface QtBlockedEnum {
}
