/*
 * Benchmarks TClientComments.doCrypt3 on generated files. For each size it writes a test file into
 * TIMES_TEST five times, times each doCrypt3 call, and deletes the file and any .zip beside it. It
 * then records the timings in TIMES_TEST/log_zip.csv. The list salida is passed to doCrypt3 and
 * also receives the totals for one size.
 */
package mx.talviren.tamps.client;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.security.Security;
import java.util.ArrayList;

import mx.talviren.tamps.crypto.CrypAlg;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Excecutor {
  
    public static void main(String[] args) throws Exception {

        // Registered first so the later algorithm lookups can find the BouncyCastle provider.
        Security.addProvider(new BouncyCastleProvider());
        // Sizes are decimal megabytes: j=3 gives 2^3=8 and 8*1000000=8000000 bytes; j=4 gives
        // 16000000.
        int mult = 1000000;
        String keyRingPath = "run/keys/bob/bob.keyring";
        char[] passwd = {'c','h','a','n','g','e','i','t'};
        String metadata = "Esto es un metadato";
        String annotations = "Esto es una anotacion";

        System.out.println(CrypAlg.Symmetric.AES_128.getAlgorithm());
        ArrayList<String> salida = new ArrayList<>(500);
        
        for (int j = 3; j < 5; j++) {
            int megas = (int) Math.pow(2, j);       
            int fileSize = megas*mult;
        
            System.out.println(Math.pow(2, j));
            salida.clear();
            for (int i = 0; i < 5; i++) {
            
                //Para encriptar
                File dataFile = new File("TIMES_TEST", "datos_"+megas+".dat");
            
                // The TIMES_TEST directory must already exist, because FileOutputStream does not
                // create it.
                try(FileOutputStream fos = new FileOutputStream(dataFile);
                    BufferedOutputStream bfos = new BufferedOutputStream(fos, 2048)) { //Un archivo de "fileSize" bytes
                    for (int k = 0; k < fileSize; k++) {
                        // Writes the repeating byte pattern 0..254; k%255 never reaches 255.
                        bfos.write(k%255);
                    }
                    bfos.flush();
                }
                
                long t1 = System.currentTimeMillis();
                TClientComments.doCrypt3(dataFile.getAbsolutePath(),keyRingPath,passwd,"uid:2",metadata.getBytes(),annotations.getBytes(),"TIMES_TEST",null, salida);
                // System.gc runs before t2 is taken, so its time is part of each TOTAL.
                System.gc();
                long t2 = System.currentTimeMillis();
                salida.add("CRYPT,TOTAL,"+(t2-t1));
                System.out.println("TOTAL-"+i+", "+(t2-t1));
                new File(dataFile.getAbsolutePath()+".zip").delete();
                dataFile.delete();
            }    
            salida.add(",FILE SIZE,"+megas+"Mb");
            File FileSalida = new File("TIMES_TEST", "log_zip.csv");
            // A new log gets this size's rows as its first column. An existing log is rewritten
            // with row i extended by salida entry i, so each size adds a column. The file's line
            // count must not exceed salida's size, and extra salida entries are not written.
            if(!FileSalida.exists()){
                try(PrintWriter pw = new PrintWriter(FileSalida)){
                    for (String cad : salida)
                        pw.println(cad);
                }
            }  else{

                BufferedReader br = new BufferedReader(new FileReader(FileSalida));
                String linea;
                ArrayList<String> inFile = new ArrayList<>();
                while((linea = br.readLine())!= null){
                    inFile.add(linea);
                }
                br.close();

                try(PrintWriter pw = new PrintWriter(FileSalida)){
                    for (int i = 0; i < inFile.size(); i++) {
                        pw.print(inFile.get(i)+","+salida.get(i)+"\n");
                    }
                }
            }
        }
        
        
    }
       
}
