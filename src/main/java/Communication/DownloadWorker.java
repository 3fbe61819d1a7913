/*
 * A thread that downloads one chunk into memory and stores it in its slot of a shared array. It
 * releases the semaphore on success and on IOException, so the caller can wait for all workers by
 * acquiring permits. downloadFile copies a URL straight to a file and replaces any existing file.
 */
package Communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Semaphore;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

public class DownloadWorker extends Thread {

	private String surl;
	InputStream[] list;
	private final Semaphore sem;
	private long size;
	private int pos;

	public DownloadWorker(String url, long size, InputStream[] list, Semaphore sem, int i) {
		this.surl = url;
		this.list = list;
		this.sem = sem;
		this.size = size;
		this.pos = i;
	}

	/**
	 * Descarga un chunk segun su puntero surl
	 */

	@Override
	public void run() {
		// The scheme is added when missing.
		if (!surl.contains("http://")) {
			surl = "http://" + surl;
		}

		try {
			System.out.println(surl.replace("\\", ""));
			URL url = new URL(surl.replace("\\", ""));
			InputStream in = url.openStream();
			// size is only the starting buffer capacity, and it is cast to int.
			ByteArrayInOutputStream bao = new ByteArrayInOutputStream((int) size);
			byte[] buff = new byte[16384];
			int cant = -1;
			while ((cant = in.read(buff)) != -1) {
				bao.write(buff, 0, cant);

			}
			in.close();

			// After a failure this slot keeps its previous value.
			list[pos] = bao.getInputStream();

			sem.release();
			System.out.println("Salio Descarga " + pos);
		} catch (IOException e) {
			e.printStackTrace();
			sem.release();
		}

	}

	/**
	 * Blocks until the whole body has been copied.
	 */
	public static void downloadFile(String surl, String file) throws IOException {
		try (InputStream in = new URL(surl).openStream()) {
			Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
		}
	}

}
