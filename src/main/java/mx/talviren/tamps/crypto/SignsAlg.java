package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * A sign is the SHA-512 of the data encrypted with the signer's private key cipher. It is checked
 * by decrypting it with the public key and comparing digests.
 */
public class SignsAlg {

    /**
     * Data builds up in md across update calls. digest() in getSign resets it, so the next sign
     * starts empty.
     */
    private final MessageDigest md;
    private final Cipher cipher;

    public SignsAlg(Cipher cipher) throws NoSuchAlgorithmException {
        this.cipher = cipher;
        this.md = MessageDigest.getInstance(CrypAlg.Hash.SHA_512.getAlgorithm());
    }

    public void update(byte[] buffer, int offset, int len) {
        md.update(buffer, offset, len);
    }

    public void update(InputStream is) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // The stream is read to its end and left open.
        while ((read = is.read(buffer)) > 0) {
            md.update(buffer, 0, read);
        }
    }

    public byte[] getSign() throws IOException, NoSuchAlgorithmException {
        try {
            // The 64-byte digest fits one RSA_1024 PKCS#1 block (limit 117 bytes); the sign comes
            // out 128 bytes long.
            return cipher.doFinal(md.digest());
        } catch (GeneralSecurityException e) {
            // Cipher failures reach callers as IOException.
            throw new IOException(e);
        }
    }

    public static byte[] signStream(InputStream is, Cipher cipher) throws IOException, NoSuchAlgorithmException {
        SignsAlg signsAlg = new SignsAlg(cipher);
        signsAlg.update(is);
        return signsAlg.getSign();
    }
}
