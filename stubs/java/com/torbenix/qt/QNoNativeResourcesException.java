// Stand-in for the Qt Jambi runtime: thrown when a call reaches an object without a native object.
package com.torbenix.qt;

public class QNoNativeResourcesException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public QNoNativeResourcesException(String message) {
        super(message);
    }
}
