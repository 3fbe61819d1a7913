/*
 * Runs the key ceremony through the GUI's Cifrador: a CA key with its dname, bob's key and
 * request, the CA signing it, bob's keyring import and the export of his public certificate, then
 * ana signed by the same CA. Checks that serials are positive and differ between users, that the
 * CN reads CN=bob, that the CA's public key verifies bob's certificate, and that bob.keyring holds
 * the [bob, CA] chain and a CAroot entry while the loose bob.jks and CA.cer are gone.
 */
package mx.talviren.tamps.crypto.certs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipFile;

import mx.talviren.tamps.integracion.gui.Cifrador;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyCeremonyTest {
    @TempDir
    File tmp;

    @Test
    void caSignsUserRequestWithSerialAndUserKeyringChainsToIt() throws Exception {
        // Each folder ends in a slash since file names are appended to it, as in ca + "ca.jks".
        String ca = tmp + "/ca/", bob = tmp + "/bob/", pub = tmp + "/pub/";
        char[] pass = "changeit".toCharArray();
        // pub is made beforehand as the target folder of exportPublicCert.
        new File(pub).mkdir();
        Cifrador c = new Cifrador();
        // Only the CA gets a dname at key generation; bob's comes later from sign.
        c.keyGen("ca", "changeit", ca, "CN=Root CA, O=Talviren, C=MX");
        c.keyGen("bob", "changeit", bob);
        // sign takes the CA keystore, validity in days, CA alias and password, the request, the
        // dname to issue and the output folder, where bob.cer and CA.cer must land for importCert.
        c.sign(ca + "ca.jks", 365, "ca", "changeit", bob + "bob.csr", "CN=bob, OU=Alumnos, O=Talviren, C=MX", bob);
        c.importCert("bob", bob, "changeit", bob + "CA.cer", bob + "bob.cer");
        c.exportPublicCert(bob + "bob.keyring", "bob", "changeit", pub);

        // doSign gives each user's certificate its own serial, and the dname; the CA's key signed it
        c.keyGen("ana", "changeit", tmp + "/ana/");
        c.sign(ca + "ca.jks", 365, "ca", "changeit", tmp + "/ana/ana.csr", "CN=ana", tmp + "/ana/");
        // Read from pub, so the exported copy is the one checked.
        BigInteger serial = CertsUtils.getSerialFromCert(new FileInputStream(pub + "bob.cer"));
        assertTrue(serial.signum() > 0);
        assertNotEquals(serial, CertsUtils.getSerialFromCert(new FileInputStream(tmp + "/ana/ana.cer")));
        assertEquals("CN=bob", CertsUtils.getCNFromCert(new FileInputStream(pub + "bob.cer")));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").
                generateCertificate(new FileInputStream(pub + "bob.cer"));
        KeyStore caKs = KeyStore.getInstance("JKS");
        caKs.load(new FileInputStream(ca + "ca.jks"), pass);
        Certificate caCert = caKs.getCertificate("ca");
        // verify throws if the CA's key did not make the signature, failing the test.
        cert.verify(caCert.getPublicKey());

        // the keyring holds bob's key pair chained [bob, CA] and the CAroot entry
        KeyStore ks = KeyStore.getInstance("JKS");
        try (ZipFile keyring = new ZipFile(bob + "bob.keyring")) {
            ks.load(keyring.getInputStream(keyring.getEntry("bob.jks")), pass);
        }
        // Order matters: bob's certificate at index 0, the CA's at index 1.
        assertArrayEquals(new Certificate[]{cert, caCert}, ks.getCertificateChain("bob"));
        assertEquals(caCert, ks.getCertificate("CAroot"));
        // After importCert only the keyring may remain; the loose store and CA certificate must be
        // removed.
        assertFalse(new File(bob + "bob.jks").exists() || new File(bob + "CA.cer").exists());
    }
}
