/*
 * Loads files/file.pdf fully into memory and pipes it, framed by StandarIO, to the standard input
 * of an external ./writer process. That process is given the target name files/file.pdf.zip and
 * the mode w+.
 */
package mx.talviren.tamps.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

public class RUNBuffering {
    public static void main(String[] args) throws Exception {

        String fileName = "files/file.pdf";
        
        File f = new File(fileName);
        // The int cast limits this to files under 2 GiB; the length only presizes the buffer.
        int fileSize = (int) f.length();
        
        // Later passed as a ByteArrayOutputStream to StandarIO.writeFile, so its size() supplies
        // the frame header.
        ByteArrayInOutputStream out = new ByteArrayInOutputStream(fileSize);
        
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int cant;
            
            while ((cant=fis.read(buffer)) > 0) {
                out.write(buffer, 0, cant);
            }
            
        } catch (IOException ex) {
            Logger.getLogger(RUNBuffering.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        
        
        
        

        
        
            
        try {
            String name = fileName+".zip";
                
            Process p = Runtime.getRuntime().exec(new String[]{"./writer",name,"w+"});

            // Closing stdin before waitFor lets the child process see the end of its input.
            try (OutputStream stdin = p.getOutputStream()) {
                StandarIO.writeFile(out, stdin);
            }
            p.waitFor();
                
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(RUNBuffering.class.getName()).log(Level.SEVERE, null, ex);
        } 

    }  
}
