package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import abe.PlainAbe;

/**
 * CP-ABE over the scheme in abe.PlainAbe (a stand-in). Attributes are whitespace-separated tokens
 * such as "name:bob grp:101"; a policy joins them with "and" / "or".
 */
public class CPABEAlg {

    /**
     * The map holds the keys "public" and "master".
     */
    public static HashMap<String, byte[]> genMasterAndPublicKeys() throws GeneralSecurityException {
        // The order is keys[0] public, keys[1] master.
        byte[][] keys = PlainAbe.setup();
        HashMap<String, byte[]> map = new HashMap<>();
        map.put("public", keys[0]);
        map.put("master", keys[1]);
        return map;
    }

    public static void genMasterAndPublicKeys(String masterPath, String publicPath) throws GeneralSecurityException, IOException {
        HashMap<String, byte[]> keys = genMasterAndPublicKeys();
        // The master key is written first; if the second write fails, only the master key is left
        // on disk.
        Files.write(Paths.get(masterPath), keys.get("master"));
        Files.write(Paths.get(publicPath), keys.get("public"));
    }

    /**
     * The stand-in makes the key from the master alone; the public key is not read.
     */
    public static byte[] getPrivateKey(InputStream master, InputStream publicKey, String attributes) throws IOException {
        // publicKey is neither read nor closed.
        return PlainAbe.keygen(master.readAllBytes(), attributes);
    }

    public static byte[] encrypt(InputStream publicKey, String policy, InputStream data) throws GeneralSecurityException, IOException {
        // Policy and data are read whole into memory; no stream is closed here.
        return PlainAbe.encrypt(publicKey.readAllBytes(), policy, data.readAllBytes());
    }

    /**
     * Gives null when the key's attributes do not satisfy the policy. The public key is not read.
     */
    public static byte[] decrypt(InputStream privateKey, InputStream publicKey, InputStream ciphertext) throws GeneralSecurityException, IOException {
        // privateKey and ciphertext are read to their end and left open.
        return PlainAbe.decrypt(privateKey.readAllBytes(), ciphertext.readAllBytes());
    }
}
