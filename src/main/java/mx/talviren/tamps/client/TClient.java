/*
 * Builds, opens and checks encrypted document packages, and creates and moves the keys they need,
 * driven by the command line in main. To encrypt, a fresh symmetric key encrypts the document and
 * an annotation, CPABEAlg.encrypt wraps that key (with its IV) under a policy, and the keyring's
 * private key signs the ciphertext, metadata and annotation. The results go into one zip with the
 * entries <name>.ciph, sym.key.abe, pub.key.abe, metadata and com_<n>_<alias>/{anotation, sign,
 * cert}. Decrypting reverses this: an ABE private key unwraps the symmetric key, which then
 * decrypts the document and annotations. A keyring is a zip named <alias>.keyring holding
 * <alias>.jks, <alias>.abe.master and <alias>.abe.pub, built by running doKeyGen, a signing step
 * (doSign or doSignServer), then doImportCert. Network commands pull the keystore bytes out of the
 * keyring and open a Connection to port 8443 with them.
 */
package mx.talviren.tamps.client;

import Communication.Stats;

import zendavio.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.Constants;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.SignsAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;
import mx.talviren.tamps.crypto.Utils;
import mx.talviren.tamps.crypto.certs.CertsUtils;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.crypto.connection.Connection;
import mx.talviren.tamps.zip.ZipFile2;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TClient {

    /**
     * Shared by the server form of doCheckFile to compare the mode string; with PRIMARY strength,
     * case and accent differences are ignored, so "HASH" or "Hash" count as "hash".
     */
    private static final Collator collator = Collator.getInstance();
    static {
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Uploads a local ABE key file for the user named by certFile, identifying the owner by the
     * serial of this keyring's own certificate. The local key file is deleted only when the
     * server's reply contains "true", so after a failed upload it is still on disk; the reply is
     * printed either way.
     */
    private void doUploadABEKey(String server, String keyRingPath, char[] passwd, String abeKeyPath, String certFile, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        // The alias is the keyring file name without its last extension, for example "ana.keyring"
        // gives "ana"; a name with no dot makes lastIndexOf return -1 and substring throw. Every
        // method that derives an alias this way has the same rule.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Get JKS
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        // The keystore bytes are read in full and the keyring is closed before any network work,
        // so a failed connection never leaves the zip open.
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        File abe = new File(abeKeyPath);
        byte[] userCert = Utils.readBytesFromFile(certFile);
        // The two serials come from different places: the user's from the certificate file given
        // on the command line, the owner's from the alias entry in this keyring's keystore;
        // uploadABE takes them in owner, user order.
        BigInteger userSerial = CertsUtils.getSerialFromCert(Utils.byteArrayToInputStream(userCert));
        BigInteger ownerSerial = CertsUtils.getSerialFromKeyStore(Utils.byteArrayToInputStream(jks), passwd, alias);
        String res = con.uploadABE(abe, ownerSerial, userSerial);
        // Any reply text that contains "true" anywhere counts as success.
        if (res.contains("true"))
        {
            abe.delete();
        }
        out.print(res);
    }

    /**
     * Fetches an ABE key the server holds for this keyring's holder. The roles are the reverse of
     * doUploadABEKey: here the owner serial comes from certFile and the user serial from the local
     * keystore.
     */
    private void doDownloadABEKey(String server, String keyRingPath, char[] passwd, String outPath, String certFile, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Get JKS
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();

        byte[] ownerCert = Utils.readBytesFromFile(certFile);
        BigInteger ownerSerial = CertsUtils.getSerialFromCert(Utils.byteArrayToInputStream(ownerCert));
        BigInteger userSerial = CertsUtils.getSerialFromKeyStore(Utils.byteArrayToInputStream(jks), passwd, alias);

        Connection con = new Connection(server, 8443, jks, passwd);
        HashMap<String, Object> res = con.downloadABEKey(ownerSerial, userSerial);
        // The reply map carries the key bytes under "data" and the file name the server chose
        // under "name".
        byte[] buff = (byte[]) res.get("data");
        String name = (String) res.get("name");
        if (buff != null) {
            // The name is rejected when it is empty, "." or "..", holds either separator, or is
            // changed by File.getName, so the file can only land directly inside outPath; "../x"
            // or "a/b" throws IOException before anything is written.
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.contains("/") || name.contains("\\") || !new File(name).getName().equals(name)) {
                throw new IOException("Invalid file name " + name);
            }
            // A file already in outPath with the same name is overwritten.
            File fileOut = new File(outPath, name);
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            // A reply without data prints "error" and returns normally, without throwing.
            out.println("error");
        }
    }

    /**
     * Splits a distinguished-name string into six fields and asks the server for matching users,
     * printing the raw reply. Fields missing from dname are sent as null.
     */
    private void doGetUserList(String server, String keyRingPath, char[] passwd, String dname, PrintStream out) throws Exception {
        String nombre = null, unidad = null, dependencia = null, ciudad = null, estado = null,  pais = null;
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Get JKS
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();

        // Each comma-separated part must split into exactly two pieces on "=", so a value that
        // itself contains a comma or "=" throws "Malformed dname". Values are trimmed, keys are
        // not.
        String[] tmp = dname.split(",");
        for (String cad : tmp) {
            String[] pair = cad.split("=");
            if (pair.length != 2) {
                throw new Exception("Malformed dname");
            } else {
                // Keys are matched by substring, in this order, and the first test that matches
                // wins, so "OU" is tested before "O" and "ST" before "C". For example "CN=Ana,
                // OU=TI, C=MX" sets nombre "Ana", unidad "TI" and pais "MX" and leaves the other
                // three null. A repeated key keeps the later value.
                if (pair[0].contains("CN") || pair[0].contains("cn"))
                    nombre = pair[1].trim();
                else if (pair[0].contains("OU") || pair[0].contains("ou"))
                    unidad = pair[1].trim();
                else if (pair[0].contains("O") || pair[0].contains("o"))
                    dependencia = pair[1].trim();
                else if (pair[0].contains("L") || pair[0].contains("l"))
                    ciudad = pair[1].trim();
                else if (pair[0].contains("ST") || pair[0].contains("st"))
                    estado = pair[1].trim();
                else if (pair[0].contains("C") || pair[0].contains("c"))
                    pais = pair[1].trim();
                else {
                    throw new Exception("Malformed dname");
                }
            }
        }

        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.getUserList(nombre, unidad, dependencia, ciudad, estado, pais);
        out.print(res);
    }

    /**
     * Downloads the server's certificate for aliasCert and writes it to outPath as <alias>.cer.
     * The local credentials may be a .keyring (its inner <alias>.jks is used) or a plain .jks
     * file; any other suffix throws before a connection is made.
     */
    protected void doGetPublicCert(String aliasCert, String server, String keyRingPath, char[] passwd, String outPath, PrintStream out) throws IOException, Exception {
        byte[] jks;
        File keyringFile = new File(keyRingPath);
        if (keyRingPath.endsWith(".keyring")) {
            String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
            //Get JKS
            ZipFile2 zipKeys = new ZipFile2(keyringFile);
            jks = zipKeys.getEntryByteArray(alias + ".jks");
            zipKeys.close();
        } else if (keyRingPath.endsWith(".jks")) {
            jks = Utils.readBytesFromFile(keyringFile.getAbsolutePath());
        } else {
            throw new IOException("Invalid Keyring or Keystore " + keyRingPath);
        }

        Connection con = new Connection(server, 8443, jks, passwd);
        // With no alias given, the CA certificate is requested, and the file is named "CA.cer".
        if (aliasCert == null) {
            aliasCert = "CA";
        }
        byte[] buff = con.getPublicCert(aliasCert);
        if (buff != null) {
            // aliasCert becomes part of the output file name exactly as given.
            File fileOut = new File(outPath, aliasCert + ".cer");
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            // A null reply prints "error" and writes nothing.
            out.println("error");
        }
    }

    /**
     * Sends the certificate file at filePath to the server to be checked and prints the server's
     * answer line.
     */
    private void doCheckCert(String filePath, String server, String keyRingPath, char[] passwd, PrintStream out) throws Exception {
        File file = new File(filePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Get JKS
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();

        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.checkCert(file);
        out.println(res);
    }

    /**
     * Appends a new signed annotation folder to an existing package. The ABE private key is needed
     * because annotations are encrypted with the package's own symmetric key, which only the
     * wrapped sym.key.abe entry yields. The new signature covers the main ciphertext, the
     * metadata, every existing annotation in getDir order and then the new encrypted annotation,
     * which is the order doCheckFile hashes once the new folder exists.
     */
    private void doAddAnotation(String ciphFilePath, String keyRingPath, char[] passwd, String privABEKeyPath, byte[] anotation) throws IOException, Exception {
        File file = new File(ciphFilePath);
        File keyringFile = new File(keyRingPath);
        // The main entry's name comes from the package name minus its last extension: "a.pdf.zip"
        // gives "a.pdf", whose ciphertext entry is "a.pdf.ciph".
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        ZipFile2 zipDoc = new ZipFile2(file);
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
        byte[] pubKeyABE = zipDoc.getEntryByteArray("pub.key.abe");
        byte[] symKeyArray = zipDoc.getEntryByteArray("sym.key.abe");
        // After CPABEAlg.decrypt, symKeyArray holds the serialized key and IV; the next two calls
        // each read their own part from it.
        symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));

        //Recover symmetric Key
        SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
        byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
        // The true flag selects encryption, as in doCrypt, while the decrypting methods pass
        // false; the cipher reuses the package's key and IV, so annotations stay readable through
        // getMainDocument.
        Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, true);

        //Cifrar anotation
        byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotation));

        //Recover Private Key
        Key priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);
        // The keystore entry is opened a second time because reading the private key consumed the
        // first stream.
        byte[] cert = AsymmetricAlg.getPublicCertificate(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);

        //Sign stream
        ArrayList<String> dirs = zipDoc.getDir("/", true);
        ArrayList<InputStream> is = new ArrayList<>();
        is.add(zipDoc.getEntryStream(mainFileName + ".ciph"));
        is.add(zipDoc.getEntryStream("metadata"));
        for (String name : dirs) {
            is.add(zipDoc.getEntryStream(name + "anotation"));
        }
        is.add(Utils.byteArrayToInputStream(ciphAnotation));
        // SequenceInputStream reads the streams back to back with no separators, so the signature
        // covers the plain concatenation in exactly this order.
        InputStream full = new SequenceInputStream(Collections.enumeration(is));
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        byte[] sign = SignsAlg.signStream(full, asymCipher);

        //Add Files to Zip
        String zipPath = "/com_" + (dirs.size() + 1) + "_" + alias + "/";
        zipDoc.addFile(Utils.byteArrayToInputStream(ciphAnotation), "anotation", zipPath);
        zipDoc.addFile(Utils.byteArrayToInputStream(sign), "sign", zipPath);
        zipDoc.addFile(Utils.byteArrayToInputStream(cert), "cert", zipPath);

        zipDoc.close();
        zipKeys.close();
    }

    /**
     * Decrypts the main entry of a package made for "<name>.tar" into outPath. Each stage is timed
     * and sent to st under its own label. Failures are logged, not thrown, and the package is
     * closed in finally on every path.
     */
    public void doDecrypt(String ciphFilePath, String privABEKeyPath, String outPath, String oName, PrintStream out, Stats st) {
        ZipFile2 in = null;
        try {
            long t1, t2;
            String mainFileName;

            // Each t1/t2 pair times one stage; t1 is reset before each stage, so the reported
            // values are separate, not cumulative.
            t1 = Calendar.getInstance().getTimeInMillis();
            //Read encripted files form zip
            in = new ZipFile2(new File(ciphFilePath));

            //Read ABE keys
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = in.getEntryByteArray("pub.key.abe");
            byte[] symKeyArray = in.getEntryByteArray("sym.key.abe");

            t2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("decrypt_beginning", t2 - t1);

            t1 = Calendar.getInstance().getTimeInMillis();
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            t2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("decrypt_cpabe", t2 - t1);

            t1 = Calendar.getInstance().getTimeInMillis();
            //Recover symmetric Key
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);

            t2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("decrypt_symkeyrestore", t2 - t1);

            //Get main file (oName must have an extension)
            mainFileName = oName.substring(0, oName.lastIndexOf("."));

            //Write main file
            System.out.println(mainFileName + ".tar.gz.ciph");
            // A separator is added so the concatenation below names a file inside the directory,
            // for example "out" becomes "out/" and the file "out/docs.tar.gz.ciph".
            if (!outPath.endsWith("/") && !outPath.endsWith("\\")) {
                outPath = outPath + File.separator;
            }


            t1 = Calendar.getInstance().getTimeInMillis();
            InputStream mainFileStream = in.getEntryStream(mainFileName + ".tar.gz.ciph");
            t2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("decrypt_readfile", t2 - t1);

            t1 = Calendar.getInstance().getTimeInMillis();
            // The decrypted content is written under the entry's own name, suffix included, in
            // outPath.
            SymmetricAlg.decrypt(symCipher, mainFileStream, outPath + mainFileName + ".tar.gz.ciph");
            t2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("decrypt_sym", t2 - t1);

            mainFileStream.close();

        } catch (IOException ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (in != null) {
                in.close();
            }
        }

    }

    /**
     * Builds a package on disk from one input file. It loads the keys, generates a symmetric key,
     * encrypts the file to a temporary "<input>.ciph", encrypts the annotation, and signs the
     * ciphertext, metadata and annotation. It then wraps the key under the policy and writes the
     * zip to outPath. Any failure logs and returns without writing a package, and stage times go
     * to st.
     */
    public void doCrypt(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, Stats st) 
    {

        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        // The alias names both the entries read from the keyring and the first annotation folder,
        // com_1_<alias>.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 outZip = null;

        //Intake data
        long t1 = System.currentTimeMillis();

        //Load keys
        ZipFile2 keys = null;
        byte[] abePublic;
        Key priKey;
        byte[] cert;

        try {
            // The keyring must hold <alias>.abe.pub and an <alias>.jks whose alias entry has both
            // a private key and a certificate; the keystore entry is opened twice because each
            // read uses up its stream. The finally closes the keyring whether loading succeeded or
            // not.
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } finally {
            if (keys != null) {
                keys.close();
            }
        }

        // Generate symm key 
        SecretKey key;
        try {
            key = SymmetricAlg.generateSymmKey(Constants.symAlg);
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        //Init Ciphers Without IV and random IV
        Cipher symCipher = SymmetricAlg.initCipher(key, Constants.symAlg, new SecureRandom(), null, true);
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());

        long c_2 = Calendar.getInstance().getTimeInMillis();
        st.sendTimes("crypt_beginning", c_2 - t1);

        //Main file
        //Encrypt Main file, inputFilePath + ".ciph" es la salida
        long c1 = Calendar.getInstance().getTimeInMillis();
        // A false result from encryption ends the method with nothing logged here and no package
        // written.
        if (!SymmetricAlg.encrypt(symCipher, file)) 
        {
            return;
        }

        // This path must match the temporary output named in the comment above; it is read for
        // signing and stored in the zip.
        File ciphFile = new File(inputFilePath + ".ciph");

        //Encrypt anotation
        byte[] ciphAnotation;
        byte[] sign;
        try 
        {
            //Encrypt Anotation
            ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            long c2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("crypt_sym", c2 - c1);

            // Sign final
            c1 = Calendar.getInstance().getTimeInMillis();
            // The signed stream is ciphertext file, then metadata, then encrypted annotation, the
            // same order doCheckFile hashes for a package with one annotation folder.
            InputStream full = new SequenceInputStream(new FileInputStream(ciphFile), Utils.byteArrayToInputStream(metadata));
            full = new SequenceInputStream(full, Utils.byteArrayToInputStream(ciphAnotation));
            sign = SignsAlg.signStream(full, asymCipher);
            c2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("crypt_signature", c2 - c1);

        } 
        catch (FileNotFoundException | UnsupportedEncodingException ex) 
        {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } 
        catch (IOException | NoSuchAlgorithmException ex) 
        {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // cifrado de symkey
        byte[] ciphKey;
        try 
        {
            c1 = Calendar.getInstance().getTimeInMillis();
            // The wrapped value is the key-and-IV array, which the decrypting side splits again
            // with restoreSecretKey and restoreIVArray.
            ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
            long c2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("crypt_cpabe", c2 - c1);
        } 
        catch (Exception ex) 
        {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        //Generate zip file
        try 
        {
            c1 = Calendar.getInstance().getTimeInMillis();
            // The package is written into outPath as "<input name>.zip". For example, "/tmp/a.pdf"
            // with outPath "out/" becomes "out/a.pdf.zip".
            outZip = new ZipFile2(new File(outPath, file.getName()).getCanonicalPath() + ".zip");
            // The temporary file is stored at the root under its own name "<input name>.ciph",
            // which is how the decrypting methods find the main entry after stripping ".zip".
            outZip.addFile(ciphFile, "/");
            outZip.addFile(Utils.byteArrayToInputStream(ciphKey), "sym.key.abe", "/");
            outZip.addFile(Utils.byteArrayToInputStream(abePublic), "pub.key.abe", "/");
            //Insert metadata
            outZip.addFile(Utils.byteArrayToInputStream(metadata), "metadata", "/");
            // The creator's annotation, signature and certificate form folder com_1_<alias>;
            // doAddAnotation numbers later folders from there.
            outZip.addFile(Utils.byteArrayToInputStream(ciphAnotation), "anotation", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(sign), "sign", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(cert), "cert", "/com_1_" + alias + "/");
            long c2 = Calendar.getInstance().getTimeInMillis();
            st.sendTimes("crypt_packer", c2 - c1);
            // crypt_total is measured from t1, taken before the keys were loaded, so it spans the
            // whole operation.
            long t2 = System.currentTimeMillis();
            st.sendTimes("crypt_total", t2 - t1);
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
            return;

        }
         finally 
         {
            if (outZip != null)
            {
                outZip.close();
            }
            // The temporary ciphertext is deleted whether the zip was written or its writing
            // failed.
            ciphFile.delete();// se borra el archivo temporal
        }

    }

    /**
     * Looks up a zip entry by exact name by walking every entry, so the cost grows with the size
     * of the archive. It returns null when nothing matches or when opening the match fails (the
     * error is printed); if two entries share the name, the later one's stream is returned.
     */
    public InputStream getZipEntry(ZipFile zip, String target) {
        InputStream stream = null;

        Enumeration<? extends ZipEntry> entries = zip.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().equals(target)) {
                try {
                    stream = zip.getInputStream(entry);
                } catch (IOException ex) {
                    System.out.println("Error getting " + target + " from zip" + zip.getName());
                }
            }
        }

        return stream;
    }

    /**
     * Unwraps an ABE private key file written by doGenPrivAbe for this keyring's holder. The file
     * is a four-byte length, that many bytes of key-and-IV encrypted to the holder's public key,
     * then the ABE key encrypted with that symmetric key. The recovered key is written next to the
     * input without its ".ciph" suffix and the input is deleted.
     */
    public void doGetPrivateABE(String keyringPath, String alias, char[] passwd, String abeKeyPath) throws IOException, Exception 
    {
        //Read parameters
        File keyringFile = new File(keyringPath);
        if (alias == null) {
            // A null alias falls back to the keyring file name without extension, as main always
            // passes.
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }

        //Load keys
        ZipFile keys = new ZipFile(keyringFile);
        Key privKey = AsymmetricAlg.readPrivateKeyFromKeyStore(getZipEntry(keys, alias + ".jks"), passwd, alias);

        //Recover and write file
        byte[] readed = Utils.readBytesFromFile(abeKeyPath);
        ByteArrayInputStream is = new ByteArrayInputStream(readed);
        DataInputStream dis = new DataInputStream(is);

        //Recover sym key
        int size = dis.readInt();
        byte[] secKeyBuff = new byte[size];
        dis.read(secKeyBuff);

        //Init Asym Ciphers 
        Cipher asym = AsymmetricAlg.initDecryptCipher(privKey, Constants.asymAlg);
        secKeyBuff = AsymmetricAlg.decrypt(asym, secKeyBuff);

        //Recover symmetric key and iv of AES Key (EnCrypted with RSA Key)
        SecretKey secKey = SymmetricAlg.restoreSecretKey(secKeyBuff, Constants.symAlg);
        byte[] iv = SymmetricAlg.restoreIVArray(secKeyBuff, Constants.symAlg);
        Cipher sym = SymmetricAlg.initCipher(secKey, Constants.symAlg, null, iv, false);

        //Decrypt ABE with symmetric key
        byte[] abeKey = SymmetricAlg.decrypt(sym, dis);
        // Cutting five characters removes ".ciph": "ana.abe.priv.ciph" is written out as
        // "ana.abe.priv".
        Utils.writeArryToFile(abeKeyPath.substring(0, abeKeyPath.length() - 5), abeKey);

        // The input file is deleted only after the write above returned; any exception earlier
        // propagates and leaves it in place.
        new File(abeKeyPath).delete();
        keys.close();
    }

    /**
     * Issues an ABE private key for the given attributes from this keyring's master and public
     * keys. With an existing certFile, the key is encrypted for that certificate's holder and
     * written as <alias>.abe.priv.ciph; otherwise it is written unencrypted as <alias>.abe.priv.
     * The file name uses the issuing keyring's alias, not the recipient's.
     */
    public void doGenPrivAbe(String keyringPath, String attributes, String certFile, String outPath, PrintStream out) throws Exception {
        //Read parameters
        File keyringFile = new File(keyringPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        PublicKey key = null;
        if (certFile != null) {
            File f = new File(certFile);
            // A certFile path that does not exist is passed over without error, so the key is
            // written unencrypted.
            if (f.exists()) {
                key = AsymmetricAlg.readPublicKeyFromCert(new FileInputStream(f));
            }
        }

        //Load public and master keys
        ZipFile2 keys = new ZipFile2(keyringFile);
        byte[] pubAbe = keys.getEntryByteArray(alias + ".abe.pub");
        byte[] mastAbe = keys.getEntryByteArray(alias + ".abe.master");

        //Generate private key
        byte[] privKeyABE = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(mastAbe), Utils.byteArrayToInputStream(pubAbe), attributes);

        //Cipher private key on demand
        if (key != null) {
            //Encrypt Private key ABE with symetric key
            SecretKey keySym = SymmetricAlg.generateSymmKey(Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(keySym, Constants.symAlg, new SecureRandom(), null, true);
            privKeyABE = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(privKeyABE));

            //Encrypt symmetric key
            Cipher ciph = AsymmetricAlg.initCryptCipher(key, Constants.asymAlg, new SecureRandom());
            byte[] ciphSymKey = AsymmetricAlg.encryp(ciph, SymmetricAlg.getSecretKeyArray(keySym, symCipher));

            //Create output file
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // The layout is length, wrapped key, ciphertext, the order doGetPrivateABE reads back.
            dos.write(Utils.intToBytes(ciphSymKey.length));
            dos.write(ciphSymKey);
            dos.write(privKeyABE);

            // outPath is joined by plain concatenation, so it needs its own trailing separator:
            // "out/" with alias "ana" gives "out/ana.abe.priv.ciph".
            Utils.writeArryToFile(outPath + alias + ".abe.priv.ciph", os.toByteArray());
        } else {
            Utils.writeArryToFile(outPath + alias + ".abe.priv", privKeyABE);
        }

        keys.close();
    }

    /**
     * Builds the same package as doCrypt but entirely in memory, returning the finished zip bytes
     * or null on any failure. The main file is encrypted straight into the first zip entry while
     * signsAlg, which encrypt receives, takes part in the signature; the metadata and annotation
     * are added to it afterwards. Entry names have no leading slash, and the symmetric algorithm
     * is given here as AES_128.
     */
    public static ByteArrayOutputStream doCrypt2(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out) {
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Load keys
        ZipFile2 keys = null;
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            if (keys != null) {
                keys.close();
            }
        }

        //Intake data
        long t1 = System.currentTimeMillis();

        // Generate symm key
        SecretKey key;
        try {
            key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        //Init Ciphers Without IV and random IV
        Cipher symCipher = SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, new SecureRandom(), null, true);
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;

        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        long t2 = System.currentTimeMillis();

        //Main file
        //Encrypt Main file, file.getName() + ".ciph" es la salida
        try {
            // The buffer starts about 2% larger than the input, for example 102,000,000 bytes for
            // a 100,000,000-byte file; the cast to int saturates at Integer.MAX_VALUE for inputs
            // past that range.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (file.length() * 1.02));

            ZipOutputStream zos = new ZipOutputStream(baos);
            // Level zero stores the ciphertext without spending time trying to compress it.
            zos.setLevel(Deflater.NO_COMPRESSION);
            zos.putNextEntry(new ZipEntry(file.getName() + ".ciph"));

            long[] times = new long[4];
            // A negative result from encrypt means failure, and the half-built archive is dropped
            // by returning null.
            if (SymmetricAlg.encrypt(symCipher, file, zos, signsAlg, times) < 0) // cifrado
            {
                return null;
            }

            zos.closeEntry();
            // System.gc is only a request; the JVM may ignore it.
            System.gc();
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
                    
            byte[] sign;
            //Sign
            try {

                t1 = System.currentTimeMillis();
                // Metadata and the annotation are added to the signature after the main
                // ciphertext and before getSign, in the order doCheckFile hashes them.
                signsAlg.update(Utils.byteArrayToInputStream(metadata));
                signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            //Generate zip file
            try {

                t1 = System.currentTimeMillis();
                // The remaining entries follow the main one in a fixed order, with the same names
                // doCrypt uses.
                zos.putNextEntry(new ZipEntry("sym.key.abe"));
                zos.write(ciphKey);
                zos.closeEntry();
                zos.putNextEntry(new ZipEntry("pub.key.abe"));
                zos.write(abePublic);
                zos.closeEntry();
                //Insert metadata
                zos.putNextEntry(new ZipEntry("metadata"));
                zos.write(metadata);
                zos.closeEntry();
                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/anotation"));
                zos.write(ciphAnotation);
                zos.closeEntry();
                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/sign"));
                zos.write(sign);
                zos.closeEntry();
                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/cert"));
                zos.write(cert);
                zos.closeEntry();
                // Closing the ZipOutputStream writes the central directory, so baos holds a
                // complete, readable archive only after this call.
                zos.close();

                t2 = System.currentTimeMillis();

            } catch (IOException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;

            }
            return baos;
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Stream form of doCrypt2: the plaintext comes from is, is named fileName inside the package,
     * and fileSize only sizes the buffer. Stage times go to st; the four slots of times, filled by
     * encrypt, are reported as cipher (0), sign (1), read (2) and write (3).
     */
    public static ByteArrayInOutputStream doCrypt2(InputStream is, String fileName, long fileSize, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, Stats st) {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Load keys
        ZipFile2 keys = null;
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            if (keys != null) {
                keys.close();
            }
        }

        //Intake data
        long t1 = System.currentTimeMillis();

        // Generate symm key
        SecretKey key;
        try {
            key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        //Init Ciphers Without IV and random IV
        Cipher symCipher = SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, new SecureRandom(), null, true);
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;

        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        long t2 = System.currentTimeMillis();
        st.sendTimes("CRYPT_KEY_GENERATION", t2 - t1);

        //Main file
        //Encrypt Main file, fileName + ".ciph" es la salida
        try {
            // Same 2% headroom as the file version, computed in float; fileSize must be known in
            // advance for this.
            ByteArrayInOutputStream baos = new ByteArrayInOutputStream((int) (fileSize * 1.02f));

            ZipOutputStream zos = new ZipOutputStream(baos);

            zos.setLevel(Deflater.NO_COMPRESSION);
            zos.putNextEntry(new ZipEntry(fileName + ".ciph"));

            long[] times = new long[4];
            if (SymmetricAlg.encrypt(symCipher, is, zos, signsAlg, times) < 0) // cifrado
            {
                return null;
            }

            zos.closeEntry();

            System.gc();

            t1 = System.currentTimeMillis();

            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            st.sendTimes("CRYPT_READ", times[2]);
            // Cipher time adds the annotation's encryption to the main file's time, for example 40
            // ms from times[0] plus 2 ms here reports 42.
            st.sendTimes("CRYPT_CIPHER", t2 - t1 + times[0]);
            st.sendTimes("CRYPT_WRITE", times[3]);

            byte[] sign;
            //Sign
            try {
                t1 = System.currentTimeMillis();
                signsAlg.update(Utils.byteArrayToInputStream(metadata));
                signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                // Sign time likewise adds the metadata and annotation updates to the signing work
                // done during the main encryption.
                st.sendTimes("CRYPT_SIGN", t2 - t1 + times[1]);

            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                st.sendTimes("CRYPT_CPABE-CRYPT", t2 - t1);
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

            //Generate zip file
            try {

                t1 = System.currentTimeMillis();

                zos.putNextEntry(new ZipEntry("sym.key.abe"));
                zos.write(ciphKey);
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("pub.key.abe"));
                zos.write(abePublic);
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("metadata"));
                zos.write(metadata);
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/anotation"));
                zos.write(ciphAnotation);
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/sign"));
                zos.write(sign);
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("com_1_" + alias + "/cert"));
                zos.write(cert);
                zos.closeEntry();
                zos.close();

                t2 = System.currentTimeMillis();
                st.sendTimes("CRYPT_ADD_PACKAGE", t2 - t1);

                return baos;

            } catch (IOException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }

        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Reads a whole package from a stream into memory and returns the decrypted main file bytes,
     * or null after logging any failure. Only pub.key.abe, sym.key.abe and the main entry are
     * kept; annotations, metadata and signatures are skipped.
     */
    public static byte[] doDecrypt2(InputStream is, String fileName, String privABEKeyPath, String outPath, PrintStream out, Stats st) {
        byte[] salida = null;
        try {
            // fileName is the package name: "a.pdf.zip" means the main entry "a.pdf.ciph"; a name
            // without a dot throws and the method returns null.
            String mainFileName = fileName.substring(0, fileName.lastIndexOf("."));

            //Read ABE keys
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = null;
            byte[] symKeyArray = null;
            byte[] mainf = null;

            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Every entry's body is read, kept or not, which also moves the ZipInputStream to
                // the next entry.
                byte[] buf = getEntry(zis);
                if (ze.getName().equals("pub.key.abe")) {
                    pubKeyABE = buf;
                    continue;
                }
                if (ze.getName().equals("sym.key.abe")) {
                    symKeyArray = buf;
                    continue;
                }
                if (ze.getName().equals(mainFileName + ".ciph")) {
                    mainf = buf;
                }
            }

            // If no entry matched the main name, mainf is null and this constructor throws
            // NullPointerException, which the general catch turns into a null result.
            InputStream mainFileStream = new ByteArrayInputStream(mainf);

            //Decrypt symmetric key
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));

            //Recover symmetric Key
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);

            //Decrypt main file
            if (!outPath.endsWith("/") && !outPath.endsWith("\\")) {
                outPath = outPath + File.separator;
            }

            salida = SymmetricAlg.decrypt(symCipher, mainFileStream);
            mainFileStream.close();
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
        return salida;
    }

    /**
     * First step of making a keyring: creates <alias>.jks with a 2048-bit RSA key pair, a PKCS #10
     * request <alias>.csr for signing, and the ABE master and public files, all in one directory.
     * An existing directory is used as is, an existing file stands for its parent directory, and a
     * path that does not exist is used as given.
     */
    public void doKeyGen(String alias, char[] passwd, String outPath, String dname, PrintStream out) throws Exception {
        File f = new File(outPath);
        if (f.exists() && f.isDirectory()) {
            outPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            outPath = f.getParent();
        }
        // For outPath "/keys" and alias "ana" the base is "/keys/ana", giving "/keys/ana.jks",
        // "/keys/ana.csr", "/keys/ana.abe.master" and "/keys/ana.abe.pub".
        outPath = outPath + File.separator + alias;
        //Generate RSA keys
        ArrayList<String> com = new ArrayList<>();

        com.add("-genkey");
        com.add("-alias");
        com.add(alias);
        com.add("-keyalg");
        com.add("RSA");
        com.add("-keysize");
        com.add("2048");
        com.add("-sigalg");
        com.add("SHA512WithRSA");
        com.add("-keypass");
        // The same password protects both the key and the store; later steps pass it for both, so
        // they must receive the same value.
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        com.add("-dname");
        com.add(dname);
        // KeyTool.main runs in this process with the arguments built above.
        KeyTool.main(com.toArray(new String[0]));

        //Generate PKCS #10 Certificate Signing Request
        com.clear();
        com.add("-certreq");
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + ".csr");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        KeyTool.main(com.toArray(new String[0]));

        //Generate ABE Key
        CPABEAlg.genMasterAndPublicKeys(outPath + ".abe.master", outPath + ".abe.pub");
    }

    /**
     * Has the server sign a certificate request with the CA entry aliasCA. Unlike the other
     * network commands, keyRingPath is read as raw keystore bytes, not unpacked from a keyring. On
     * success the certificate is written as <request name>.cer and the request file is deleted; a
     * null reply prints "error" and keeps it.
     */
    private void doSignServer(String server, String aliasCA, String requestPath, String keyRingPath, char[] passwd, String dname, String validity, String outPath, PrintStream out) throws IOException, Exception {
        File file = new File(requestPath);
        File keyringFile = new File(keyRingPath);
        // The output name comes from the request file: "ana.csr" gives "ana", and outPath is
        // concatenated directly, so it needs a trailing separator.
        String alias = file.getName().substring(0, file.getName().lastIndexOf("."));

        //Get JKS
        byte[] jks = Utils.readBytesFromFile(keyringFile.getAbsolutePath());

        Connection con = new Connection(server, 8443, jks, passwd);
        byte[] certBytes = con.signCert(file, aliasCA, passwd, dname, validity);
        if (certBytes != null) {
            Utils.writeArryToFile(outPath + alias + ".cer", certBytes);
            file.delete();
        } else {
            out.println("error");
        }
    }

    /**
     * Local CA step: signs a user's request with the CA keystore, writes <user>.cer and the CA's
     * own certificate as CA.cer into the output directory, then deletes the request. The output
     * directory is resolved the same way as in doKeyGen.
     */
    public void doSign(String CACertPath, String alias, char[] passwd, String userRequestPath, String dname, String validity, String outPath, PrintStream out) throws Exception {
        //Read parameters
        File outDir = new File(outPath);
        if (outDir.exists() && outDir.isDirectory()) {
            outPath = outDir.getCanonicalPath();
        } else if (outDir.exists() && outDir.isFile()) {
            outPath = outDir.getParent();
        }
        outPath = outPath + File.separator;

        File f = new File(userRequestPath);
        // Every ".csr" in the file name is removed, so "ana.csr" gives the output "ana.cer".
        String userAlias = f.getName().replace(".csr", "");

        //Sign user key
        ArrayList<String> com = new ArrayList<>();
        com.add("-gencert");
        com.add("-sigalg");
        com.add("SHA512WithRSA");
        com.add("-keystore");
        com.add(CACertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-infile");
        com.add(userRequestPath);
        com.add("-outfile");
        com.add(outPath + userAlias + ".cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-validity");
        com.add(validity);
        com.add("-dname");
        com.add(dname);
        // The serial below lies between 1 and 2^63: the random part spans 0 to 2^63 − 1 before the
        // one is added.
        com.add("-serial");
        // Every certificate issued here gets its own random positive serial.
        com.add(new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toString());
        KeyTool.main(com.toArray(new String[0]));
        
        //Export CA's Certificate
        com.clear();
        com.add("-export");
        com.add("-keystore");
        com.add(CACertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + "CA.cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        KeyTool.main(com.toArray(new String[0]));

        // The request is deleted only after both KeyTool runs have returned.
        f.delete();
    }

    /**
     * Final keyring step: imports the CA certificate under "CAroot" and then the user's signed
     * certificate under alias into <alias>.jks, and zips the keystore with the two ABE files into
     * <alias>.keyring. The loose keystore, ABE files and both certificate files are then deleted;
     * the .csr is not part of the keyring.
     */
    public void doImportCert(String keysPath, String alias, char[] passwd, String CACertPath, String userCertPath, PrintStream out) throws Exception {
        File f = new File(keysPath);
        if (f.exists() && f.isDirectory()) {
            keysPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            keysPath = f.getParent();
        }
        // keysPath is resolved like outPath in doKeyGen and must hold the files doKeyGen produced
        // for this alias.
        keysPath = keysPath + File.separator;

        //Add CA certificate to Keystore
        ArrayList<String> com = new ArrayList<>();
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(CACertPath);
        com.add("-alias");
        com.add("CAroot");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        KeyTool.main(com.toArray(new String[0]));

        //Import user cert in Keystore
        com.clear();
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(userCertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        KeyTool.main(com.toArray(new String[0]));

        //Add all keys to keyring
        File keystore = new File(keysPath + alias + ".jks");
        File abeMaster = new File(keysPath + alias + ".abe.master");
        File abePublic = new File(keysPath + alias + ".abe.pub");
        File clientCert = new File(userCertPath);
        File CAcert = new File(CACertPath);

        // The keyring's file name must stay <alias>.keyring, because every other method recovers
        // the alias from it to find <alias>.jks and the ABE entries inside.
        ZipFile2 keyring = new ZipFile2(keysPath + alias + ".keyring");
        keyring.addFile(keystore, "/");
        keyring.addFile(abeMaster, "/");
        keyring.addFile(abePublic, "/");
        keyring.close();

        // The deletes run after the zip is closed; from here on the keyring holds the only copy of
        // the keystore and ABE keys.
        keystore.delete();
        abeMaster.delete();
        abePublic.delete();
        clientCert.delete();
        CAcert.delete();
    }

    /**
     * Writes the certificate stored under alias in the keyring's keystore as <alias>.cer; outPath
     * needs a trailing separator. Failures are logged, not thrown.
     */
    public void doExportPublicCert(String keyringPath, String alias, char[] passwd, String outPath) {
        //Read parameters
        File keyringFile = new File(keyringPath);
        if (alias == null) {
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }

        //Load keys
        ZipFile2 keys = null;
        try {
            keys = new ZipFile2(keyringFile);
            byte[] cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
            Utils.writeArryToFile(outPath + alias + ".cer", cert);
        } catch (Exception ex) {
            Logger.getLogger(TClient.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (keys != null) {
                keys.close();
            }
        }
    }

    /**
     * Offline signature check: recomputes SHA-512 over the main ciphertext, the metadata and each
     * folder's annotation in getDir order. It then decrypts the sign of the last folder getDir
     * returns with that folder's certificate and compares the two digests. Because each signer
     * covers all annotations before theirs, checking that folder covers the whole package as
     * doAddAnotation left it. The result is printed and returned.
     */
    public static boolean doCheckFile(String filePath, PrintStream out) throws IOException, NoSuchAlgorithmException, Exception {
        //Read parameters
        File file = new File(filePath);

        //Get array durectories
        ZipFile2 in = new ZipFile2(file);
        // "a.pdf.zip" gives "a.pdf", so the hashed entry is "a.pdf.ciph".
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        ArrayList<String> dirs = in.getDir("/", true);

        ArrayList<InputStream> is = new ArrayList<>();
        is.add(in.getEntryStream(mainFileName + ".ciph"));
        is.add(in.getEntryStream("metadata"));
        for (String name : dirs) {
            is.add(in.getEntryStream(name + "anotation"));
        }

        //Compute hash
        InputStream full = new SequenceInputStream(Collections.enumeration(is));
        byte[] hash = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, full);

        //Get public key
        Key pubKey = AsymmetricAlg.readPublicKeyFromCert(in.getEntryStream(dirs.get(dirs.size() - 1) + "cert"));
        Cipher asymCipher = AsymmetricAlg.initDecryptCipher(pubKey, CrypAlg.Asymmetric.RSA_1024);
        byte[] sha2 = AsymmetricAlg.decrypt(asymCipher, in.getEntryByteArray(dirs.get(dirs.size() - 1) + "sign"));

        //Compare
        boolean eq = DigestAlg.isEqual(hash, sha2);
        out.print(eq);
        in.close();
        return eq;
    }

    /**
     * Server signature check. The owner's serial comes from the certificate in the first folder
     * getDir returns. In "hash" mode (the default when mode is null) the SHA-512 of the same
     * streams the offline check uses is computed here and sent; in "file" mode the package itself
     * is sent. Any other mode throws.
     */
    public static void doCheckFile(String filePath, String server, String keyRingPath, char[] passwd, String mode, PrintStream out) throws Exception {
        if (mode == null) {
            mode = "hash";
        }
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));

        //Get JKS
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();

        //Get serial 
        File file = new File(filePath);
        ZipFile2 in = new ZipFile2(file);
        ArrayList<String> dirs = in.getDir("/", true);
        InputStream ownerCert = in.getEntryStream(dirs.get(0) + "cert");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(ownerCert);
        BigInteger serial = cert.getSerialNumber();
        // The package is closed after the serial is read and reopened only in hash mode.
        in.close();

        if (collator.compare(mode, "hash") == 0) {
            //Get array durectories
            in = new ZipFile2(file);
            String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));

            ArrayList<InputStream> is = new ArrayList<>();
            is.add(in.getEntryStream(mainFileName + ".ciph"));
            is.add(in.getEntryStream("metadata"));
            for (String name : dirs) {
                is.add(in.getEntryStream(name + "anotation"));
            }

            //Compute hash
            InputStream full = new SequenceInputStream(Collections.enumeration(is));
            byte[] hash = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, full);

            Connection con = new Connection(server, 8443, jks, passwd);
            String res = con.checkSign(file, hash, mode, serial);
            in.close();
            out.println(res);
        } else if (collator.compare(mode, "file") == 0) {
            Connection con = new Connection(server, 8443, jks, passwd);
            String res = con.checkSign(file, null, mode, serial);
            out.println(res);
        } else {
            throw new Exception("Unknow mode");
        }
    }

    /**
     * Decrypts a package into a list of items: "document" with the plaintext of the main entry,
     * "metadata" as stored, then one item per annotation folder keyed by its path, in getDir
     * order. One cipher decrypts the document and every annotation, since doCrypt and
     * doAddAnotation encrypt them all with the package key. Exceptions propagate; the package is
     * closed in finally.
     */
    public static ArrayList<Item> getMainDocument(String ciphFilePath, String privABEKeyPath) throws IOException, Exception {
        ArrayList<Item> data = new ArrayList<Item>();
        //Read encripted files form zip
        ZipFile2 in = new ZipFile2(new File(ciphFilePath));
        try {

            //Read ABE keys
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = in.getEntryByteArray("pub.key.abe");
            byte[] symKeyArray = in.getEntryByteArray("sym.key.abe");

            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));

            //Recover symmetric Key
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);

            //Get main file
            File f = new File(ciphFilePath);
            String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));

            //Decrypt main file
            InputStream mainFileStream = in.getEntryStream(mainFileName + ".ciph");
            data.add(new Item("document", Utils.byteArrayToInputStream(SymmetricAlg.decrypt(symCipher, mainFileStream))));
            mainFileStream.close();

            //Get metadata
            byte[] metadata = in.getEntryByteArray("metadata");
            data.add(new Item("metadata", Utils.byteArrayToInputStream(metadata)));

            //Recover anotation
            ArrayList<String> dirs = in.getDir("/", true);
            for (String path : dirs) {
                byte[] ciphAnotation = in.getEntryByteArray(path + "anotation");
                byte[] anotation = SymmetricAlg.decrypt(symCipher, Utils.byteArrayToInputStream(ciphAnotation));
                data.add(new Item(path, Utils.byteArrayToInputStream(anotation)));
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Decrypts a package held in memory in two passes over the same buffer. The first pass
     * collects the ABE public key and wrapped key and estimates the main entry's length; the
     * second rewinds and stops the zip reader at the main entry so it can be decrypted as a
     * stream. Here fileName is the main name itself, so the entry sought is fileName + ".ciph".
     * Any exception is printed and null returned.
     */
    public static ByteArrayInputStream doDecrypt2(ByteArrayInputStream is, String fileName, String privABEKeyPath, String outPath, PrintStream out, Stats st) {
        try {
            System.out.println("EEEE " + fileName);
            long t1 = System.currentTimeMillis();

            //Read ABE keys
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = null;
            byte[] symKeyArray = null;
            long[] times = new long[3];
            int mainFileSize = 0;
            boolean band = true;
            st.sendTimes("decrypt_beginning", System.currentTimeMillis() - t1);
            t1 = System.currentTimeMillis();
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // When the main entry is found, mainFileSize takes the byte count still available;
                // at the next header the new count is subtracted, once, guarded by band. For
                // example 10,000 bytes available at the main entry and 3,800 at the next gives
                // 6,200. If the main entry is last, no subtraction happens and the value stays the
                // count from when it was found.
                if (mainFileSize - is.available() > 0 && band) {
                    mainFileSize -= is.available();
                    band = false;
                }
                if (ze.getName().equals("pub.key.abe")) {
                    pubKeyABE = getEntry(zis);
                    continue;
                }
                if (ze.getName().equals("sym.key.abe")) {
                    symKeyArray = getEntry(zis);
                    continue;
                }
                if (ze.getName().equals(fileName + ".ciph")) 
                {
                    mainFileSize = is.available();
                }
            }
            // ByteArrayInputStream.reset returns to the mark, which is the start of the buffer
            // unless the caller marked it elsewhere.
            is.reset(); // vuelve al inicio del paquete
            //Buscar entrada en el zip y colocar el puntero
            zis = new ZipInputStream(is);
            while ((ze = zis.getNextEntry()) != null)
            {

                System.out.println(ze.getName() + "\t" + fileName + "\t" + ze.getName().equals(fileName + ".ciph"));
                if (ze.getName().equals(fileName + ".ciph")) {
                    break;
                }
            }
            long t2 = System.currentTimeMillis();
            st.sendTimes("READ_PACKAGE", t2 - t1);

            //Decrypt symmetric key
            t1 = System.currentTimeMillis();
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            t2 = System.currentTimeMillis();
            st.sendTimes("CPABE_DECRYPT", t2 - t1);

            //Recover symmetric Key
            t1 = System.currentTimeMillis();
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);
            t2 = System.currentTimeMillis();
            st.sendTimes("RECOVER_SYM_KEY", t2 - t1);

            //Decrypt main file
            if (!outPath.endsWith("/") && !outPath.endsWith("\\")) {
                outPath = outPath + File.separator;
            }
            // times is filled by decrypt and reported as decrypt (0), read (1) and write (2).
            mx.talviren.tamps.utils.ByteArrayInOutputStream plain = SymmetricAlg.decrypt(symCipher, zis, mainFileSize, times);

            st.sendTimes("READ_BUFF_TIME", times[1]);
            st.sendTimes("DECRYPT_TIME", times[0]);
            st.sendTimes("WRITE_BUFF_TIME", times[2]);
            System.out.println(plain.size());
            return plain.getInputStream();

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return null;
    }

    /**
     * Reads the body of the current entry only: ZipInputStream.read returns -1 at the entry's end,
     * which ends the loop. An empty entry yields an empty array.
     */
    private static byte[] getEntry(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        int cant;
        while ((cant = zip.read(buf)) > 0) {
            out.write(buf, 0, cant);
        }
        return out.toByteArray();
    }

    public TClient() {
        // Security.addProvider does nothing when the provider is already installed, so several
        // instances are fine; static methods called without constructing a TClient do not run
        // this.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Client.jar's command line: a command, then "-option value" pairs in any order. Arguments
     * that are not such a pair are passed over.
     */
    public static void main(String... args) throws Exception {
        TClient c = new TClient();
        HashMap<String, String> o = new HashMap<>();
        // Index 0 is the command, so scanning starts at 1, and i + 1 < args.length guarantees
        // every flag has a value. A flag takes the next argument even if it starts with "-", a
        // repeated flag keeps its last value, and a final flag with no value is dropped. For
        // example "-crypt -file a.pdf -policy x" gives {-file=a.pdf, -policy=x}.
        for (int i = 1; i + 1 < args.length; i++) {
            if (args[i].startsWith("-")) {
                o.put(args[i], args[++i]);
            }
        }
        String cmd = args.length > 0 ? args[0] : "";
        // pass is null without -passwd; commands that list it in need stop with usage before using
        // it.
        char[] pass = o.containsKey("-passwd") ? o.get("-passwd").toCharArray() : null;
        switch (cmd) {
            case "-keygen":
                need(o, cmd, "-alias", "-passwd", "-path");
                // A keystore made without -dname gets this placeholder subject until it is
                // certified.
                c.doKeyGen(o.get("-alias"), pass, o.get("-path"), o.getOrDefault("-dname", "CN=Temporal until Certification"), System.out);
                break;
            case "-sign":
                need(o, cmd, "-keystore", "-validity", "-alias", "-passwd", "-request", "-dname", "-out");
                c.doSign(o.get("-keystore"), o.get("-alias"), pass, o.get("-request"), o.get("-dname"), o.get("-validity"), o.get("-out"), System.out);
                break;
            case "-importcert":
                need(o, cmd, "-alias", "-keyspath", "-passwd", "-cacert", "-usercert");
                c.doImportCert(o.get("-keyspath"), o.get("-alias"), pass, o.get("-cacert"), o.get("-usercert"), System.out);
                break;
            case "-pubcert":
                need(o, cmd, "-keyring", "-passwd", "-out");
                c.doExportPublicCert(o.get("-keyring"), o.get("-alias"), pass, o.get("-out"));
                break;
            case "-privabe":
                // The option is spelled "-atributes" as written here; "-cert" is optional and
                // decides whether the issued key is encrypted.
                need(o, cmd, "-keyring", "-atributes", "-out");
                c.doGenPrivAbe(o.get("-keyring"), o.get("-atributes"), o.get("-cert"), o.get("-out"), System.out);
                break;
            case "-getprivabe":
                need(o, cmd, "-keyring", "-passwd", "-abekey");
                // A null alias makes doGetPrivateABE derive it from the keyring file name.
                c.doGetPrivateABE(o.get("-keyring"), null, pass, o.get("-abekey"));
                break;
            case "-crypt":
                need(o, cmd, "-file", "-policy", "-keyring", "-passwd", "-out");
                // The command line packages with empty metadata and an empty annotation.
                c.doCrypt(o.get("-file"), o.get("-keyring"), pass, o.get("-policy"), new byte[0], new byte[0], o.get("-out"), System.out, new Stats());
                break;
            case "-decrypt":
                need(o, cmd, "-file", "-abekey", "-out");
                // <name>.tar.gz.zip holds <name>.tar.gz.ciph, which doDecrypt finds from "<name>.tar"
                String pkg = new File(o.get("-file")).getName();
                c.doDecrypt(o.get("-file"), o.get("-abekey"), o.get("-out"), pkg.replace(".gz.zip", ""), System.out, new Stats());
                break;
            case "-anotation":
                need(o, cmd, "-file", "-keyring", "-passwd", "-abekey", "-text");
                // The annotation text is stored as its UTF-8 bytes.
                c.doAddAnotation(o.get("-file"), o.get("-keyring"), pass, o.get("-abekey"), o.get("-text").getBytes("UTF-8"));
                break;
            case "-uploadabe":
                need(o, cmd, "-server", "-keyring", "-passwd", "-abekey", "-cert");
                c.doUploadABEKey(o.get("-server"), o.get("-keyring"), pass, o.get("-abekey"), o.get("-cert"), System.out);
                break;
            case "-downloadabe":
                need(o, cmd, "-server", "-keyring", "-passwd", "-cert", "-out");
                c.doDownloadABEKey(o.get("-server"), o.get("-keyring"), pass, o.get("-out"), o.get("-cert"), System.out);
                break;
            case "-userlist":
                need(o, cmd, "-server", "-keyring", "-passwd", "-dname");
                c.doGetUserList(o.get("-server"), o.get("-keyring"), pass, o.get("-dname"), System.out);
                break;
            case "-getpubcert":
                need(o, cmd, "-server", "-keyring", "-passwd", "-out");
                c.doGetPublicCert(o.get("-alias"), o.get("-server"), o.get("-keyring"), pass, o.get("-out"), System.out);
                break;
            case "-checkcert":
                need(o, cmd, "-server", "-keyring", "-passwd", "-cert");
                c.doCheckCert(o.get("-cert"), o.get("-server"), o.get("-keyring"), pass, System.out);
                break;
            case "-signserver":
                need(o, cmd, "-server", "-alias", "-request", "-keyring", "-passwd", "-dname", "-validity", "-out");
                c.doSignServer(o.get("-server"), o.get("-alias"), o.get("-request"), o.get("-keyring"), pass, o.get("-dname"), o.get("-validity"), o.get("-out"), System.out);
                break;
            case "-checkfile":
                // The presence of -server alone selects the server check; otherwise only -file is
                // needed for the offline check.
                if (o.containsKey("-server")) {
                    need(o, cmd, "-file", "-server", "-keyring", "-passwd");
                    doCheckFile(o.get("-file"), o.get("-server"), o.get("-keyring"), pass, o.get("-mode"), System.out);
                } else {
                    need(o, cmd, "-file");
                    doCheckFile(o.get("-file"), System.out);
                }
                break;
            default:
                // An unknown or missing command prints the full command list and exits.
                usage("-keygen|-sign|-importcert|-pubcert|-privabe|-getprivabe|-crypt|-decrypt|-anotation|-uploadabe|-downloadabe|-userlist|-getpubcert|-checkcert|-signserver|-checkfile -option value ...");
        }
    }

    /**
     * Gives the command's usage line when one of the options it needs is missing.
     */
    private static void need(HashMap<String, String> o, String cmd, String... names) {
        for (String n : names) {
            if (!o.containsKey(n)) {
                // Names are checked in the order given and the first missing one ends the process
                // through usage, for example "-pubcert -keyring <value> -passwd <value> -out
                // <value>".
                usage(cmd + " " + String.join(" <value> ", names) + " <value>");
            }
        }
    }

    /**
     * Prints to standard error and exits with status 2, so no caller continues after it.
     */
    private static void usage(String line) {
        System.err.println("usage: java -jar Client.jar " + line);
        System.exit(2);
    }
}
