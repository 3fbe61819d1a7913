/*
 * Reads a whole file into memory or writes a byte array to a path; reads print the error and
 * return null instead of throwing, so callers must check for null.
 */
package com.beltadex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {

    /**
     * Returns null if the file cannot be read.
     */
    public static byte[] fileToByteArray(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
        return null;
    }

    public static void arrayByteToFile(byte[] data, String path) throws IOException {
        // Creates or truncates the file; the stream is closed even if the write throws.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(data);
        }
    }
}
