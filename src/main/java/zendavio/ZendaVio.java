/*
 * Runs an external command as a child process and exchanges length-framed data with it through
 * StandarIO. main sends a text file to a fixed command line. Each disp method writes the size line
 * and bytes to the child's standard input. The file-based disp echoes the child's standard output,
 * while the buffer-based one echoes its standard error. rec goes the other way: it reads a framed
 * payload from the child's standard output and saves it to a file. Each method logs I/O or
 * interrupt errors instead of throwing them.
 */
package zendavio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZendaVio {

    public static void main(String[] args) {
        // The command is split on single spaces into arguments, so no argument can contain a
        // space.
        String extComand = "multipipeline/binarios/displus -i stream: -o ok1 -o ok2 -o ok3 -o ok4 -o ok5";
        ZendaVio app = new ZendaVio();
        app.disp("Animal.txt", extComand.split(" "));
    }

    public static void rec(String file, String[] extComand) {
        Process p;
        try {
            ByteArrayInputStream bais;
            // Standard error goes straight to this one's, so the child cannot block on a full pipe.
            p = new ProcessBuilder(extComand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (InputStream input = p.getInputStream()) {
                // readFile consumes the child's output through the end of the payload, and the
                // stream is then closed.
                bais = StandarIO.readFile(input);
            }
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            byte[] buff = new byte[8 * 1024];
            int cont;
            // Writes the whole in-memory payload to the target file.
            while ((cont = bais.read(buff)) > 0) {
                out.write(buff, 0, cont);
            }
            out.close();
            // Waits for the child only after its output has been read and the file written.
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(ZendaVio.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void disp(ByteArrayInOutputStream ciph, String[] extComand) {
        try {
            Process p = Runtime.getRuntime().exec(extComand);
            OutputStream stdin = p.getOutputStream();
            // The whole buffer goes to the child before its standard error is read.
            StandarIO.writeFile(ciph, stdin);
            
            ciph.close();
            // Closing stdin tells the child that no more input follows.
            stdin.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(ZendaVio.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    public static void disp(String fileName, String[] extComand) {
        File f = new File(fileName);
        // The length is used only as the initial capacity, because the buffer grows if the file is
        // longer.
        int fileSize = (int) f.length();
        ByteArrayInOutputStream out = new ByteArrayInOutputStream(fileSize);
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buffer = new byte[8 * 1024]; //Tamaño del envio 8 Kb
            int cant;
            while ((cant = fis.read(buffer)) > 0) {
                out.write(buffer, 0, cant);
            }
        } catch (IOException ex) {
            Logger.getLogger(ZendaVio.class.getName()).log(Level.SEVERE, null, ex);
            // If reading the file fails, the method returns before any process starts.
            return;
        }
        try {
            Process p;
            // Standard error goes straight to this one's, so the child cannot block on a full pipe.
            p = new ProcessBuilder(extComand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // try-with-resources closes the child's stdin right after the frame, so the child sees
            // end of input before its output is read.
            try (OutputStream output = p.getOutputStream()) {
                StandarIO.writeFile(out, output);
            }
            //***********************Lectura de los flujos de salida********************//
            String line = null;
            // Echoes the child's standard output line by line until it closes.
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            // Waits for exit only after the output stream has ended.
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(ZendaVio.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
