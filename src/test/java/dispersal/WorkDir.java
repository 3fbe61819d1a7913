package dispersal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A working folder holding the stand-in programs (stubs/bin) where the code runs them by relative
 * path, and a run there of a class's main with stubs/bin first on PATH (for docker).
 */
public class WorkDir {
    public static final Path BIN = Path.of("stubs/bin").toAbsolutePath();

    /** Links each relative path (such as "writer" or "multipipeline/binarios/displus") to its stand-in. */
    public static void link(Path dir, String... paths) throws Exception {
        for (String p : paths) {
            Path at = dir.resolve(p);
            Files.createDirectories(at.getParent());
            Files.createSymbolicLink(at, BIN.resolve(at.getFileName().toString()));
        }
    }

    /** Gives the exit code of main. */
    public static int run(Path dir, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO();
        pb.environment().put("PATH", BIN + File.pathSeparator + System.getenv("PATH"));
        return pb.start().waitFor();
    }
}
