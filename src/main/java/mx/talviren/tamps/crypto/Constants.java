package mx.talviren.tamps.crypto;

/**
 * The algorithms every package is made with.
 */
public class Constants {

    /**
     * getKeySize() gives 128 bits, a 16-byte AES key.
     */
    public static final CrypAlg.Symmetric symAlg = CrypAlg.Symmetric.AES_128;
    public static final CrypAlg.Asymmetric asymAlg = CrypAlg.Asymmetric.RSA_1024;
}
