package CalmeBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dispersal.WorkDir;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** mergeSegments runs docker from PATH, so it runs in a subprocess (this class's main). */
class IDATest {

    @Test
    void mergeSegments(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("obj.tar.gz0"), "one,");
        Files.writeString(dir.resolve("obj.tar.gz1"), "two,");
        Files.writeString(dir.resolve("obj.tar.gz2"), "three");
        assertEquals(0, WorkDir.run(dir, IDATest.class, "obj.tar.gz", "out"));
        assertEquals("one,two,three", Files.readString(dir.resolve("out")));
        // No segments: the merger fails.
        assertEquals(1, WorkDir.run(dir, IDATest.class, "none.tar.gz", "out2"));
    }

    public static void main(String[] a) {
        System.exit(IDA.mergeSegments(a[0], a[1]) ? 0 : 1);
    }
}
