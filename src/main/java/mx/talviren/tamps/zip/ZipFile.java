/*
 * Wraps either a java.util.zip.ZipOutputStream or a java.util.zip.ZipFile, chosen once by the Mode
 * passed to the constructor, so each instance only writes or only reads one archive. Reading
 * methods list entry names, list the files or subfolders directly under a folder prefix, or copy
 * one entry to a stream, byte array or disk file. addEntry appends entries in call order. Calling
 * a method of the other mode throws RuntimeException, and close() must be called to release the
 * file and, when writing, to complete the archive.
 */
package mx.talviren.tamps.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFile {

    /**
     * Chunk size for every copy loop here; each read moves at most 2048 bytes, so a 5000-byte
     * entry takes at least three reads.
     */
    final static int BUFFER = 2048;

    public enum Mode {

        READ('r'),
        WRITE('w');
        char value;

        Mode(char value) {
            this.value = value;
        }

        public char getValue() {
            return value;
        }

    }

    /**
     * After construction only one of out and zipfile is non-null: out in WRITE mode, zipfile in
     * READ mode; close() null-checks both for that reason.
     */
    ZipOutputStream out = null;
    java.util.zip.ZipFile zipfile = null;
    Mode mode;

    /**
     * A null mode matches neither branch and reaches the RuntimeException; in WRITE mode
     * FileOutputStream overwrites any existing file at name.
     */
    public ZipFile(String name, Mode mode) throws FileNotFoundException, IOException {
        this.mode = mode;
        if (mode == Mode.WRITE) {
            FileOutputStream dest = new FileOutputStream(name);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
        } else if (mode == Mode.READ) {
            zipfile = new java.util.zip.ZipFile(name);
        } else {
            throw new RuntimeException("Unknow Mode");
        }
    }

    public ZipFile(File name, Mode mode) throws FileNotFoundException, IOException {
        this.mode = mode;
        if (mode == Mode.WRITE) {
            FileOutputStream dest = new FileOutputStream(name);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
        } else if (mode == Mode.READ) {
            zipfile = new java.util.zip.ZipFile(name);
        } else {
            throw new RuntimeException("Unknow Mode");
        }
    }

    public Enumeration<ZipEntry> getEntries() {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        return (Enumeration<ZipEntry>) zipfile.entries();
    }

    /**
     * Lists entry names in archive order, including folder entries such as "docs/" when the
     * archive stores them.
     */
    public ArrayList<String> getNomFiles() {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        ArrayList<String> names = new ArrayList<>();
        Enumeration e = zipfile.entries();
        while (e.hasMoreElements()) {
            names.add(((ZipEntry) e.nextElement()).getName());
        }
        return names;
    }

    /**
     * Example: path "docs" is normalised to "docs/"; entry "docs/a.txt" yields "a.txt",
     * "docs/sub/b.txt" is skipped because a slash follows the prefix, and the folder entry "docs/"
     * becomes empty and is dropped.
     */
    public ArrayList<String> getFileNames(String path) {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }

        if (path == null || path.length() <= 0) {
            return null;
        }
        //asure no leading for
        path = path.replaceFirst("^/", "");
        // Path "/" is empty once its leading slash is stripped, so no slash is appended and the
        // top level of the archive is listed.
        if (!path.endsWith("/") && path.length() > 0) {
            // asure trailing slash
            path += "/";
        }

        ArrayList<String> names = new ArrayList<>();

        for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
            String zname = ((ZipEntry) e.nextElement()).getName();
            if (zname.startsWith(path) && zname.indexOf("/", path.length()) == -1) {
                zname = zname.substring(path.length());
                if (zname.length() > 0) {
                    names.add(zname);
                }
            }
        }
        return names;
    }

    /**
     * Example: with path "docs/", entries "docs/sub/b.txt" and "docs/sub/c.txt" both yield "sub",
     * while "docs/a.txt" yields nothing; the set drops the duplicate, and the order of the
     * returned list is not defined.
     */
    public ArrayList<String> getDir(String path) {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        if (path == null || path.length() <= 0) {
            return null;
        }
        //asure no leading for
        path = path.replaceFirst("^/", "");
        if (!path.endsWith("/") && path.length() > 0) {
            // asure trailing slash
            path += "/";
        }

        HashSet<String> names = new HashSet<>();

        for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
            String zname = ((ZipEntry) e.nextElement()).getName();
            // Start by path
            if (zname.startsWith(path)) {

                // Replace path string by blank
                zname = zname.substring(path.length());

                // Check if there are more slash
                if (zname.contains("/") && zname.length() > 0) {
                    names.add(zname.substring(0, zname.indexOf("/")));
                }

            }
        }
        return new ArrayList<>(names);
    }

    /**
     * The returned stream stays open on the archive; the caller closes it before calling close()
     * on this object.
     */
    public InputStream getEntryStream(String name) throws IOException {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        ZipEntry entry = zipfile.getEntry(name);
        return new BufferedInputStream(zipfile.getInputStream(entry));
    }

    /**
     * Holds the whole entry in memory, so the array length equals the entry's uncompressed size.
     */
    public byte[] getEntryByteArray(String name) throws FileNotFoundException, IOException {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        byte data[] = new byte[BUFFER];
        ZipEntry entry = zipfile.getEntry(name);
        byte[] tmp;
        try (BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry))) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                int count;
                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    baos.write(data, 0, count);
                }
                tmp = baos.toByteArray();
            }
        }

        return tmp;

    }

    /**
     * Writes the entry to path/name and returns that path string; parent folders are not created,
     * so an entry "docs/a.txt" needs path/docs to exist.
     */
    public String saveEntryToFile(String name, String path) throws FileNotFoundException, IOException {
        if (mode == Mode.WRITE) {
            throw new RuntimeException("Incorrect Mode");
        }
        if (name.length() == 0 || path.length() == 0) {
            throw new RuntimeException("Name or Path not specified");
        }
        BufferedOutputStream dest;
        byte data[] = new byte[BUFFER];
        ZipEntry entry = zipfile.getEntry(name);
        try (BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry))) {
            // Canonical paths resolve ".." segments: an entry "../x" under base "/tmp/out/"
            // resolves to "/tmp/x", fails the prefix check and raises IOException before any file
            // is opened.
            String baseDir = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/tmp/outer" from passing the prefix
            // check for base "/tmp/out".
            if (!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }
            String targetFile = new File(path + File.separator + entry.getName()).getCanonicalPath();
            if (!targetFile.startsWith(baseDir)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            try (FileOutputStream fos = new FileOutputStream(path + File.separator + entry.getName())) {
                dest = new BufferedOutputStream(fos, BUFFER);
                int count;
                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                // dest is not a try resource, so this close is what flushes its last buffered
                // bytes into fos before fos is closed.
                dest.close();
            }
        }
        return path + File.separator + entry.getName();
    }

    /**
     * Uses only the bare file name, so the folder the file lies in is not kept in the entry name.
     */
    public void addEntry(File in) throws IOException {
        try (FileInputStream fis = new FileInputStream(in)) {
            addEntry(fis, in.getName());
        }
    }

    /**
     * in is read to its end but not closed here; ZipOutputStream rejects a second entry with the
     * same name with a ZipException.
     */
    public void addEntry(InputStream in, String name) throws IOException {
        if (mode == Mode.READ) {
            throw new RuntimeException("Incorrect Mode");
        }
        byte data[] = new byte[BUFFER];

        ZipEntry entry = new ZipEntry(name);
        out.putNextEntry(entry);
        int count;
        while ((count = in.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
        }
        out.closeEntry();

    }

    /**
     * Closing out writes the central directory, so an archive being written is incomplete until
     * this runs; an IOException is logged, not thrown.
     */
    public void close() {
        try {
            if (out != null) {
                out.close();
            }
            if (zipfile != null) {
                zipfile.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ZipFile.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
