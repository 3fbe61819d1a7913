package com.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dispersal.WorkDir;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs a main class in its own JVM, in the given working folder, with the given
 * stdin and stubs/bin first on PATH, and returns what it printed (it must exit with 0, or with
 * the exit code given).
 */
public class Launch {

    public static String run(File dir, String stdin, String main, String... args) throws Exception {
        return run(0, dir, stdin, main, args);
    }

    public static String run(int exit, File dir, String stdin, String main, String... args) throws Exception {
        // The same java binary and classpath as the test JVM, so the subprocess can load the test
        // classes.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        // stderr is merged, so the returned text and the failure message include error output.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // stubs/bin comes first, so programs run by name resolve there.
        pb.environment().put("PATH", WorkDir.BIN + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        // Closing stdin signals end of input, so a child that reads more gets EOF instead of
        // blocking.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor; otherwise a child that fills the pipe could block
        // forever.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exit, p.waitFor(), out);
        return out;
    }
}
