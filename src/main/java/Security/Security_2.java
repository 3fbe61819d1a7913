/*
 * Builds and reads tar + gzip archives in two ways. pack and unpack run the external tar command
 * on paths under a Dispersal folder relative to the working directory, echo its listing and return
 * null on failure. getOutpuStreamFromFile and getInputStreamFromStream work in memory: the first
 * wraps one file in tar and gzip inside a ByteArrayInOutputStream, the second gunzips an archive
 * held in bytes and returns its first entry's content.
 */
package Security;

import zendavio.ByteArrayInOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * 
 * Packs files into tar + gzip archives and unpacks them, either through the
 * tar command or in memory.
 */
public class Security_2 {

    public String pack(File file) {
        String fileName = file.getName();
        // Spaces are dropped from the copy's name, so "my report.pdf" becomes
        // Dispersal/myreport.pdf; without a Dispersal folder the copy throws and null is returned.
        File dest = new File("Dispersal"+File.separator+fileName.replace(" ",""));
        fileName = dest.getName();
        int dot = fileName.lastIndexOf(".");
        fileName = "Dispersal"+File.separator+(dot >= 0 ? fileName.substring(0, dot) : fileName)+".tar.gz";
        String process = "tar -cvzf "+fileName+" "+dest.getPath() ;
        System.out.println(process);
        boolean done = false;
        try {
        	// A copy left in Dispersal by an earlier run is replaced.
        	Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Each path is its own argument, so spaces need no quoting; tar stores the entry under
            // Dispersal/<name>.
            Process p = Runtime.getRuntime().exec(new String[] {"tar", "-cvzf", fileName, dest.getPath()});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            done = p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // The temporary copy is removed whether or not tar succeeded; null is returned when it failed.
        dest.delete();
        return done ? new File(fileName).getAbsolutePath() : null;
    }

    public ByteArrayInOutputStream getOutpuStreamFromFile(File file) throws IOException {
        TarArchiveOutputStream out = null;
        // The buffer starts at 1.2 times the file length, e.g. 1200 bytes for a 1000-byte file;
        // the cast truncates.
        ByteArrayInOutputStream os = new ByteArrayInOutputStream((int) (file.length() * 1.2));
        
        try {
            out = new TarArchiveOutputStream(new GZIPOutputStream(
                    new BufferedOutputStream(os)));
            // Lets entry names longer than the classic 100-character tar header field be stored in
            // POSIX extended headers.
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            addFileToCompression(out, file);
        } finally {
            // Closing writes the tar end blocks and gzip trailer into os, so os is a complete
            // archive only after this; it runs even if adding the file throws.
            if (out != null) {
                out.close();
            }
        }
        return os;
    }

    /**
     * @param in
     *            inStream from a tar.gz byte array.
     * @return ByteArrayInputStream of the decompressed Folder containing the
     *         files.
     */
    public ByteArrayInputStream getInputStreamFromStream(
            ByteArrayInputStream in) {
        try {
            System.out.println("Valor IN: "+in.available());
            TarArchiveInputStream tin = new TarArchiveInputStream(
                    new GZIPInputStream(in));

            TarArchiveEntry ain = tin.getNextTarEntry();
            System.out.println("Valor AIN: "+ain);
            int fileSize;
            // The header size sets the initial capacity; when it is zero, 1.2 times the bytes
            // still unread is used, e.g. 600 for 500.
            if(ain.getRealSize()>0){
               fileSize = (int) ain.getRealSize();
            }else{
               fileSize = (int)(in.available()*1.2); 
            }
            ByteArrayInOutputStream out = new ByteArrayInOutputStream(fileSize);
            // The tar stream ends at the end of the current entry, so only the first entry's
            // content is copied.
            IOUtils.copy(tin, out);

            return out.getInputStream();
        } catch (IOException ex) {
            Logger.getLogger(Security_2.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
        return null;
    }

    
    /**
     * Writes the bytes to vale.tar.gz in the working directory, replacing any earlier file; errors
     * are printed, not thrown.
     */
    public void toFile(byte[] bytes){
        try (OutputStream out = new FileOutputStream("vale.tar.gz")) {
                out.write(bytes);
                out.flush();
            } catch(IOException e){
                e.printStackTrace();
            }
        
    }
    
    /**
     * The entry takes its name and size from file, and the copied bytes must fill that size before
     * the entry is closed.
     */
    private static void addFileToCompression(TarArchiveOutputStream taos,
            File file) throws IOException {
        // Create an entry for the file
        taos.putArchiveEntry(new TarArchiveEntry(file));
        try (BufferedInputStream bis = new BufferedInputStream(
                new FileInputStream(file))) {
            IOUtils.copy(bis, taos);
        }

        taos.closeArchiveEntry();
    }

    public static InputStream fromOutputStreamToInputStream(
            ByteArrayOutputStream baos) {
        return new ByteArrayInputStream(baos.toByteArray());
    }

	/**
	 * Runs tar -xvf on Dispersal/<obj's name> rather than on obj's own path, extracting relative
	 * to the working directory.
	 */
	public File unpack(File obj, String name) {
		File dest = new File("Dispersal"+File.separator+obj.getName());
		String process = "tar -xvf "+"Dispersal"+File.separator+obj.getName();
		String outName="";
		boolean done = false;
		System.out.println(process);
		 try {
            Process p = Runtime.getRuntime().exec(new String[] {"tar", "-xvf", "Dispersal"+File.separator+obj.getName()});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
            	// With -v tar prints each extracted member, so outName ends as the last one
            	// listed, e.g. Dispersal/myreport.pdf for an archive from pack.
            	outName=line;
                System.out.println(line);
            }
            done = p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
		// The input file is deleted only after tar succeeded; otherwise it stays and null is returned.
		if (!done) {
			return null;
		}
		obj.delete();
		return new File(outName);
	}
}
