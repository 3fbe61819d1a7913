// Stand-in for the Qt Jambi runtime: marks the getter of a property.
package com.torbenix.qt;

public @interface QtPropertyReader {
    String name();
}
