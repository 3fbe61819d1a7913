/*
 * Stripes data RAID-5 style over numberOfDisk streams and rebuilds it. doPartition splits the
 * input into numberOfDisk-1 data chunks with Matrix.divideArray and appends one parity chunk, the
 * XOR of all the data chunks. It returns the chunks as ByteArrayInputStreams, data first and
 * parity last. rebuild takes the same number of streams in that order, restores at most one
 * missing chunk by XORing the others, and concatenates data up to the original size. Both methods
 * hold every chunk in memory.
 */
package mx.talviren.tamps.raid5;

import com.test.Divisor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class RAID5ST {

    public final static String OPTION_ALL = "all";
    public final static String OPTION_USER = "myresources";

    /**
     * The only constructor always overwrites this default.
     */
    int numberOfDisk = 3;

    public RAID5ST(int numberOfDisk) {
        this.numberOfDisk = numberOfDisk;
    }

    public List<InputStream> doPartition(InputStream file ,long size) throws IOException {
        // Three is the minimum: two data chunks plus one parity chunk.
        if (numberOfDisk < 3) {
            throw new RuntimeException("Must be at least 3 disks");
        }

        List<InputStream> generatedFiles = new ArrayList<>();
        // Matrix only uses this value when size is not a multiple of numberOfDisk-1.
        int extraBytes = Divisor.nextDivisor(size, numberOfDisk - 1);

        long t1 = System.currentTimeMillis();
        ArrayList<byte[]> chunks = Matrix.divideArray(file, size, numberOfDisk-1, extraBytes);
        long t2 = System.currentTimeMillis();
        long t3,t4;
        if (numberOfDisk >= 5 && extraBytes >= 25600000000000L) {
            // parity computed in parallel, each thread handles a slice of the chunks
            t3 = System.currentTimeMillis();
            int processors = Runtime.getRuntime().availableProcessors()*2;
            // The semaphore starts at -(processors-1) and each worker releases once, so it reaches
            // 1 only after all of them finish. For example, 8 cores give 16 workers, a start of
            // -15 and 1 after the sixteenth release, so acquire below blocks until then.
            Semaphore sem = new Semaphore(-(processors - 1));
            int sizeC = chunks.get(0).length / processors ;
            // The parity array is appended before any worker starts, so each finds it at the last
            // index.
            chunks.add(new byte[chunks.get(0).length]); 
            for (int i = 0; i < processors; i++) {
                int ini = (sizeC * i);
                int fin = Math.min(chunks.get(0).length,ini + sizeC);
                new ThreadWorker2(chunks, ini, fin, sem, i+"").start();
            }
            try {
                sem.acquire();
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            t4 = System.currentTimeMillis();
            
        } else {
            //Se crea el chunk de paridad
            t3 = System.currentTimeMillis();
            // XOR runs on a copy so that data chunk 0 is left intact. With data chunks 0x0F and
            // 0x33, for example, parity is 0x3C.
            byte[] parity = Arrays.copyOf(chunks.get(0), chunks.get(0).length);
            for (int i = 1; i < chunks.size(); i++) {
                Binary.Xor2(parity,chunks.get(i));
            }
            chunks.add(parity);
            t4 = System.currentTimeMillis();
        }

        System.out.println("Calculo de la Matriz: "+(t2-t1)+", Calculo de Paridad:"+(t4-t3));
        // The order here, data chunks then parity, is the order rebuild expects back.
        chunks.stream().forEach((chunk) -> {
            generatedFiles.add(new ByteArrayInputStream(chunk));
        });

        System.out.println("Chunks created successfull");
        return generatedFiles;
    }

    class ThreadWorker2 extends Thread {

        private final List<byte[]> chunks;
        int ini, fin;
        Semaphore sem;

        public ThreadWorker2(List<byte[]> chunks,int ini,int fin, Semaphore sem, String name) {
            super(name);
            this.chunks = chunks;
            this.ini = ini;
            this.fin = fin;
            this.sem = sem;
        }

        @Override
        public void run() {
            // Workers write disjoint index ranges of the shared parity array, so they do not lock
            // it.
            byte[] c = chunks.get(chunks.size()-1);
            for(int i = ini; i< fin ; i++){
                c[i]= (byte) (chunks.get(0)[i]^chunks.get(1)[i]^chunks.get(2)[i]^chunks.get(3)[i]);
            }
            sem.release();
        }
    }
    
    class ThreadWorker extends Thread {
        
        private final Queue<byte[]> cola;
        byte[] A,B;
        Semaphore sem;

        public ThreadWorker(byte[] A, byte[] B, Queue<byte[]> cola, Semaphore sem) {
            this.cola = cola;
            this.A = A;
            this.B = B;
            this.sem = sem;
        }

        /**
         * Computes A XOR B into a new array, queues it and releases the semaphore once for the
         * waiter.
         */
        public void run() {
            byte[] out = Binary.Xor(A,B);        
            cola.add(out);
            System.out.println("Agrego");
            sem.release();
        }
    }

    /**
     * Rebuilds the original bytes from numberOfDisk streams where at most one may be null or fail
     * to read. That one is recovered as the XOR of all the others, parity included. Output is cut to
     * fileSize, which drops the padding.
     */
    public byte[] rebuild(long fileSize, List<InputStream> list) throws IOException {
        ArrayList<byte[]> chunks = new ArrayList<>();
        int lostIndex = 0, lostCant = 0;
        if (list.size() != numberOfDisk) {
            throw new IOException("List must have the same size than the disk number specified on the constructor");
        }

        // This first pass counts null streams; read failures are counted in the loop that follows.
        for (int i = 0; i < numberOfDisk; i++) {
            if (list.get(i) == null) {
                lostIndex = i;
                lostCant++;
            }
        }

        long t1 = System.currentTimeMillis();
        for (InputStream in : list) {
            try {
                chunks.add(inputStreamToByteArray(in));
            }catch(Exception e){
                // A stream that fails to read is stored as null and lost too (a null one is
                // counted above).
                if (in != null) {
                    // chunks.size() before the add below is this stream's position in the list.
                    lostIndex = chunks.size();
                    lostCant++;
                }
                chunks.add(null);
            }
        }
        long t2 = System.currentTimeMillis();
        System.out.println("READ: " + (t2 - t1));
        byte[] recovered = null;
        //recuperar el chunk faltante
        if (lostCant > 1) {
            throw new IOException("There are lost mora than one chunk");
        } else if(lostCant == 1) {
            // The lost chunk is the XOR of all the others. For example, with 0x0F, 0x33 and parity
            // 0x3C and index 1 lost, 0x0F ^ 0x3C restores 0x33. When index 0 is lost, the XOR
            // starts from chunk 1 instead.
            if (lostIndex == 0) {
                recovered = Arrays.copyOf(chunks.get(1), chunks.get(1).length); 
                for (int i = 2; i < chunks.size(); i++) {
                    Binary.Xor2(recovered, chunks.get(i));
                }
            } else {
                recovered = Arrays.copyOf(chunks.get(0), chunks.get(0).length);
                for (int i = 1; i < chunks.size(); i++) {
                    if (i != lostIndex) {
                        Binary.Xor2(recovered, chunks.get(i));
                    }
                }
            }
            chunks.set(lostIndex, recovered);
        } 
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long cant = 0;
        int i = 0;
        // Chunks are written from index 0 until fileSize bytes are out, so parity is never reached
        // when fileSize fits in the data chunks. For example, three 4-byte data chunks and
        // fileSize 10 write 4, 4 and then 2 bytes.
        while (cant < fileSize) {
            int end = (int) Math.min(chunks.get(i).length, fileSize - cant);
            outputStream.write(chunks.get(i++), 0, end);
            cant += end;        
        }        
        return outputStream.toByteArray();
    }
    
    /**
     * Reads 4 KiB at a time until read returns -1; a null stream throws NullPointerException,
     * which rebuild catches and treats as a lost chunk.
     */
    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(250);
    byte[] buff = new byte[4096];
    int cant;
    while((cant = is.read(buff)) != -1)
        out.write(buff, 0, cant);
    return out.toByteArray();
}
    
}
