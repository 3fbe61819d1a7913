/*
 * Tests the archive classes ZipFile and ZipFile2. ZipFile opens in WRITE or READ mode and must be
 * closed to finish the archive; entries come from files or streams and can be listed by name and
 * folder and extracted to disk. ZipFile2 is opened on a file for both adding and reading, and its
 * close writes edits back, throwing UncheckedIOException when it cannot. Comment folders must list
 * in the numeric order of their number.
 */
package mx.talviren.tamps.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFileTest {

    @TempDir
    File dir;

    @Test
    void zipFileWritesAndReadsEntries() throws IOException {
        File plain = new File(dir, "doc.txt");
        Files.write(plain.toPath(), "document".getBytes());
        File zip = new File(dir, "a.zip");
        ZipFile out = new ZipFile(zip, ZipFile.Mode.WRITE);
        // A file is stored under its own name, doc.txt, as getNomFiles shows.
        out.addEntry(plain);
        out.addEntry(new ByteArrayInputStream("note".getBytes()), "com_1_bob/anotation");
        // A name with ../ is stored as given; only extraction refuses it.
        out.addEntry(new ByteArrayInputStream("x".getBytes()), "../evil");
        out.close();

        ZipFile in = new ZipFile(zip.getPath(), ZipFile.Mode.READ);
        assertEquals(List.of("doc.txt", "com_1_bob/anotation", "../evil"), in.getNomFiles());
        assertArrayEquals("note".getBytes(), in.getEntryByteArray("com_1_bob/anotation"));
        // Top-level folder names come from entry paths, .. included; a set since their order is
        // not checked.
        assertEquals(Set.of("com_1_bob", ".."), new HashSet<>(in.getDir("/")));
        File outDir = new File(dir, "out");
        outDir.mkdir();
        // saveEntryToFile returns the path of the file it wrote.
        assertArrayEquals("document".getBytes(), Files.readAllBytes(new File(in.saveEntryToFile("doc.txt", outDir.getPath())).toPath()));
        // An entry whose name leaves the target folder is refused.
        assertThrows(IOException.class, () -> in.saveEntryToFile("../evil", outDir.getPath()));
        in.close();
    }

    @Test
    void zipFile2GetDirSortedByCommentNumber() throws IOException {
        File zip = new File(dir, "p.zip");
        ZipFile2 out = new ZipFile2(zip);
        // Added out of order, with leading and trailing slashes.
        for (String d : new String[] {"/com_10_al/", "/com_2_bob/", "/com_1_bob/"}) {
            out.addFile(new ByteArrayInputStream(d.getBytes()), "anotation", d);
        }
        out.close();

        // TClient appends entry names to what getDir gives, in this order.
        ZipFile2 in = new ZipFile2(zip);
        List<String> dirs = in.getDir("/", true);
        // A plain string sort would put com_10_al/ first, since '0' sorts before '_'; the result
        // has no leading slash but keeps the trailing one.
        assertEquals(List.of("com_1_bob/", "com_2_bob/", "com_10_al/"), dirs);
        // dirs.get(2) + "anotation" forms com_10_al/anotation, the path TClient would build.
        assertArrayEquals("/com_10_al/".getBytes(), in.getEntryByteArray(dirs.get(2) + "anotation"));
        in.close();
    }

    @Test
    void zipFileListsNestedAndRegexNamedFolders() throws IOException {
        File zip = new File(dir, "n.zip");
        ZipFile out = new ZipFile(zip, ZipFile.Mode.WRITE);
        for (String name : new String[] {"top.txt", "a/b/x.txt", "a/b/c/y.txt", "c++ [v1]/d/e.txt"}) {
            out.addEntry(new ByteArrayInputStream(name.getBytes()), name);
        }
        out.close();

        ZipFile in = new ZipFile(zip, ZipFile.Mode.READ);
        // The leading slash is optional, "/" means the top level, and only direct files are
        // listed, so a/b/c/y.txt is left out.
        assertEquals(List.of("x.txt"), in.getFileNames("a/b"));
        assertEquals(List.of("x.txt"), in.getFileNames("/a/b"));
        assertEquals(List.of("top.txt"), in.getFileNames("/"));
        assertEquals(List.of("c"), in.getDir("a/b"));
        // + and brackets in a folder name are matched literally.
        assertEquals(List.of("d"), in.getDir("c++ [v1]"));
        in.close();
    }

    @Test
    void zipFile2ReplacesWholeStreamAndReportsFailedWriteBack() throws IOException {
        File sub = new File(dir, "sub");
        sub.mkdir();
        File zip = new File(sub, "r.zip");
        ZipFile2 z = new ZipFile2(zip);
        z.addFile(new ByteArrayInputStream("old".getBytes()), "metadata", "/");
        // available() gives only the first part of a SequenceInputStream
        z.replaceEntry(new SequenceInputStream(new ByteArrayInputStream("first ".getBytes()),
                new ByteArrayInputStream("second".getBytes())), "metadata", "/");
        // The entry holds all 12 bytes: 6 of "first " and 6 of "second".
        assertArrayEquals("first second".getBytes(), z.getEntryByteArray("metadata"));
        // the archive's folder is gone, so the edits cannot be written back
        zip.delete();
        sub.delete();
        assertThrows(UncheckedIOException.class, z::close);
    }
}
