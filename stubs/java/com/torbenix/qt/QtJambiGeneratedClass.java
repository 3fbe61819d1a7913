// Stand-in for the Qt Jambi runtime: marks a class written by the binding generator.
package com.torbenix.qt;

public @interface QtJambiGeneratedClass {
}
