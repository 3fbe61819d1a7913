package Communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/* Worker de subida de archivos */
public class UploadWorker extends Thread {

	private final String tokenuser;
	private InputStream chunk;
	private String url;
	public String response;
	private long size;
	private Semaphore sem;

	
	/**
	 * Opens the file now, so a missing file fails at construction. This worker has no semaphore to
	 * release.
	 */
	public UploadWorker(String url, String tokenuser, File chunk) throws FileNotFoundException {
		this.url = url;
		this.chunk = new FileInputStream(chunk);
		size=chunk.length();
		this.tokenuser = tokenuser;
		this.sem=null;

	}

	public UploadWorker(String url, String tokenuser, InputStream chunk, long size, Semaphore sem) {
		
		this.url=url;
		this.chunk=chunk;
		this.tokenuser=tokenuser;
		this.size=size;
		this.sem=sem;
	}

	/**
	 * Sube el bloque de bytes a un nodo y libera el semaforo si existe. response queda en "201"
	 * solo si el nodo guardo el bloque.
	 */
	@Override
	public void run(){
				    		
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    		
	        	try {
					Communication_2.uploadStream(chunk, url, tokenuser, size);
					// Stays null when the upload throws, so callers must check for "201".
					response = "201";
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
	        	
	        	// Released on failure as well, so a thread waiting for permits is not blocked by a
	        	// failed upload.
	        	if(sem!=null)
	    			sem.release();
	}

}
