/*
 * Hashes a whole stream chunk by chunk with the given algorithm, and compares two digests with
 * MessageDigest.isEqual.
 */
package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestAlg {

    /**
     * Reads the stream to its end.
     */
    public static byte[] getSHA(CrypAlg.Hash algorithm, InputStream is) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm.getAlgorithm());
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at the end of the stream, which ends the loop. The caller keeps
        // ownership and must close is.
        while ((read = is.read(buffer)) > 0) {
            md.update(buffer, 0, read);
        }
        return md.digest();
    }

    public static boolean isEqual(byte[] a, byte[] b) {
        // Arrays of different lengths compare as false.
        return MessageDigest.isEqual(a, b);
    }
}
