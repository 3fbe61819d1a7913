/*
 * Looks up which servers hold the chunks of a stored file, turns a downloaded segment stream into
 * a file on disk, and merges segments with an external command. getChunks asks a metadata server
 * for the file's chunk list and matches each chunk id against the given server addresses.
 * decrypIDASegment optionally fetches and decrypts a private key, decrypts the stream with it,
 * unpacks the result through Security_2 and writes the bytes to disk. Each step's duration is
 * stored in the shared Stats object under a fixed key, and Stats.commit sends these values later.
 */
package CalmeBex;

import Communication.Communication_2;
import Communication.Stats;

import Security.Security_2;

import com.beltadex.Chunk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import mx.talviren.tamps.integracion.gui.Cifrador;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information dispersal helpers: chunk lookup, segment decryption and segment
 * merging.
 * */

public class IDA {

	/**
	 * Folder name used as the output directory for decryption here, and as the local folder for
	 * SIDA output and for Tokens user files.
	 */
	public static final String FOLDER = "Dispersal";

	/**
	 * Maps each chunk name to a Chunk holding its id, name, matching server and size. The map is
	 * empty when the request or JSON parsing fails or the status is not 200, because errors are
	 * only printed. A chunk whose id appears in no server string is left out.
	 */
	public static HashMap<String, Chunk> getChunks(String keyfile, String keyuser, String SERVER_IP,
			String[] servers) {
		HashMap<String, Chunk> chunks = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		String response = null;
		try {
			// The token and key are placed into the query string exactly as given.
			HttpURLConnection httpcon = (HttpURLConnection) ((new URL(
					"http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&" + "keyfile=" + keyfile))
							.openConnection());

			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();
			System.out
					.println(" http://" + SERVER_IP + "/file.php?" + "tokenuser=" + keyuser + "&" + "keyfile=" + keyfile);
			BufferedReader br = new BufferedReader(new InputStreamReader((httpcon.getInputStream()), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			System.out.println(sb);
			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				JSONObject message = (JSONObject) jsObj.get("message");

				JSONArray jArray = (JSONArray) message.get("chunks_info");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					String hash = jObj.get("id").toString();
					for (String s : servers) {
						// This is a substring match, and the break keeps only the first server
						// that contains the id. For example, with id "ab12" and servers
						// ["n1/ab12", "n2/ab12"], "n1/ab12" is used.
						if (s.contains(hash)) {
							chunks.put(jObj.get("name").toString(),
									new Chunk(hash, jObj.get("name").toString(), s, jObj.getLong("size")));
							break;
						}
					}

				}

				response = "OK";
			} else if (status == 403) {
				response = "Permission denied. You are not allowed to publish";
			}
			br.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return chunks;
	}

	/**
	 * When isCiphered is true, the ciphered private key is downloaded from server into inDir and
	 * decrypted with the keyring entry alias/pass. The plain key then decrypts the stream and is
	 * deleted. In every case the stream goes through Security_2 and its bytes are written to
	 * fname. If isCiphered is false, "retrieve_total_time" is reported as 0.
	 */
	public static void decrypIDASegment(boolean isCiphered, String fname, String oName,
			ByteArrayInputStream inCryptFile, String inDir, String server, String fkeyring, String alias, String pass,
			Stats st) throws Exception {
		// inDir is joined without a separator, so it must already end with one.
		String fabekey = inDir + "katya.abe.priv.ciph";
		long waste_time = 0;
		long t1 = 0;
		long time = 0;

		if (isCiphered) {
			t1 = System.currentTimeMillis();
			Communication_2.downloadFile(server, fabekey);
			long t2 = System.currentTimeMillis();
			st.sendTimes("GET_PRIV_ABE", t2 - t1);

			// Descarga la llave privada cifrada para posteriormente descifrarla

			t1 = System.currentTimeMillis();
			Cifrador cifrador = new Cifrador();
			System.out.println("aaaa " + "   " + fkeyring + " " + alias + "  " + fabekey);
			cifrador.getPrivateABE(fkeyring, alias, pass, fabekey);
			// la clave descifrada queda sin la extension .ciph

			String dfabekey = fabekey.replace(".ciph", "");
			t2 = System.currentTimeMillis();
			st.sendTimes("DECRYPT_PRIV_ABE", t2 - t1);

			long tDesc = System.currentTimeMillis();

			Cifrador cifra = new Cifrador();

			inCryptFile = cifra.decryptFile2(inCryptFile, dfabekey, IDA.FOLDER + File.separator, oName, st);

			System.out.println("TAMAÑO SALIDA CRYP: " + inCryptFile.available());
			time = System.currentTimeMillis() - tDesc;
			st.sendTimes("DECRYPT_TOTAL_TIME", time);

			// The decrypted key file is removed once the stream has been decrypted, so it is only
			// on disk during decryption.
			new File(dfabekey).delete();

			t1 = System.currentTimeMillis();

			System.gc();
			// Time spent in System.gc is kept apart from the step timings and reported under
			// WASTE_TIME.
			waste_time = System.currentTimeMillis() - t1;
		}

		t1 = System.currentTimeMillis();
		Security_2 sec = new Security_2();
		inCryptFile = sec.getInputStreamFromStream(inCryptFile);

		long t2_time = System.currentTimeMillis();
		st.sendTimes("UnTAR", t2_time - t1);

		t1 = System.currentTimeMillis();

		System.gc();
		waste_time += System.currentTimeMillis() - t1;

		t1 = System.currentTimeMillis();

		// For a ByteArrayInputStream, available() returns all remaining bytes and one read fills
		// the array. This relies on Security_2 returning that type of stream.
		byte[] array = new byte[inCryptFile.available()];
		inCryptFile.read(array);
		System.out.println("OUTPUT " + fname);
		File f = new File(fname);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(f));
		output.write(array);
		output.close();

		t2_time = System.currentTimeMillis();
		st.sendTimes("WRITE_FILE", t2_time - t1);
		st.sendTimes("retrieve_total_time", time);
		st.sendTimes("WASTE_TIME", waste_time);

	}

	/**
	 * Returns true only when the command exits with 0, and false if it cannot start or the wait is
	 * interrupted. Because the command is split on spaces, a filename or output path containing a
	 * space becomes several arguments.
	 */
	public static boolean mergeSegments(String filename, String output) {
		try {
			String extCommand = "docker exec merger ./ALInputFS " + filename + " 1 " + output;
			System.out.println(extCommand);
			Process p = Runtime.getRuntime().exec(extCommand.split(" "));

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// Read the output from the command
			String s = null;
			// Standard output is read until end before standard error is read.
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}

			// Read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			p.waitFor();
			System.out.println(p.exitValue());

			return p.exitValue() == 0;
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();

		}
		return false;
	}
}
