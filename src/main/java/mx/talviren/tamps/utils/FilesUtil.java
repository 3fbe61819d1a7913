/*
 * Static helpers that move bytes between streams, files and memory. Random data can be generated
 * and written to a file, and a stream can be copied to a file in 8 KiB blocks. A file can also be
 * read through a channel into a growable byte buffer, returned either as an input stream or as the
 * buffer itself.
 */
package mx.talviren.tamps.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

public class FilesUtil {
    
    public static InputStream generateInfo(int size){
        // A negative size throws NegativeArraySizeException; zero gives an empty stream.
        byte []temp=new byte[size];
        Random r=new Random();
        r.nextBytes(temp);
        return new ByteArrayInputStream(temp);
    }
    
    public static void generateAndSaveInfo(int size, String fileName, String parent) throws IOException{
        saveStreamToFile(generateInfo(size),  fileName,  parent);
    }
    
    public static void saveStreamToFile (InputStream in, String nomFile, String parent) throws IOException {
        File f=new File(parent, nomFile);
        try(BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(f), 8*1024)){
            byte []b=new byte[8*1024];
            int cont;
            // Copying stops when read returns -1 at end of stream or 0; the input stream is left
            // open for the caller to close.
            while((cont=in.read(b))>0){
                out.write(b, 0, cont);
            }
        }
    }
    
    
    public static ByteArrayInputStream openFileToMemmoryStream (String nomFile, String parent) throws IOException {
        File f= new File(parent, nomFile);

        try (FileChannel inChannel = new RandomAccessFile(f, "r").getChannel()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8*1024);
            // Pre-sized to the file length, cast to int, so a typical file fits without the buffer
            // growing.
            ByteArrayInOutputStream bos = new ByteArrayInOutputStream((int)f.length());
            while (inChannel.read(byteBuffer) > 0) {
                // Flip sets the limit to the number of bytes just read, so only those bytes are
                // written.
                byteBuffer.flip();
                bos.write(byteBuffer.array(), 0, byteBuffer.limit());
            }
            return bos.getInputStream();
        } 
    }
    
    public static ByteArrayInOutputStream openFileToMemmoryStream2 (String nomFile, String parent) throws IOException {
        File f= new File(parent, nomFile);

        try (FileChannel inChannel = new RandomAccessFile(f, "r").getChannel()) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8*1024);
            ByteArrayInOutputStream bos = new ByteArrayInOutputStream((int)f.length());
            while (inChannel.read(byteBuffer) > 0) {
                byteBuffer.flip();
                bos.write(byteBuffer.array(), 0, byteBuffer.limit());
            }
            return bos;
        } 
    }
    
}
