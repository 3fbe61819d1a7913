package com.beltadex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.database.Launch;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest {

    @TempDir
    File dir;

    /** downloadFile writes the rebuilt copy into the working folder, so it runs there. */
    public static void main(String[] args) {
        // location is a static field, so it has to be set again inside the subprocess's JVM.
        Services.location = args[0];
        Services.downloadFile(args[1]);
    }

    @Test
    void survivesOneLostFragmentNotTwo() throws Exception {
        File src = new File(dir, "in/a.txt");
        src.getParentFile().mkdir();
        byte[] data = new byte[1003];
        new Random(3).nextBytes(data);
        Files.write(src.toPath(), data);

        // Fragment names are appended to location, so it ends with the separator.
        Services.location = dir + File.separator;
        assertTrue(Services.uploadFile(src));
        // On Linux each fragment is a plain file named like "frag2\S2a.txt" in location.
        assertTrue(new File(dir, "frag2\\S2a.txt").delete());
        Launch.run(dir, "", "com.beltadex.ServicesTest", Services.location, "a.txt");
        // The rebuilt file keeps the zero padding up to a multiple of 5: 1003 bytes come back as 1005.
        byte[] back = Files.readAllBytes(new File(dir, "a.txt").toPath());
        assertArrayEquals(Arrays.copyOf(data, 1005), back);

        assertTrue(new File(dir, "frag5\\S5a.txt").delete());
        // This runs in the test JVM, where location is still set; with frag2 and frag5 both gone,
        // downloadFile gives null.
        assertNull(Services.downloadFile("a.txt"));
    }
}
