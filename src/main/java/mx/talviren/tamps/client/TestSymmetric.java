/*
 * Round-trips file.pdf through SymmetricAlg with a fresh AES_256 key. It encrypts the file, then
 * initializes a cipher for decryption and decrypts file.pdf.ciph. It exits with status -1 if
 * either step reports failure.
 */
package mx.talviren.tamps.client;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestSymmetric {
    public static void main(String[] args) throws Exception {
        // BouncyCastle is registered before the key and cipher are created.
        Security.addProvider(new BouncyCastleProvider());
        
        CrypAlg.Symmetric alg = CrypAlg.Symmetric.getSymmetric("AES_256");
        String file = "file.pdf";
        SecretKey key = SymmetricAlg.generateSymmKey(alg); 
        Cipher cipher = SymmetricAlg.initCipher(key, alg, new SecureRandom(), null, true);

        //Encrypt
        if(SymmetricAlg.encrypt(cipher, file))
            System.out.println("The file was successfully encrypted");
        else{
            System.err.println("The file cannot be encrypted");
            System.exit(-1);
        }
        
        // Decryption reuses the same key and the IV taken from the encrypting cipher, since the IV
        // must match the one used for encryption.
        cipher = SymmetricAlg.initCipher(key, alg, cipher.getIV(), false);

        //Decrypt
        if(SymmetricAlg.decrypt(cipher, file+".ciph"))
            System.out.println("The file was successfully decrypted");
        else{
            System.err.println("The file cannot be decrypted");
            System.exit(-1);
        }

    }
}
