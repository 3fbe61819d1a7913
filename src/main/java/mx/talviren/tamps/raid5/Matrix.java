/*
 * Splits a stream or a byte array into number equal data chunks for RAID5ST's striping. When the
 * length is not a multiple of number, extraBytes is used as the padded total length, and the
 * shortfall is filled with zero bytes.
 */
package mx.talviren.tamps.raid5;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Matrix {
    
    /**
     * Reads the data chunks from the stream. When length divides evenly, this gives number chunks
     * of length/number bytes. Otherwise number chunks of extraBytes/number bytes are read, so the
     * bytes past length are zeros.
     */
    public static ArrayList<byte[]> divideArray(InputStream source,long length, int number, int extraBytes) throws IOException{
        // Reads go through a 16 KiB buffer. A stream shorter than expected leaves the unread tail
        // of a chunk as zeros, because readNBytes stops at end of stream.
        BufferedInputStream bin = new BufferedInputStream(source, 16 * 1024);
        ArrayList<byte[]> result = new ArrayList<>();
        if(length % number == 0){
            int chunksize = (int)(length / number);
            for(int i = 0 ; i < number ;i++){
              byte[] tmp = new byte[chunksize];
              bin.readNBytes(tmp, 0, chunksize);
              result.add(tmp);
            }
        }
        else{
            int chunksize = extraBytes / number;            
            // Stepping start by chunksize up to extraBytes reads number chunks when extraBytes is
            // a multiple of number, e.g. extraBytes 12 and number 3 read 4, 4 and 4 bytes.
            for(int start = 0; start < extraBytes; start += chunksize) {
                byte[] tmp = new byte[chunksize];
                bin.readNBytes(tmp, 0, chunksize);
                result.add(tmp);
            }
        }
        return result;
    }
    
    /**
     * Array form of the same split; each chunk is a copy, so later changes to a chunk do not touch
     * source.
     */
    public static ArrayList<byte[]> divideArray(byte[] source, int number, int extraBytes) {
        
        ArrayList<byte[]> result = null;
        if(source.length % number == 0){
            int chunksize = source.length / number;
            result = new ArrayList<>();
            for(int start = 0; start < source.length; start += chunksize) {
                int end = Math.min(source.length, start + chunksize);
                result.add(Arrays.copyOfRange(source, start, end));
            }
        }
        else{
            // Arrays.copyOf extends with zeros, e.g. 10 bytes with number 3 and extraBytes 12 give
            // three 4-byte chunks, the last ending in two zeros.
            byte [] padded = Arrays.copyOf(source, extraBytes);
            int chunksize = padded.length / number;
            result = new ArrayList<>();
            for(int start = 0; start < padded.length; start += chunksize) {
                int end = Math.min(padded.length, start + chunksize);
                result.add(Arrays.copyOfRange(padded, start, end));
            }
        }
        return result;
    }
    
}
