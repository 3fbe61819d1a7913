package dispersal;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A working folder holding the stand-in programs (stubs/bin) where the code runs them by relative
 * path.
 */
public class WorkDir {
    /**
     * Resolved against the test JVM's working folder when the class loads; subprocesses receive it
     * as an absolute path.
     */
    public static final Path BIN = Path.of("stubs/bin").toAbsolutePath();

    /** Links each relative path (such as "writer" or "multipipeline/binarios/displus") to its stand-in. */
    public static void link(Path dir, String... paths) throws Exception {
        for (String p : paths) {
            Path at = dir.resolve(p);
            Files.createDirectories(at.getParent());
            // The link is named after the last element: "multipipeline/binarios/displus" points to
            // BIN/displus.
            Files.createSymbolicLink(at, BIN.resolve(at.getFileName().toString()));
        }
    }
}
