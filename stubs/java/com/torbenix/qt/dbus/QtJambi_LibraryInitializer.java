// Stand-in for the Qt Jambi runtime: loads the native half of the dbus package, which is the
// stand-in built from stubs/native/qtjambi_dbus.c, not Qt's libraries.
package com.torbenix.qt.dbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

class QtJambi_LibraryInitializer {

    /**
     * The library is a resource beside this class; it is copied to a temp file first, since
     * inside Client.jar it has no path of its own.
     */
    static void init() {
        try (InputStream in = QtJambi_LibraryInitializer.class.getResourceAsStream("libqtjambi_dbus.so")) {
            if (in == null)
                throw new UnsatisfiedLinkError("libqtjambi_dbus.so not on the class path");
            Path lib = Files.createTempFile("qtjambi_dbus", ".so");
            lib.toFile().deleteOnExit();
            Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
            System.load(lib.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
