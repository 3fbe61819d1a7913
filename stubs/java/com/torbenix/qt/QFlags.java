// Stand-in for the Qt Jambi runtime: a set of enum flags kept as one int mask.
package com.torbenix.qt;

public abstract class QFlags<T extends QtEnumerator> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int value;

    @SafeVarargs
    protected QFlags(T ... args) {
        for (T t : args)
            value |= t.value();
    }

    public final void setValue(int value) { this.value = value; }

    public final int value() { return value; }
}
