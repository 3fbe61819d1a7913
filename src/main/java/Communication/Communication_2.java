package Communication;

import CalmeBex.IDA;
import CalmeBex.SIDA;

import com.beltadex.Chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import mx.talviren.tamps.raid5.RAID5ST;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the metadata server and the storage nodes: a stored file's record and the URLs of its
 * chunks, uploading and downloading chunks, and rebuilding a file from its chunks.
 */
public class Communication_2 {

	/**
	 * Sent as the tokenuser parameter of file.php, and handed to IDA.getChunks by retrieve.
	 */
	private final String tokenuser;

	/**
	 * The metadata server's routes ask only for the user token; the api key is not sent.
	 */
	public Communication_2(String tokenuser, String apikey) {
		this.tokenuser = tokenuser;
	}

	public String getToken() {
		return tokenuser;
	}

	/**
	 * The file's record at the metadata server (namefile, chunks, disperse, storedsize, encrypted,
	 * abekey, chunks_info); an empty object, with the server's answer printed, when it has none.
	 */
	public JSONObject getFileInformation(String metadata, String keyfile) {
		Object message = ask("http://" + metadata + "/file.php?tokenuser=" + tokenuser + "&keyfile=" + keyfile);
		// Any other message, including the null that ask gives on failure, becomes the empty
		// object, so a later getJSONArray on it throws JSONException.
		return message instanceof JSONObject ? (JSONObject) message : new JSONObject();
	}

	public JSONObject getFileInformation2(String metadata, String keyfile) {
		return getFileInformation(metadata, keyfile);
	}

	/**
	 * The URLs, in the record's order, of the file's chunks that the storage nodes hold.
	 */
	public static String[] userSync(String metadata, String keyfile, String keyresource, Modes mode, String token,
			Stats stats) {
		// The timing covers only the sync.php round trip.
		long t1 = System.currentTimeMillis();
		Object message = ask("http://" + metadata + "/sync.php?tokenuser=" + token + "&keyfile=" + keyfile
				+ "&keyresource=" + keyresource + "&mode=" + mode);
		stats.sendTimes("user_sync", System.currentTimeMillis() - t1);
		// A failed call gives an empty array, so no URLs are returned.
		JSONArray urls = message instanceof JSONArray ? (JSONArray) message : new JSONArray();
		// toArray into a String array throws ArrayStoreException if any element of the message is
		// not a string.
		return urls.toList().toArray(new String[0]);
	}

	/**
	 * Downloads the file's chunks, rebuilds the stored object by the dispersal mode and hands it
	 * to IDA.decrypIDASegment, which decrypts it when the record says so and untars it into
	 * path/oName. A RAID5 object is rebuilt with one chunk missing.
	 */
	public void retrieve(String metadata, String[] servers, String keyfile, String oName, Modes mode,
			String fkeyring, String alias, String pass, Stats stats, String path, String keyresource) throws Exception {
		// The result of mkdir is ignored, so a folder that already exists is fine.
		new File(IDA.FOLDER).mkdir();
		JSONObject record = getFileInformation(metadata, keyfile);
		byte[] object;
		if (mode == Modes.SIDA) {
			// The SIDA output file is read into memory and then deleted.
			object = readAndDelete(new SIDA().retrieve(servers, oName).toPath());
		} else {
			JSONArray info = record.getJSONArray("chunks_info");
			HashMap<String, Chunk> chunks = IDA.getChunks(keyfile, tokenuser, metadata, servers);
			// Slot i matches entry i of chunks_info; slots whose chunk name is not in chunks stay
			// null.
			InputStream[] list = new InputStream[info.length()];
			Semaphore sem = new Semaphore(0);
			int started = 0;
			for (int i = 0; i < list.length; i++) {
				Chunk c = chunks.get(info.getJSONObject(i).getString("name"));
				if (c != null) {
					new DownloadWorker(c.getServer(), c.getSize(), list, sem, i).start();
					started++;
				}
			}
			// Blocks until started permits have been released. With no chunk found, started is 0,
			// this returns at once and every slot is null.
			sem.acquire(started);
			if (mode == Modes.RAID5) {
				// Null slots are the chunks that were not downloaded.
				object = new RAID5ST(list.length).rebuild(record.getLong("storedsize"), Arrays.asList(list));
			} else if (mode == Modes.IDA) {
				// the segments go to <segments>0, <segments>1 ... for the merger to join
				String segments = IDA.FOLDER + File.separator + keyfile;
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null) {
						// Each segment file is named by its slot index, so the gaps left by null
						// slots keep their place.
						Files.copy(list[i], Path.of(segments + i), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				boolean merged = IDA.mergeSegments(segments, segments + ".out");
				// The segment files are deleted whether or not the merge worked, before the
				// failure is thrown.
				for (int i = 0; i < list.length; i++) {
					Files.deleteIfExists(Path.of(segments + i));
				}
				if (!merged) {
					throw new IOException("merging the segments of " + keyfile + " failed");
				}
				object = readAndDelete(Path.of(segments + ".out"));
			} else {
				// RAID0 and SINGLE: the chunks in order
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Every chunk is needed here: a null slot throws NullPointerException.
				for (InputStream in : list) {
					in.transferTo(out);
				}
				object = out.toByteArray();
			}
		}
		// encrypted defaults to false when the record lacks it.
		IDA.decrypIDASegment(record.optBoolean("encrypted"), path + File.separator + oName, oName,
				new ByteArrayInputStream(object), IDA.FOLDER + File.separator, record.optString("abekey"), fkeyring,
				alias, pass, stats);
	}

	/**
	 * Sends size bytes of in to a storage node's URL and closes in.
	 */
	public static void uploadStream(InputStream in, String url, String tokenuser, long size)
			throws IOException, InterruptedException {
		// in is closed on every path, including a failed send or a refused status.
		try (in) {
			// size is declared as the length of the request body.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("tokenuser", tokenuser)
					.POST(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() -> in), size))
					.build();
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			// Only 201 counts as stored; any other status throws with the node's answer.
			if (response.statusCode() != 201) {
				throw new IOException(url + ": " + response.body());
			}
		}
	}

	public static void uploadFile(File file, String url, String token) throws IOException, InterruptedException {
		// The FileInputStream is closed by uploadStream.
		uploadStream(new FileInputStream(file), url, token, file.length());
	}

	public static void downloadFile(String url, String file) throws IOException {
		DownloadWorker.downloadFile(url, file);
	}

	/**
	 * GETs a metadata server route: its message when the answer's status is 200, else null.
	 */
	private static Object ask(String url) {
		// A failed connection or an HTTP error status throws IOException here, and the method then
		// returns null.
		try (InputStream in = new URL(url).openStream()) {
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			// This is the status field of the JSON answer, not the HTTP code. A missing field
			// throws JSONException, which also ends in null.
			if (answer.getInt("status") == 200) {
				return answer.get("message");
			}
			System.err.println(url + ": " + answer.get("message"));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] readAndDelete(Path file) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		// The file is deleted only after it has been read; a read failure leaves it in place.
		Files.delete(file);
		return bytes;
	}
}
