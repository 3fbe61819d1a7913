/*
 * Runs one keytool-style command. args[0] picks the command, and the remaining args are read as
 * flag and value pairs into a map that each branch looks up. -genkey creates a new keystore
 * holding a self-signed key pair. -certreq, -gencert and -export read a keystore and write DER
 * files. -importcert reads a certificate and writes the keystore back. Certificates are issued by
 * one shared signing helper, and keystores are read and written through load and store.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The keytool commands TClient runs: -genkey, -certreq, -gencert, -export
 * and -importcert, over JKS keystores. Certificates and requests are
 * written in DER. Unlike the JDK's keytool, -gencert honours -serial
 * (a decimal number).
 */
public class KeyTool {
    public static void main(String[] args) throws Exception
    {
        HashMap<String, String> opt = new HashMap<>();
        // Starts at 1 because args[0] is the command; each flag consumes the next argument as its
        // value.
        for (int i = 1; i < args.length; i++) {
            // -noprompt is the only option without a value; nothing prompts
            if (!args[i].equals("-noprompt")) {
                // An odd number of flag arguments makes args[++i] throw
                // ArrayIndexOutOfBoundsException. A repeated flag keeps its last value.
                opt.put(args[i], args[++i]);
            }
        }
        // Every command needs -storepass; without it, get returns null and toCharArray throws
        // NullPointerException.
        char[] storepass = opt.get("-storepass").toCharArray();
        // When -keypass is missing the store password is used, for example -storepass abc gives
        // keypass abc.
        char[] keypass = opt.getOrDefault("-keypass", opt.get("-storepass")).
                toCharArray();
        String alias = opt.get("-alias");
        // The same signature algorithm signs both certificates and certification requests.
        String sigalg = opt.getOrDefault("-sigalg", "SHA256WithRSA");
        KeyStore ks = KeyStore.getInstance("JKS");

        switch (args[0]) {
            case "-genkey":
                // -keyalg and -keysize are required here; a missing -keysize makes parseInt throw
                // NumberFormatException.
                KeyPairGenerator gen = KeyPairGenerator.getInstance(
                        opt.get("-keyalg"));
                gen.initialize(Integer.parseInt(opt.get("-keysize")));
                KeyPair pair = gen.generateKeyPair();
                X500Principal dname = new X500Principal(opt.get("-dname"));
                // Issuer and subject are the same name, so the certificate is self-signed.
                X509Certificate self = sign(dname, pair.getPrivate(), dname,
                        pair.getPublic(), opt, sigalg);
                // Starts from an empty store, so the -keystore file is overwritten and ends up
                // holding only this alias.
                ks.load(null, null);
                ks.setKeyEntry(alias, pair.getPrivate(), keypass,
                        new Certificate[]{self});
                store(ks, opt.get("-keystore"), storepass);
                break;
            case "-certreq":
                load(ks, opt.get("-keystore"), storepass);
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                PrivateKey key = (PrivateKey) ks.getKey(alias, keypass);
                // The request takes the subject and public key of the alias's certificate and is
                // signed with the alias's private key.
                byte[] csr = new JcaPKCS10CertificationRequestBuilder(
                        cert.getSubjectX500Principal(), cert.getPublicKey()).
                        build(new JcaContentSignerBuilder(sigalg).build(key)).
                        getEncoded();
                Files.write(Paths.get(opt.get("-file")), csr);
                break;
            case "-gencert":
                load(ks, opt.get("-keystore"), storepass);
                // The alias names the issuing CA entry, whose certificate supplies the issuer
                // name.
                X509Certificate ca = (X509Certificate) ks.getCertificate(alias);
                JcaPKCS10CertificationRequest req =
                        new JcaPKCS10CertificationRequest(Files.readAllBytes(
                        Paths.get(opt.get("-infile"))));
                // The subject comes from -dname rather than from the request; only the request's
                // public key is used.
                X509Certificate issued = sign(ca.getSubjectX500Principal(),
                        (PrivateKey) ks.getKey(alias, keypass),
                        new X500Principal(opt.get("-dname")),
                        req.getPublicKey(), opt, sigalg);
                Files.write(Paths.get(opt.get("-outfile")), issued.getEncoded());
                break;
            case "-export":
                load(ks, opt.get("-keystore"), storepass);
                Files.write(Paths.get(opt.get("-file")),
                        ks.getCertificate(alias).getEncoded());
                break;
            case "-importcert":
                load(ks, opt.get("-keystore"), storepass);
                X509Certificate reply;
                try (InputStream in = new FileInputStream(opt.get("-file"))) {
                    reply = (X509Certificate) CertificateFactory.
                            getInstance("X.509").generateCertificate(in);
                }
                // For a key entry, the reply replaces the key's chain; otherwise the certificate
                // is stored as a trusted entry.
                if (ks.isKeyEntry(alias)) {
                    // A reply to the key pair: chain it to its issuer, a
                    // trusted entry already imported (CAroot)
                    Certificate issuer = null;
                    // Any trusted entry whose subject equals the reply's issuer qualifies; if
                    // several match, the last one listed wins.
                    for (String name : Collections.list(ks.aliases())) {
                        if (ks.isCertificateEntry(name) && ((X509Certificate)
                                ks.getCertificate(name)).getSubjectX500Principal().
                                equals(reply.getIssuerX500Principal())) {
                            issuer = ks.getCertificate(name);
                        }
                    }
                    if (issuer == null) {
                        throw new GeneralSecurityException(
                                "Failed to establish chain from reply");
                    }
                    // The chain stores only the reply and its direct issuer, with the private key
                    // re-stored under the same keypass.
                    ks.setKeyEntry(alias, ks.getKey(alias, keypass), keypass,
                            new Certificate[]{reply, issuer});
                }
                else {
                    ks.setCertificateEntry(alias, reply);
                }
                store(ks, opt.get("-keystore"), storepass);
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + args[0]);
        }
    }

    /**
     * X.509 v3 certificate of subject signed with the issuer's key, valid
     * -validity days (90 if missing), serial -serial (random if missing)
     */
    private static X509Certificate sign(X500Principal issuer, PrivateKey key,
            X500Principal subject, PublicKey pub, HashMap<String, String> opt,
            String sigalg) throws GeneralSecurityException,
            OperatorCreationException
    {
        // -serial is parsed as a decimal number. A random serial has 63 bits and is never
        // negative.
        BigInteger serial = opt.containsKey("-serial") ?
                new BigInteger(opt.get("-serial")) :
                new BigInteger(63, new SecureRandom());
        long now = System.currentTimeMillis();
        // Validity is counted from now. The product is long arithmetic, so 90 days gives
        // 7,776,000,000 ms without int overflow.
        long days = Long.parseLong(opt.getOrDefault("-validity", "90"));
        return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(issuer, serial, new Date(now),
                new Date(now + days * 24 * 60 * 60 * 1000), subject, pub).
                build(new JcaContentSignerBuilder(sigalg).build(key)));
    }

    private static void load(KeyStore ks, String path, char[] pass) throws
            IOException, GeneralSecurityException
    {
        // The keystore file must already exist; a missing file throws FileNotFoundException.
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
    }

    private static void store(KeyStore ks, String path, char[] pass) throws
            IOException, GeneralSecurityException
    {
        // Creates the file or truncates an existing one before the store is written.
        try (OutputStream out = new FileOutputStream(path)) {
            ks.store(out, pass);
        }
    }
}
