// Stand-in for the Qt Jambi runtime: marks the setter of a property.
package com.torbenix.qt;

public @interface QtPropertyWriter {
    String name();
}
