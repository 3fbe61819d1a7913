/*
 * Runs CPABEAlg attribute-based encryption on the SHA-512 hash of file.pdf. It generates a master
 * and public key pair and derives two private keys whose attribute strings differ only in the dep
 * attribute. It then encrypts the hash under the policy dep:students and decrypts the ciphertext
 * with each key.
 */
package mx.talviren.tamps.client;

import java.io.FileInputStream;
import java.util.HashMap;

import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.Utils;

public class testCPABE {
    public static void main(String[] args) throws Exception {
        String policy = "dep:students";
        String file = "file.pdf";
        byte[] sha;
        
        try(FileInputStream fis = new FileInputStream(file)){

            sha = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, fis);

        }
        
        // The returned map is read under the keys public and master.
        HashMap<String,byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
        
        byte[] publicKey = keys.get("public");
        byte[] masterKey = keys.get("master");
        // Each key byte array is wrapped in a new stream for every call, because a stream cannot
        // be read again once consumed.
        byte[] privateKey = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(masterKey), Utils.byteArrayToInputStream(publicKey),"name:tester dep:students off:A1");
        
        // These attributes include dep:teacher and not dep:students, so this key does not satisfy
        // the policy dep:students.
        byte[] privateKey2 = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(masterKey), Utils.byteArrayToInputStream(publicKey),"name:tester dep:teacher off:A1");
        
        
        byte[] ciphered = CPABEAlg.encrypt(Utils.byteArrayToInputStream(publicKey), policy, Utils.byteArrayToInputStream(sha));
        
        byte[] decrypted = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privateKey), Utils.byteArrayToInputStream(publicKey), Utils.byteArrayToInputStream(ciphered));
        
        byte[] decrypted2 = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privateKey2), Utils.byteArrayToInputStream(publicKey), Utils.byteArrayToInputStream(ciphered));
        // Compares the hash with the plaintext obtained through privateKey2, the key whose
        // attributes lack dep:students.
        if(DigestAlg.isEqual(sha, decrypted2))
            System.out.println("Son iguales");
        else
            System.err.println("Fallo");
    }
}
