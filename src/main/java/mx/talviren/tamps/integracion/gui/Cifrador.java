/*
 * Wraps one static TClient shared by every instance, converting arguments to the forms its methods
 * take: passwords become char arrays, validity becomes text, and System.out is passed as the
 * output stream. Both key generation overloads first create the key directory if it is absent.
 * Encryption and decryption each come in a stream form and a path form. The path forms return an
 * output path built from the input name and dout, not a path reported by the client.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Stats;

import zendavio.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import mx.talviren.tamps.client.TClient;
import mx.talviren.tamps.crypto.Utils;

public class Cifrador {

	/**
	 * Static, so every Cifrador instance issues its calls through this same client.
	 */
	private final static TClient c = new TClient();

	public String policies;

	public static void main(String... args) throws Exception {

	}

	public void sign(String fppca, Integer validez, String alias, String pass, String fcsr, String dname, String dout) throws Exception {
		c.doSign(fppca, alias, pass.toCharArray(), fcsr, dname, validez.toString(), dout, System.out);
	}

	public void importCert(String alias, String keypath, String pass, String cacert, String usercert) throws Exception {
		c.doImportCert(keypath, alias, pass.toCharArray(), cacert, usercert, System.out);
	}

	public void exportPublicCert(String fkeyring, String alias, String pass, String dzpublic) throws IOException, Exception {
		c.doExportPublicCert(fkeyring, alias, pass.toCharArray(), dzpublic);
	}

	public void keyGen(String us, String pa, String kdir, String dname) throws Exception {
		createIfNotExist(kdir);
		c.doKeyGen(us, pa.toCharArray(), kdir, dname, System.out);
	}

	public void keyGen(String us, String pa, String kdir) throws Exception {
		createIfNotExist(kdir);
		// The DN here is fixed, so callers of this overload cannot choose the subject name.
		c.doKeyGen(us, pa.toCharArray(), kdir, "CN=Temporal until Certification", System.out);
	}

	public String decryptFile(InputStream file, String fabekey, String dout, String oName, Stats st) throws IOException {
		// Everything after the last dot of oName is replaced, e.g. "report.bin" becomes
		// "report.tar.gz.zip". A name with no dot makes lastIndexOf return -1, so substring throws
		// StringIndexOutOfBoundsException.
		String gzipName = oName.substring(0, oName.lastIndexOf(".")) + ".tar.gz.zip";
		byte[] gzip = c.doDecrypt2(file, oName, fabekey, dout, System.out, st);
		// replace removes every ".zip", so the example ends as dout/report.tar.gz; this path is
		// returned even when gzip is null and nothing is written.
		String path = new File(dout).getAbsolutePath() + File.separator + gzipName.replace(".zip", "");
		if (gzip != null) {
			Utils.writeArryToFile(path, gzip);
		}
		return path;
	}

	public ByteArrayInOutputStream encryptFile(InputStream file, String fileName, long size, String policies, String fkeyring, String pass, Stats st) throws UnsupportedEncodingException {
		return c.doCrypt2(file, fileName, size, fkeyring, pass.toCharArray(), policies, "".getBytes("UTF-8"), "".getBytes("UTF-8"), null, System.out, st);
	}

	public ByteArrayInputStream decryptFile2(ByteArrayInputStream inFile, String fabekey, String dout, String oName, Stats st) {
		return c.doDecrypt2(inFile, oName, fabekey, dout, System.out, st);
	}

	public String decryptFile(String file, String fabekey, String dout, String oName, Stats st) {
		String gzipName = oName.substring(0, oName.lastIndexOf(".")) + ".tar.gz.zip";
		c.doDecrypt(file, fabekey, dout, oName, System.out, st);
		return new File(dout).getAbsolutePath() + File.separator + gzipName.replace(".zip", "");
	}

	public String encryptFile(String file, String policies, String fkeyring, String pass, String dout, Stats st) throws UnsupportedEncodingException {
		c.doCrypt(file, fkeyring, pass.toCharArray(), policies, "".getBytes("UTF-8"), "".getBytes("UTF-8"), dout, System.out, st);
		// For file "/tmp/a.txt" this yields the absolute dout, a separator and "a.txt.zip".
		return new File(dout).getAbsolutePath() + File.separator + new File(file).getName() + ".zip";
	}

	public String genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout) throws Exception {
		c.doGenPrivAbe(fkeyring, attributes, fzcer, dout, System.out);
		// For fkeyring "keys/user.keyring" and dout "out/", the result is the absolute form of
		// "out/user.abe.priv.ciph".
		String keyName = new File(fkeyring).getName();
		// The file doGenPrivAbe writes: dout, then the key name without its extension and the
		// suffix ".abe.priv.ciph", appended directly as it writes them.
		return new File(dout + keyName.substring(0, keyName.lastIndexOf(".")) + ".abe.priv.ciph").getAbsolutePath();
	}

	public void getPrivateABE(String fkeyring, String alias, String pass, String fabekey) throws IOException, Exception {
		c.doGetPrivateABE(fkeyring, alias, pass.toCharArray(), fabekey);
	}

	private void createIfNotExist(String dir) {
		File nDir = new File(dir);
		if (!nDir.exists()) {
			nDir.mkdirs();
		}
	}
}
