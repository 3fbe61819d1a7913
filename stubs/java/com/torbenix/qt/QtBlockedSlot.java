// Stand-in for the Qt Jambi runtime: marks a method that is not a slot.
package com.torbenix.qt;

public @interface QtBlockedSlot {
}
