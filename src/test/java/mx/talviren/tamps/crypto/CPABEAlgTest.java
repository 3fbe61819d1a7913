package mx.talviren.tamps.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import com.database.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CPABEAlgTest {

    private static final byte[] DATA = "secret".getBytes(StandardCharsets.UTF_8);

    private static byte[] open(HashMap<String, byte[]> keys, String policy, String attributes) throws Exception {
        byte[] priv = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(keys.get("master")), Utils.byteArrayToInputStream(keys.get("public")), attributes);
        byte[] ciph = CPABEAlg.encrypt(Utils.byteArrayToInputStream(keys.get("public")), policy, Utils.byteArrayToInputStream(DATA));
        return CPABEAlg.decrypt(Utils.byteArrayToInputStream(priv), Utils.byteArrayToInputStream(keys.get("public")), Utils.byteArrayToInputStream(ciph));
    }

    // testCPABE's main: its dep:teacher key fails the policy, so it prints "Fallo" and ends normally.
    @Test
    void testCPABEMainPrintsFallo(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("file.pdf"), DATA);
        assertEquals("Fallo", Launch.run(dir.toFile(), "", "mx.talviren.tamps.client.testCPABE").trim());
    }

    // {policy, attributes, opens?}: "and" binds first, quotes are ignored, side by side means "and".
    @Test
    void policyDecidesWhoOpens() throws Exception {
        HashMap<String, byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
        String[][] cases = {
            {"dep:students", "name:tester dep:students off:A1", "y"},
            {"dep:students", "name:tester dep:teacher off:A1", "n"},
            {"a or b and c", "a", "y"},
            {"a or b and c", "b", "n"},
            {"a or b and c", "c b", "y"},
            {"a and b or c", "a", "n"},
            {"name:alice stu:studen or grp:102", "grp:102", "y"},
            {"name:alice stu:studen or grp:102", "name:alice", "n"},
            {"name:alice stu:studen or grp:102", "stu:studen name:alice", "y"},
            {"\"grp:101\"", "\"grp:101\"", "y"},
            {"grp:101", "\"grp:101 name:bob\"", "y"},
            {"\"grp:101\"", "grp:102", "n"},
        };
        for (String[] c : cases) {
            byte[] out = open(keys, c[0], c[1]);
            if (c[2].equals("y")) {
                assertArrayEquals(DATA, out, c[0] + " / " + c[1]);
            } else {
                assertNull(out, c[0] + " / " + c[1]);
            }
        }
    }

    @Test
    void keyFromAnotherMasterOpensNothing() throws Exception {
        HashMap<String, byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
        keys.put("master", CPABEAlg.genMasterAndPublicKeys().get("master"));
        assertThrows(GeneralSecurityException.class, () -> open(keys, "grp:101", "grp:101"));
    }
}
