package mx.talviren.tamps.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.database.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CPABEAlgTest {

    private static final byte[] DATA = "secret".getBytes(StandardCharsets.UTF_8);

    // testCPABE's main: its dep:teacher key fails the policy, so it prints "Fallo" and ends normally.
    @Test
    void testCPABEMainPrintsFallo(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("file.pdf"), DATA);
        // The separate process has dir as its working folder, where testCPABE reads file.pdf.
        assertEquals("Fallo", Launch.run(dir.toFile(), "", "mx.talviren.tamps.client.testCPABE").trim());
    }
}
