// Stand-in for the Qt Jambi runtime: thrown when a number maps to no enum constant.
package com.torbenix.qt;

public class QNoSuchEnumValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public QNoSuchEnumValueException(int value) {
        super("No such enum value: " + value);
    }
}
