/*
 * Builds an RSA certificate with a chosen serial through Bouncy Castle, stores it in an in-memory
 * keystore as bob's key entry and as the certificate-only entry ca, and checks that CertsUtils
 * reads the same serial from the encoded certificate and from the key alias. Three serials of
 * different lengths are tried.
 */
package mx.talviren.tamps.crypto.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertsUtilsTest {

    @Test
    void serialFromCertAndKeyStore() throws Exception {
        // serials longer than four bytes, as KeyTool -genkey's (eight bytes) or up to twenty bytes
        serialFromCertAndKeyStore(new BigInteger("44b5b9859586bf01", 16));
        // 40 hex digits are 20 bytes; the top byte 0x7f keeps the value positive.
        serialFromCertAndKeyStore(new BigInteger("7f5a0c2b9e4d13c8a6f0e1d2c3b4a59687786950", 16));
        // 4242 is 0x1092, two bytes, the short case.
        serialFromCertAndKeyStore(BigInteger.valueOf(4242));
    }

    static void serialFromCertAndKeyStore(BigInteger serial) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // The key only has to sign; its size is not checked.
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        X500Principal name = new X500Principal("CN=bob");
        // Issuer and subject are both CN=bob, and validity runs one day from now: 86400000 ms.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                serial, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        // load(null, null) starts an empty keystore of the platform's default type.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("bob", kp.getPrivate(), pass, new Certificate[] {cert});
        ks.setCertificateEntry("ca", cert);
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        // The stored bytes are reread twice below, each time through a fresh stream.
        ks.store(jks, pass);

        assertEquals(serial, CertsUtils.getSerialFromCert(new ByteArrayInputStream(cert.getEncoded())));
        // Takes the keystore stream, its password and the alias whose key entry holds the
        // certificate.
        assertEquals(serial, CertsUtils.getSerialFromKeyStore(new ByteArrayInputStream(jks.toByteArray()), pass, "bob"));
        // An alias holding only a certificate has no private key.
        assertThrows(UnrecoverableKeyException.class,
                () -> CertsUtils.getSerialFromKeyStore(new ByteArrayInputStream(jks.toByteArray()), pass, "ca"));
    }
}
