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
        char[] pass = "changeit".toCharArray();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        X500Principal name = new X500Principal("CN=bob");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(4242), new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("bob", kp.getPrivate(), pass, new Certificate[] {cert});
        ks.setCertificateEntry("ca", cert);
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        ks.store(jks, pass);

        assertEquals(4242, CertsUtils.getSerialFromCert(new ByteArrayInputStream(cert.getEncoded())));
        assertEquals(4242, CertsUtils.getSerialFromKeyStore(new ByteArrayInputStream(jks.toByteArray()), pass, "bob"));
        // An alias holding only a certificate has no private key.
        assertThrows(UnrecoverableKeyException.class,
                () -> CertsUtils.getSerialFromKeyStore(new ByteArrayInputStream(jks.toByteArray()), pass, "ca"));
    }
}
