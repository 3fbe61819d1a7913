/*
 * Runs RUNBuffering's main in a temporary working folder holding a 30000-byte files/file.pdf and a
 * linked writer, and checks that files/file.pdf.zip comes out byte for byte equal.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.database.Launch;

import dispersal.WorkDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RUNBufferingTest {

    /** main sends files/file.pdf through ./writer, which writes files/file.pdf.zip. */
    @Test
    void mainWritesTheFileThroughWriter(@TempDir Path dir) throws Exception {
        byte[] pdf = new byte[30000];
        // A seeded Random makes the content repeatable, so a failure can be replayed.
        new Random(4).nextBytes(pdf);
        Files.createDirectory(dir.resolve("files"));
        Files.write(dir.resolve("files/file.pdf"), pdf);
        // WorkDir.link places writer in the folder, where main reaches it as ./writer.
        WorkDir.link(dir, "writer");
        Launch.run(dir.toFile(), "", RUNBuffering.class.getName());
        assertArrayEquals(pdf, Files.readAllBytes(dir.resolve("files/file.pdf.zip")));
    }
}
