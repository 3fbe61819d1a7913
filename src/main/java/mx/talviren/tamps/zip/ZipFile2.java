/*
 * Edits a zip archive in place through the JDK zip file system provider, opened on a "jar:" URI
 * with create set so that a missing archive starts empty. Entries are addressed as paths inside
 * that file system. Methods list a folder, add files by moving, copying or returning a stream or
 * channel, and read, overwrite or delete entries. Missing parent folders are created before each
 * add or replace. Streams and channels handed out should be closed before close() writes the
 * archive.
 */
package mx.talviren.tamps.zip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ZipFile2 {

    final static int BUFFER = 2048;
    private FileSystem zipfs;

    /**
     * Only one zip file system can be open per archive URI, so a second ZipFile2 on the same file
     * throws FileSystemAlreadyExistsException until the first is closed.
     */
    public ZipFile2(URI path) throws IOException {
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        URI uri = URI.create("jar:" + path);
        zipfs = FileSystems.newFileSystem(uri, env);
    }


    public ZipFile2(File path) throws IOException {
        this(path.toURI());
    }

    public ZipFile2(String path) throws IOException {
        this(new File(path).toURI());
    }

    /**
     * Lists only the direct children of path, files and folders alike; a missing path throws
     * NoSuchFileException.
     */
    public Path[] getEntries(String path) throws IOException {
        Path orig = zipfs.getPath(path);

        // Files.list is lazy; its stream is closed once the array is built.
        try (Stream<Path> files = Files.list(orig)) {
            return files.toArray((v) -> {
                return new Path[v];
            });
        }
    }

    /**
     * Files.move removes the source file from local disk and places it at destPathString/name in
     * the archive, replacing an entry of that name; a null destination means the archive root.
     */
    public void addFile(File in, String destPathString) throws IOException {
        if (destPathString == null) {
            destPathString = "/";
        }
        Path destPath = zipfs.getPath(destPathString, in.getName());
        Path path = zipfs.getPath(destPathString);
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
        Files.move(in.toPath(), destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * CREATE_NEW makes this throw FileAlreadyExistsException if the entry exists; the caller
     * writes to and closes the stream.
     */
    public OutputStream addFile(String name, String destPathString) throws IOException {
        if (destPathString == null) {
            destPathString = "/";
        }
        Path destPath = zipfs.getPath(destPathString, name);
        Path path = zipfs.getPath(destPathString);
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
        return Files.newOutputStream(destPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * Same rules as addFile(String, String), returning a FileChannel instead of a stream.
     */
    public FileChannel addFile2(String name, String destPathString) throws IOException {
        if (destPathString == null) {
            destPathString = "/";
        }
        Path destPath = zipfs.getPath(destPathString, name);
        Path path = zipfs.getPath(destPathString);
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
        return FileChannel.open(destPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * Unlike the other adders, pathStr gets no null default here; orig is copied to its end and
     * left open, replacing any entry with that name.
     */
    public void addFile(InputStream orig, String name, String pathStr) throws IOException {

        Path destPath = zipfs.getPath(pathStr, name);
        Path path = zipfs.getPath(pathStr);
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
        Files.copy(orig, destPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns only subfolder names of pathStr, excluding files, each with a trailing slash
     * ("com_1_bob/") so callers can append an entry name.
     */
    public ArrayList<String> getDir(String pathStr, boolean sorted) throws IOException {
        ArrayList<String> list = new ArrayList<>();
        Path path = zipfs.getPath(pathStr);
        // Keeps folders only, so plain files in pathStr are never listed.
        DirectoryStream.Filter<Path> filter = (Path entry) -> {

            return Files.isDirectory(entry);
        };

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, filter)) {
            stream.forEach((Path entry) -> {
                list.add(entry.getFileName() + "/");
            });
        }

        Stream<String> names = list.stream();

        if (sorted) {

            // Sort by the number after the first underscore
            names = names.sorted(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {

                    // Splitting "com_10_ann/" gives {"com", "10", "ann/"}, so the key is the text
                    // between the first and second underscore; it sorts after "com_2_bob/",
                    // whereas string order would put it first. A name whose second segment is not
                    // a plain integer, such as "com_2/", throws NumberFormatException.
                    String one[] = o1.split("_");
                    String two[] = o2.split("_");

                    int n1 = Integer.parseInt(one[1]);
                    int n2 = Integer.parseInt(two[1]);

                    if (n1 > n2) {
                        return 1;
                    } else if (n2 > n1) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return new ArrayList<>(names.collect(Collectors.toList()));
    }

    /**
     * Reads the whole entry into memory in BUFFER-sized chunks; name is a path inside the archive,
     * such as "/docs/a.txt".
     */
    public byte[] getEntryByteArray(String name) throws IOException {

        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        byte data[] = new byte[BUFFER];
        Path filePath = zipfs.getPath(name);
        // is is closed through bis by the try-with-resources below.
        InputStream is = Files.newInputStream(filePath, StandardOpenOption.READ);

        byte[] tmp;
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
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
     * The caller closes the returned stream, before calling close() on this object.
     */
    public InputStream getEntryStream(String name) throws IOException {

        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        Path filePath = zipfs.getPath(name);
        return Files.newInputStream(filePath, StandardOpenOption.READ);

    }

    /**
     * Overwrites the entry at pathStr/name with the bytes of orig; the parent folder is created if
     * missing, and orig is left open.
     */
    public boolean replaceEntry(InputStream orig, String name, String pathStr) throws IOException {

        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        Path destPath = zipfs.getPath(pathStr, name);
        Path path = zipfs.getPath(pathStr);
        if (!Files.isDirectory(path)) {
            Files.createDirectories(path);
        }
        try (OutputStream destfos = Files.newOutputStream(destPath, StandardOpenOption.WRITE)) {
            // Copies orig to its end; the result is true whenever no exception is thrown.
            orig.transferTo(destfos);
        }

        return true;
    }

    public boolean removeEntry(String name) throws IOException {

        if (name.length() == 0) {
            throw new RuntimeException("Name not specified");
        }
        // deleteIfExists returns false when no entry has that name; a folder that still holds
        // entries throws DirectoryNotEmptyException.
        Path path = zipfs.getPath(name);
        return Files.deleteIfExists(path);

    }

    /**
     * Closing flushes pending changes to the archive; a failure there is thrown as
     * UncheckedIOException.
     */
    public void close() {
        try {
            zipfs.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
