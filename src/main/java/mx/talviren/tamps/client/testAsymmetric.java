/*
 * Runs AsymmetricAlg through a sign-and-verify check. It hashes file.pdf with SHA-512 and encrypts
 * the hash twice with the private key from the tester.keys keystore, then compares the two
 * outputs. It then decrypts the first output with the public key from testerCert.cert and compares
 * the result with the original hash.
 */
package mx.talviren.tamps.client;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class testAsymmetric {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        
        String file = "file.pdf";
        String userKeystore = "tester.keys"; 
        char[] storePass = "changeit".toCharArray();
        String alias = "tester";
        byte[] sha;
        
        try(FileInputStream fis = new FileInputStream(file)){

            sha = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, fis);

        }

        PrivateKey privKey = AsymmetricAlg.readPrivateKeyFromKeyStore(userKeystore, storePass, alias);
        PublicKey pubKey = AsymmetricAlg.readPublicKeyFromCert(new FileInputStream("testerCert.cert"));

        //Para cifrar
        Cipher ciphCrypt = AsymmetricAlg.initCryptCipher(privKey, CrypAlg.Asymmetric.RSA_1024, new SecureRandom());
        byte[] signBytes = AsymmetricAlg.encryp(ciphCrypt, sha); //Sign

        byte[] signBytes2 = AsymmetricAlg.encryp(ciphCrypt, sha); //Sign
        
        // Shows whether two encryptions of the same hash give identical bytes, which depends on
        // the padding that the RSA_1024 setting selects.
        if(DigestAlg.isEqual(signBytes, signBytes2))
            System.err.println("Son iguales");
        else
            System.out.println("Son diferentes");
        

        //Para descifrar
        Cipher ciphDecrypt = AsymmetricAlg.initDecryptCipher(pubKey, CrypAlg.Asymmetric.RSA_1024);
        byte[] bytes = AsymmetricAlg.decrypt(ciphDecrypt, signBytes); 
        
        // Passes only when the public key matches the private key and the decrypted bytes equal
        // the full hash.
        if(DigestAlg.isEqual(sha, bytes)){
            System.out.println("Son iguales");
        }else{
            System.err.println("Fallo");
        }
        
    }
}
