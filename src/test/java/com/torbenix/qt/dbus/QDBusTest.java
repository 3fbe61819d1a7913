/*
 * Checks the QDBus enum and flag lookups and QDBusServiceWatcher's service list and watch mode. It
 * also checks that the watcher refuses a change made from a thread other than the one that created
 * it.
 */
package com.torbenix.qt.dbus;

import static com.torbenix.qt.dbus.QDBusServiceWatcher.WatchModeFlag.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torbenix.qt.QNoSuchEnumValueException;
import com.torbenix.qt.dbus.QDBusServiceWatcher.WatchModeFlag;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

class QDBusTest {

    @Test
    void callModeResolvesEachNumberAndRejectsOthers() {
        // Numbers 0 to 3 map to CallMode constants in declaration order; 4 has no constant and
        // throws.
        for (int i = 0; i <= 3; i++)
            assertSame(QDBus.CallMode.values()[i], QDBus.CallMode.resolve(i));
        assertThrows(QNoSuchEnumValueException.class, () -> QDBus.CallMode.resolve(4));
    }

    @Test
    void watcherKeepsServicesAndModeOnItsOwnThread() {
        QDBusServiceWatcher w = new QDBusServiceWatcher();
        w.addWatchedService("org.a");
        w.addWatchedService("org.b");
        assertTrue(w.removeWatchedService("org.a"));
        assertFalse(w.removeWatchedService("org.unknown"));
        assertEquals(List.of("org.b"), w.watchedServices());
        w.setWatchedServices(List.of("org.c", "org.d"));
        assertEquals(List.of("org.c", "org.d"), w.watchedServices());

        w.setWatchMode(WatchForRegistration);
        assertEquals(1, w.watchMode().value());
        w.setWatchMode(WatchForRegistration, WatchForUnregistration);
        // Setting both registration flags together gives WatchForOwnerChange's value, so resolve
        // returns that named constant for the combination.
        assertEquals(WatchForOwnerChange.value(), w.watchMode().value());
        for (WatchModeFlag f : WatchModeFlag.values())
            assertSame(f, WatchModeFlag.resolve(WatchModeFlag.createQFlags(f).value()));
        assertSame(WatchForOwnerChange, WatchModeFlag.resolve(WatchModeFlag.createQFlags(WatchForRegistration, WatchForUnregistration).value()));

        // The change runs on a pool thread, and its IllegalStateException reaches join wrapped in
        // a CompletionException; the list stays as it was.
        CompletionException e = assertThrows(CompletionException.class,
                () -> CompletableFuture.runAsync(() -> w.addWatchedService("org.e")).join());
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertEquals(List.of("org.c", "org.d"), w.watchedServices());
    }
}
