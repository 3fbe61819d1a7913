/*
 * Drives the crypto client end to end over one set of keys made once in a temp folder. katya seals
 * packages under ABE policies; bob's key opens them and eve's does not. The tests cover file and
 * in-memory sealing and recovery after a wrong password. They also cover signature checks over the
 * zip package, a one-block cipher entry with either provider, and the self-check and timing
 * programs run in child JVMs. ceremony sets the static keys, bobKey and eveKey fields before any
 * test reads them.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.database.Launch;

import Communication.Stats;
import Security.Security_2;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.integracion.gui.Cifrador;
import mx.talviren.tamps.zip.ZipFile2;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crypto client as Cifrador joins it: a CA signs katya (the owner) and bob (the reader), katya
 * hands bob an ABE key sealed for his certificate, and packages sealed by katya open with it.
 */
class CryptoClientTest {
    @TempDir
    static File tmp;
    static String keys, bobKey, eveKey;
    static final Cifrador c = new Cifrador();
    /**
     * Discards TClient's progress output so it does not fill the test log.
     */
    static final PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());

    @BeforeAll
    static void ceremony() throws Exception {
        keys = tmp + "/keys/";
        // The CA is made first, because each user's CSR is signed with ca.jks and then imported
        // together with CA.cer.
        c.keyGen("ca", "changeit", keys + "ca/", "CN=CA");
        for (String u : new String[]{"katya", "bob"}) {
            String d = keys + u + "/";
            c.keyGen(u, "changeit", d);
            c.sign(keys + "ca/ca.jks", 365, "ca", "changeit", d + u + ".csr", "CN=" + u, d);
            c.importCert(u, d, "changeit", d + "CA.cer", d + u + ".cer");
        }
        c.exportPublicCert(keys + "bob/bob.keyring", "bob", "changeit", keys);
        // Only bob's exported certificate is passed, so the ABE key is sealed for him; his
        // attributes include name:bob and grp:101.
        String sealed = c.genPrivateKeys(keys + "katya/katya.keyring", "\"name:bob grp:101\"", keys + "bob.cer", keys + "bob/");
        assertTrue(new File(sealed).exists());
        c.getPrivateABE(keys + "bob/bob.keyring", null, "changeit", sealed);
        // bobKey is the sealed file's path without its last five characters, which is where the
        // opened key is expected.
        bobKey = sealed.substring(0, sealed.length() - 5);
        // Without a certificate the key is written unsealed; eve's attributes fail the policy
        new File(keys + "eve/").mkdir();
        // eve has neither grp:101 nor grp:999 nor name:bob, so her key meets none of the policies
        // used below.
        c.genPrivateKeys(keys + "katya/katya.keyring", "name:eve grp:102", null, keys + "eve/");
        eveKey = keys + "eve/katya.abe.priv";
    }

    @Test
    void sealedPackageOpensOnlyForKeysSatisfyingThePolicy() throws Exception {
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        File in = new File(tmp, "report.txt");
        Files.write(in.toPath(), data);
        Security_2 sec = new Security_2();
        // The input is packed into tar.gz bytes first, because the file-based encryptFile is given
        // a .tar.gz path and decryptFile must return exactly those bytes.
        byte[] tgz = sec.getOutpuStreamFromFile(in).toByteArray();
        Files.write(new File(tmp, "report.tar.gz").toPath(), tgz);

        // bob has both grp:101 and name:bob, so he meets this policy whichever way the and and the
        // or are grouped.
        String zip = c.encryptFile(tmp + "/report.tar.gz", "grp:101 and name:bob or grp:999", keys + "katya/katya.keyring", "changeit", tmp.getPath(), new Stats());
        File out = new File(tmp, "out");
        out.mkdir();
        String opened = c.decryptFile(zip, bobKey, out.getPath(), "report.txt", new Stats());
        assertArrayEquals(tgz, Files.readAllBytes(Path.of(opened)));
        Files.delete(Path.of(opened));
        // With eve's key the decrypt must write nothing at the path bob's key produced.
        c.decryptFile(zip, eveKey, out.getPath(), "report.txt", new Stats());
        assertFalse(new File(opened).exists());

        // in memory: tar.gz stream sealed, opened and unpacked
        byte[] sealed = c.encryptFile(new ByteArrayInputStream(tgz), "report.txt", in.length(), "name:bob", keys + "katya/katya.keyring", "changeit", new Stats()).toByteArray();
        // decryptFile2 returns the opened bytes in memory, still as tar.gz, so they are unpacked
        // before being compared with the raw data; with a failing key it returns null.
        ByteArrayInputStream plain = c.decryptFile2(new ByteArrayInputStream(sealed), bobKey, out.getPath(), "report.txt", new Stats());
        assertArrayEquals(data, sec.getInputStreamFromStream(plain).readAllBytes());
        assertNull(c.decryptFile2(new ByteArrayInputStream(sealed), eveKey, out.getPath(), "report.txt", new Stats()));
        // The stream overload of decryptFile writes the opened tar.gz bytes to a file and returns
        // that file's path.
        String gz = c.decryptFile(new ByteArrayInputStream(sealed), bobKey, out.getPath(), "report.txt.zip", new Stats());
        assertArrayEquals(tgz, Files.readAllBytes(Path.of(gz)));
    }

    @Test
    void failedCallsLeaveKeyringAndPackageFreeForTheRetry() throws Exception {
        Files.writeString(new File(tmp, "retry.tar.gz").toPath(), "retry");
        File out = new File(tmp, "retry");
        out.mkdir();
        // With a wrong keystore password no zip is written, yet the returned path is where the
        // next, successful call writes the package.
        String zip = c.encryptFile(tmp + "/retry.tar.gz", "name:bob", keys + "katya/katya.keyring", "WRONGpass", out.getPath(), new Stats());
        assertFalse(new File(zip).exists());
        c.encryptFile(tmp + "/retry.tar.gz", "name:bob", keys + "katya/katya.keyring", "changeit", out.getPath(), new Stats());
        // eve's failed attempt must leave the package readable, since bob opens the same zip right
        // after.
        String opened = c.decryptFile(zip, eveKey, out.getPath(), "retry.txt", new Stats());
        assertFalse(new File(opened).exists());
        c.decryptFile(zip, bobKey, out.getPath(), "retry.txt", new Stats());
        assertEquals("retry", Files.readString(Path.of(opened)));
    }

    @Test
    void signatureCoversThePackageAndMainDocumentOpens() throws Exception {
        File in = new File(tmp, "doc.pdf");
        Files.writeString(in.toPath(), "contenido del documento");
        new TClient().doCrypt(in.getPath(), keys + "katya/katya.keyring", "changeit".toCharArray(), "name:bob",
                "meta".getBytes(), "nota".getBytes(), tmp.getPath(), quiet, new Stats());
        // doCrypt writes the package next to the input, as doc.pdf.zip, which doCheckFile
        // verifies.
        String zip = in + ".zip";
        assertTrue(TClient.doCheckFile(zip, quiet));

        ArrayList<Item> items = TClient.getMainDocument(zip, bobKey);
        // The entries come back in order: the document, its metadata, and an entry named
        // com_1_katya/ that holds the note.
        assertEquals(List.of("document", "metadata", "com_1_katya/"), items.stream().map(i -> i.name).toList());
        assertEquals("contenido del documento", new String(items.get(0).stream.readAllBytes()));
        assertEquals("meta", new String(items.get(1).stream.readAllBytes()));
        assertEquals("nota", new String(items.get(2).stream.readAllBytes()));

        ZipFile2 z = new ZipFile2(zip);
        byte[] ciph = z.getEntryByteArray("doc.pdf.ciph");
        // Flipping one bit of the encrypted document must make the signature check fail.
        ciph[0] ^= 1;
        z.replaceEntry(new ByteArrayInputStream(ciph), "doc.pdf.ciph", "/");
        z.close();
        assertFalse(TClient.doCheckFile(zip, quiet));

        // the in-memory packer signs the metadata too
        TClientComments.doCrypt3(in.getPath(), keys + "katya/katya.keyring", "changeit".toCharArray(), "name:bob",
                "meta".getBytes(), "nota".getBytes(), tmp.getPath(), quiet, new ArrayList<>());
        // doCrypt3 writes over the same zip path, so this check covers the newly written package.
        assertTrue(TClient.doCheckFile(zip, quiet));
        // and so do both of TClient's doCrypt2
        String ring = keys + "katya/katya.keyring";
        // doCrypt2 returns the package in memory; writing it over the zip lets doCheckFile read it
        // from disk.
        Files.write(Path.of(zip), TClient.doCrypt2(in.getPath(), ring, "changeit".toCharArray(), "name:bob",
                "meta".getBytes(), "nota".getBytes(), null, quiet).toByteArray());
        assertTrue(TClient.doCheckFile(zip, quiet));
        Files.write(Path.of(zip), TClient.doCrypt2(Files.newInputStream(in.toPath()), "doc.pdf", in.length(), ring,
                "changeit".toCharArray(), "name:bob", "meta".getBytes(), "nota".getBytes(), null, quiet, new Stats()).toByteArray());
        assertTrue(TClient.doCheckFile(zip, quiet));
    }

    // A zip entry of one block opens with a cipher whose update gives null until the last block
    // (BouncyCastle's) as with the JDK's.
    @Test
    void oneBlockEntryOpensWithEitherProvider() throws Exception {
        SecretKey key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        byte[] iv = new byte[16];
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("nota.ciph"));
            // "nota" is four bytes, so with padding the entry is a single 16-byte AES block.
            zos.write(SymmetricAlg.encrypt(SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, iv, true),
                    new ByteArrayInputStream("nota".getBytes())));
        }
        for (Cipher cipher : new Cipher[]{Cipher.getInstance("AES/CBC/PKCS5Padding"),
                Cipher.getInstance("AES/CBC/PKCS5Padding", new BouncyCastleProvider())}) {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // A new zip stream is opened for each cipher, because the first pass reads the entry
            // to its end.
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
            zis.getNextEntry();
            assertEquals("nota", new String(SymmetricAlg.decrypt(cipher, zis, 16, new long[3]).toByteArray()));
        }
    }

    @Test
    void selfChecksAndTimingHarnessRun() throws Exception {
        Files.write(new File(tmp, "file.pdf").toPath(), new byte[50_000]);
        // The key store and the certificate are written into tmp, the working folder the two
        // self-check programs run in.
        KeyTool.main(new String[]{"-genkey", "-alias", "tester", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA512WithRSA",
                "-keypass", "changeit", "-storepass", "changeit", "-keystore", tmp + "/tester.keys", "-dname", "CN=tester"});
        KeyTool.main(new String[]{"-export", "-keystore", tmp + "/tester.keys", "-alias", "tester", "-file", tmp + "/testerCert.cert",
                "-keypass", "changeit", "-storepass", "changeit"});
        assertTrue(Launch.run(tmp, "", "mx.talviren.tamps.client.TestSymmetric").contains("successfully decrypted"));
        // TestSymmetric must leave file.pdf.2 equal to the 50000 bytes of file.pdf.
        assertArrayEquals(new byte[50_000], Files.readAllBytes(new File(tmp, "file.pdf.2").toPath()));
        // testAsymmetric passes when its output contains no "Fallo".
        assertFalse(Launch.run(tmp, "", "mx.talviren.tamps.client.testAsymmetric").contains("Fallo"));

        new File(tmp, "run/keys/bob").mkdirs();
        new File(tmp, "TIMES_TEST").mkdir();
        // Excecutor runs with bob's keyring copied to run/keys/bob under tmp and writes its
        // timings to TIMES_TEST/log_zip.csv.
        Files.copy(Path.of(keys, "bob/bob.keyring"), Path.of(tmp.getPath(), "run/keys/bob/bob.keyring"), StandardCopyOption.REPLACE_EXISTING);
        Launch.run(tmp, "", "mx.talviren.tamps.client.Excecutor");
        List<String> log = Files.readAllLines(new File(tmp, "TIMES_TEST/log_zip.csv").toPath());
        // five runs of two steps and a total, then the size, for 8 and 16 MB side by side
        assertEquals(16, log.size());
        // The first line pairs the two step names and a number for each of the two file sizes.
        assertTrue(log.get(0).matches("CRYPT,PACKAGE,\\d+,CRYPT,PACKAGE,\\d+"), log.get(0));
        // Five runs of three rows plus the size row make 16 lines, so the size row sits at index
        // 15.
        assertEquals(",FILE SIZE,8Mb,,FILE SIZE,16Mb", log.get(15));
    }
}
