package mx.talviren.tamps.client;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timed packaging for the test harness. Each call appends the same CSV lines, in the same order,
 * so that Excecutor can lay the runs side by side.
 */
public class TClientComments {

    public static void doCrypt3(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, ArrayList<String> times) {
        long t1 = System.currentTimeMillis();
        // The PACKAGE time covers only doCrypt2.
        ByteArrayOutputStream baos = TClient.doCrypt2(inputFilePath, keyRingPath, passwd, policy, metadata, anotations, outPath, out);
        long t2 = System.currentTimeMillis();
        // Lines take the form "CRYPT,PACKAGE,<ms>".
        times.add("CRYPT,PACKAGE," + (t2 - t1));

        // The package is written next to the input as "<input path>.zip".
        t1 = System.currentTimeMillis();
        // A null package skips the write, but the WRITE line is still added, so every run adds the
        // same two lines.
        if (baos != null) {
            try (FileOutputStream fos = new FileOutputStream(inputFilePath + ".zip")) {
                baos.writeTo(fos);
            } catch (IOException ex) {
                // A write error is only logged; its time is still recorded.
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        t2 = System.currentTimeMillis();
        times.add("CRYPT,WRITE," + (t2 - t1));
    }
}
