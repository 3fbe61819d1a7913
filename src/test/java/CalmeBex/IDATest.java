/*
 * Checks that IDA.mergeSegments joins the numbered segment files of a base name into one output
 * file and prints true, and prints false when no segment exists. Each call goes through main in a
 * child JVM whose working folder is the temp folder.
 */
package CalmeBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.database.Launch;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** mergeSegments runs docker from PATH, so it runs in a subprocess (this class's main). */
class IDATest {

    @Test
    void mergeSegments(@TempDir Path dir) throws Exception {
        // Segments are the base name plus 0, 1 and 2. The expected "one,two,three" shows they are
        // joined in index order with nothing added between them.
        Files.writeString(dir.resolve("obj.tar.gz0"), "one,");
        Files.writeString(dir.resolve("obj.tar.gz1"), "two,");
        Files.writeString(dir.resolve("obj.tar.gz2"), "three");
        assertTrue(Launch.run(dir.toFile(), "", IDATest.class.getName(), "obj.tar.gz", "out").trim().endsWith("true"));
        assertEquals("one,two,three", Files.readString(dir.resolve("out")));
        // No segments: the merger fails.
        assertTrue(Launch.run(dir.toFile(), "", IDATest.class.getName(), "none.tar.gz", "out2").trim().endsWith("false"));
    }

    public static void main(String[] a) {
        System.out.println(IDA.mergeSegments(a[0], a[1]));
    }
}
