/*
 * Checks that FilesUtil.saveStreamToFile writes a stream to a named file in a folder and
 * openFileToMemmoryStream reads it back whole.
 */
package mx.talviren.tamps.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesUtilTest {

    @TempDir
    File dir;

    @Test
    void savedStreamReadsBackFromMemory() throws IOException {
        // Over two 8 KB reads, with a short last one.
        byte[] data = new byte[20000];
        // 20000 = 2 × 8192 + 3616, so the last read is short; the seed makes the bytes repeatable.
        new Random(5).nextBytes(data);
        FilesUtil.saveStreamToFile(new ByteArrayInputStream(data), "f.bin", dir.getPath());
        assertArrayEquals(data, FilesUtil.openFileToMemmoryStream("f.bin", dir.getPath()).readAllBytes());
    }
}
