// Stand-in for the Qt Jambi runtime: the checks generated code runs before each native call.
package com.torbenix.qt;

import com.torbenix.qt.core.QObject;

public class GeneratorUtilities {

    /**
     * A QObject may only be used from the thread that made it.
     */
    public static void threadCheck(QObject obj) {
        if (obj.thread() != Thread.currentThread())
            throw new IllegalStateException("QObject used from thread " + Thread.currentThread().getName()
                    + ", it belongs to " + obj.thread().getName());
    }
}
