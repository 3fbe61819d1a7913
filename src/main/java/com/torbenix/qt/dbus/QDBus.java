package com.torbenix.qt.dbus;

import com.torbenix.qt.QtJambiGeneratedClass;

/**
 *
 * QDBus contains enumerations and flags used by QtDBus.
 *
 */
@QtJambiGeneratedClass
public interface QDBus { 

    /**
     * Each constant's number is what crosses to native code, and resolve maps a number back to its
     * constant.
     */
    public static enum CallMode implements com.torbenix.qt.QtEnumerator {

        NoBlock(0),

        Block(1),

        BlockWithGui(2),

        AutoDetect(3);

        CallMode(int value) { this.value = value; }

        public int value() { return this.value; }

        /**
         * Returns the enum constant of this type with the specified value.
         * Throws QNoSuchEnumValueException if the value doesn't exist.
         * @param value
         * @return
         */
        public static CallMode resolve(int value) {
            return (CallMode) resolve_internal(value);
        }

        @SuppressWarnings("unused")
        private static java.lang.Object resolve_internal(int value) {
            switch (value) {
            case 0:
                return NoBlock;

            case 1:
                return Block;

            case 2:
                return BlockWithGui;

            case 3:
                return AutoDetect;

            // Any number other than 0 to 3 throws instead of returning null.
            default:
                throw new com.torbenix.qt.QNoSuchEnumValueException(value);
            }
        }

        private final int value;
    }
}
