package mx.talviren.tamps.crypto;

/**
 * Names and sizes of the algorithms the client uses.
 */
public class CrypAlg {

    public enum Symmetric {
        /**
         * keySize is in bits: AES_256 needs a 32-byte key.
         */
        AES_128("AES", 128),
        AES_256("AES", 256);

        private final String algorithm;
        private final int keySize;

        Symmetric(String algorithm, int keySize) {
            this.algorithm = algorithm;
            this.keySize = keySize;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public int getKeySize() {
            return keySize;
        }

        /**
         * Looks the constant up by its name, for example "AES_256".
         */
        public static Symmetric getSymmetric(String name) {
            // Throws IllegalArgumentException for an unknown name and NullPointerException for
            // null.
            return Symmetric.valueOf(name);
        }
    }

    public enum Hash {
        /**
         * SHA-512 digests are 64 bytes.
         */
        SHA_512("SHA-512");

        private final String algorithm;

        Hash(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    public enum Asymmetric {
        // PKCS#1 padding, so a block encrypted with the private key opens with the public one.
        RSA_1024("RSA/ECB/PKCS1Padding");

        /**
         * The constant names no key size; the size comes from the key the cipher is given.
         */
        private final String algorithm;

        Asymmetric(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }
}
