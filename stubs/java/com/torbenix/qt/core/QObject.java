// Stand-in for the Qt Jambi runtime: the base of every Qt object, holding the id of its native
// object (set by the native constructor) and the thread that made it.
package com.torbenix.qt.core;

public class QObject {

    /** Written by native code through JNI. */
    private long nativeId;

    private final Thread thread = Thread.currentThread();

    protected QObject(QPrivateConstructor p) { }

    public final long nativeId() { return nativeId; }

    public final Thread thread() { return thread; }

    /** QObject itself has no signals to set up. */
    protected boolean __qt_signalInitialization(String signalName) { return false; }

    /** Marker for constructors that leave the native object to the subclass. */
    protected static class QPrivateConstructor { }

    public static class Signal1<A> { }

    public static class Signal3<A, B, C> { }
}
