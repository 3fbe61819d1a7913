package com.torbenix.qt.dbus;

import com.torbenix.qt.QFlags;
import com.torbenix.qt.QtBlockedSlot;
import com.torbenix.qt.QtJambiGeneratedClass;
import com.torbenix.qt.QtPropertyReader;
import com.torbenix.qt.QtPropertyWriter;
import com.torbenix.qt.core.QObject;

/**
 * 
 * The QDBusServiceWatcher class provides a mechanism for watching for changes to a service.
 */
@QtJambiGeneratedClass
public class QDBusServiceWatcher extends QObject {

    /**
     * This enum defines additional options for when a service should be considered unregistered.
     * Values:
     * 1 WatchForRegistration
     * 2 WatchForUnregistration
     * 3 WatchForOwnerChange
     *   
     */
    @com.torbenix.qt.QtBlockedEnum
    public static enum WatchModeFlag implements com.torbenix.qt.QtEnumerator {
        /**
         * These are bit masks, and WatchForOwnerChange is 3, which sets both the registration and
         * the unregistration bit.
         */
        WatchForRegistration(1),
        WatchForUnregistration(2),
        WatchForOwnerChange(3);

        WatchModeFlag(int value) { this.value = value; }

        public int value() { return this.value; }

        /**
         * Combines the given flags into one WatchMode mask.
         */
        public static WatchMode createQFlags(WatchModeFlag...values) {
            return new WatchMode(values);
        }

        /**
         * Returns the enum constant of this type with the specified value.
         * Throws QNoSuchEnumValueException if the value doesn't exist.
         * @param value
         * @return
         */
        public static WatchModeFlag resolve(int value) {
            return (WatchModeFlag) resolve_internal(value);
        }

        @SuppressWarnings("unused")
        private static java.lang.Object resolve_internal(int value) {
            switch (value) {
            case 1:
                return WatchForRegistration;

            case 2:
                return WatchForUnregistration;

            case 3:
                return WatchForOwnerChange;

            // Zero and anything above 3 throw here, whereas WatchMode(int) takes a raw mask
            // instead.
            default:
                throw new com.torbenix.qt.QNoSuchEnumValueException(value);
            }
        }

        private final int value;
    }

    /**
     * Combination of WatchModeFlag values.
     */
    public static class WatchMode extends QFlags<WatchModeFlag> {
        private static final long serialVersionUID = 1L;

        public WatchMode(WatchModeFlag ... args) { super(args); }

        /**
         * Starts with no flags and then stores the raw int mask, which is how watchMode() wraps
         * what native code returns.
         */
        public WatchMode(int value) {
            super(new WatchModeFlag[0]);
            setValue(value);
        }
    }

    static {
        // The native library has to be loaded before any native method of this class runs, hence
        // the static block.
        QtJambi_LibraryInitializer.init();
    }

	/*
	 * QDBusServiceWatcher has 3 signals:
	 * 1. serviceOwnerChanged Signal3()
	 * 		Associated with the changes to the ownership of a service in this object's watchedServices list. 
	 * 					name is the name of the service whose owner changed
	 * 					oldOwner is the name of the owner before the change ("" if non existing)
	 * 					newOwner is the name of the owner after the change ("" if terminated)
	 * 2. serviceRegistered Signal1()
	 * 		service has registered successfully.
	 * 					service is the D-Bus service name that has been registered and which this object is watching for.
	 * 3. serviceUnregistered Signal1()
	 * 		service has been unregistered successfully.
	 * 					service is the D-Bus service name that has been unregistered and which this object was watching for.
	 * 
	 * void serviceOwnerChanged ( const QString & name, const QString & oldOwner, const QString & newOwner ) [signal]
	 * void serviceRegistered ( const QString & service ) [signal]
	 * void serviceUnregistered ( const QString & service ) [signal]
	 * 
	 */

    public final Signal3<String,String,String> serviceOwnerChanged = new Signal3<String,String,String>();
    /**
     * Private method with the signal's name that hands the three strings to the native object.
     */
    private final void serviceOwnerChanged(java.lang.String service,java.lang.String oldOwner,java.lang.String newOwner)
    {
        // Every native-backed method here does the thread check first and the native pointer check
        // second.
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        // A nativeId() of 0 means there is no native object, so the call stops with an exception
        // and 0 never reaches native code.
        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        __qt_serviceOwnerChanged_String_String_String(nativeId(), service,oldOwner,newOwner);
    }

    /**
     * Each native half takes the raw pointer from nativeId() as its first argument.
     */
    native void __qt_serviceOwnerChanged_String_String_String(long __this__nativeId,java.lang.String service,java.lang.String oldOwner,java.lang.String newOwner);
    /**
     * Callers connect to the public signal fields, and each one has a private method of the same
     * name that forwards to native code.
     */
    public final Signal1<String> serviceRegistered = new Signal1<String>();
    private final void serviceRegistered(java.lang.String service)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        __qt_serviceRegistered_String(nativeId(), service);
    }

    native void __qt_serviceRegistered_String(long __this__nativeId,java.lang.String service);
    public final Signal1<String> serviceUnregistered = new Signal1<String>();
    private final void serviceUnregistered(java.lang.String service)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        __qt_serviceUnregistered_String(nativeId(), service);
    }

    native void __qt_serviceUnregistered_String(long __this__nativeId,java.lang.String service);

    /*
	 * QDBusServiceWatcher ()
	 *		Creates a QDBusServiceWatcher object without a parent. Set the watchedServices and watchMode properties afterwards.
	 */
    public QDBusServiceWatcher() {
        // A null parent becomes native pointer 0 in the constructor below.
        this((QObject)null);
    }

	/*
	 * QDBusServiceWatcher (QObject * parent)
	 */
    public QDBusServiceWatcher(com.torbenix.qt.core.QObject parent) {
        // The base is built with the private-constructor marker, and the next call creates the
        // native object with the parent's pointer, or 0 when there is no parent.
        super((QPrivateConstructor) null);
        __qt_QDBusServiceWatcher_QObject(parent == null ? 0 : parent.nativeId());
    }
	
    native void __qt_QDBusServiceWatcher_QObject(long parent);

    /*
	 * void addWatchedService ( const QString & newService )
	 *  Updates the watchedServices property so that the service specified by newService is also being watched.
	 */
    @QtBlockedSlot
    public final void addWatchedService(java.lang.String newService)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        __qt_addWatchedService_String(nativeId(), newService);
    }

    @QtBlockedSlot
    native void __qt_addWatchedService_String(long __this__nativeId,java.lang.String newService);

    /*
	 * bool removeWatchedService ( const QString & service )
	 * 	Updates the watchedServices property so that the service specified by service is no longer being watched.
	 * 					return false if the service does not exist in watchedServices or true when successful.
	 */
    @QtBlockedSlot
    public final boolean removeWatchedService(java.lang.String service)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        return __qt_removeWatchedService_String(nativeId(), service);
    }

    @QtBlockedSlot
    native boolean __qt_removeWatchedService_String(long __this__nativeId,java.lang.String service);


    @QtBlockedSlot
    public final void setWatchMode(WatchModeFlag ...watchMode) {
        // Wraps the listed flags into one WatchMode and delegates, so no mask is kept on the Java
        // side.
        setWatchMode(new WatchMode(watchMode));
    }

    /*
	 * setWatchMode(WatchMode mode)
	 * 	Sets the watchMode property to mode, the mask for additional options for how a service should be considered registered.
	 */
    @com.torbenix.qt.QtBlockedSlot
    @QtPropertyWriter(name="watchMode")
    public final void setWatchMode(WatchMode watchMode)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        // Only the int mask crosses to native code, and a null watchMode throws here.
        __qt_setWatchMode_WatchMode(nativeId(), watchMode.value());
    }

    @QtBlockedSlot
    native void __qt_setWatchMode_WatchMode(long __this__nativeId,int watchMode);

    /*
	 * void setWatchedServices ( const QStringList & services )
	 * 	Sets the watchedServices property to services and start watching the service according to the value of watchMode.
	 */
    @com.torbenix.qt.QtBlockedSlot
    @QtPropertyWriter(name="watchedServices")
    public final void setWatchedServices(java.util.List<java.lang.String> services)
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        // The list replaces the whole watched set, while addWatchedService and
        // removeWatchedService change a single entry.
        __qt_setWatchedServices_List(nativeId(), services);
    }

    @QtBlockedSlot
    native void __qt_setWatchedServices_List(long __this__nativeId,java.util.List<java.lang.String> services);

    /*
	 * WatchMode watchMode()
	 * 	Returns the mode used for watching the services. 
	 */
    @com.torbenix.qt.QtBlockedSlot
    @QtPropertyReader(name="watchMode")
    public final WatchMode watchMode()
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        // Each call wraps the native mask in a new WatchMode, so changing the returned object
        // leaves the watcher alone until it is passed to setWatchMode.
        return new WatchMode(__qt_watchMode(nativeId()));
    }

    @QtBlockedSlot
    native int __qt_watchMode(long __this__nativeId);

    /*
	 * QStringList watchedServices ( )
	 * 	Returns the list of services whose registration and unregistration this object will report.
	 */
    @com.torbenix.qt.QtBlockedSlot
    @QtPropertyReader(name="watchedServices")
    public final java.util.List<java.lang.String> watchedServices()
    {
        com.torbenix.qt.GeneratorUtilities.threadCheck(this);

        if (nativeId() == 0)
            throw new com.torbenix.qt.QNoNativeResourcesException("Function call on incomplete object of type: " +getClass().getName());

        return __qt_watchedServices(nativeId());
    }

    @QtBlockedSlot
    native java.util.List<java.lang.String> __qt_watchedServices(long __this__nativeId);

    @Override
    @com.torbenix.qt.QtBlockedSlot
    protected boolean __qt_signalInitialization(java.lang.String signalName) {
        // The native side handles the names it knows, and any other name falls through to the
        // superclass.
        return __qt_signalInitialization(nativeId(), signalName) || super.__qt_signalInitialization(signalName);
    }

    @QtBlockedSlot
    private native boolean __qt_signalInitialization(long __this__nativeId, java.lang.String signalName);

    public static native QDBusServiceWatcher fromNativePointer(com.torbenix.qt.QNativePointer nativePointer);

    private static native long originalMetaObject();

    /**
     * Takes the marker so subclasses can skip the native construction that the public constructors
     * perform.
     */
    protected QDBusServiceWatcher(QPrivateConstructor p) { super(p); }

}
