/*
 * Loads JKS keystores to get a private key or a DER certificate, reads a public key from an X.509
 * certificate, and sets up RSA ciphers with the algorithm string from CrypAlg.Asymmetric. Cipher
 * set-up failures print the error and return null. The encrypt and decrypt helpers run a single
 * doFinal.
 */
package mx.talviren.tamps.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class AsymmetricAlg {

    public static PrivateKey readPrivateKeyFromKeyStore(String keyStorePath, char[] passwd, String alias) throws IOException, GeneralSecurityException {
        // The file stream is closed once the store has loaded.
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            return readPrivateKeyFromKeyStore(fis, passwd, alias);
        }
    }

    /**
     * The key password is the same as the store password, as the key tool writes them.
     */
    public static PrivateKey readPrivateKeyFromKeyStore(InputStream keyStore, char[] passwd, String alias) throws IOException, GeneralSecurityException {
        // KeyStore.getKey returns null for an unknown alias, so this method returns null instead
        // of throwing. A wrong password fails while loading or recovering the key.
        return (PrivateKey) loadKeyStore(keyStore, passwd).getKey(alias, passwd);
    }

    public static PublicKey readPublicKeyFromCert(InputStream cert) throws GeneralSecurityException {
        // Parses one certificate from the stream, DER or PEM, and takes its public key.
        return CertificateFactory.getInstance("X.509").generateCertificate(cert).getPublicKey();
    }

    /**
     * The alias's certificate, DER encoded.
     */
    public static byte[] getPublicCertificate(InputStream keyStore, char[] passwd, String alias) throws IOException, GeneralSecurityException {
        // An alias with no certificate makes getCertificate return null, so this line throws
        // NullPointerException.
        return loadKeyStore(keyStore, passwd).getCertificate(alias).getEncoded();
    }

    /**
     * Returns null if the key or algorithm is rejected.
     */
    public static Cipher initCryptCipher(Key key, CrypAlg.Asymmetric algorithm, SecureRandom sr) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm.getAlgorithm());
            // sr supplies the randomness for PKCS#1 padding; decryption needs none, so its
            // initializer takes no SecureRandom.
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            return cipher;
        } catch (GeneralSecurityException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    public static Cipher initDecryptCipher(Key key, CrypAlg.Asymmetric algorithm) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher;
        } catch (GeneralSecurityException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    public static byte[] encryp(Cipher cipher, byte[] data) throws GeneralSecurityException {
        // A single doFinal limits the data to one RSA block. With RSA_1024 and PKCS#1 padding that
        // is 128 minus 11, so 117 bytes.
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(Cipher cipher, byte[] data) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }

    private static KeyStore loadKeyStore(InputStream keyStore, char[] passwd) throws IOException, GeneralSecurityException {
        // Only the JKS format is read; a PKCS12 file fails in load.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(keyStore, passwd);
        return ks;
    }
}
