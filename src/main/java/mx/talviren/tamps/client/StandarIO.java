/*
 * Implements a framing format for streams: a decimal byte count in ASCII ended by a newline,
 * followed by exactly that many raw bytes. The two writeFile overloads produce a frame, one from a
 * stream of known size and one from an in-memory buffer. readFile consumes a frame into a
 * ByteArrayInputStream, reading its header through getSize.
 */
package mx.talviren.tamps.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Se encarga de emular la lectura y escritura a disco duro 
 */
public class StandarIO {

    /**
     * Reads one frame: the header, then size bytes one at a time. If the stream ends early,
     * EOFException reports how many bytes arrived. Bytes after the frame stay unread in the
     * stream.
     */
    public static ByteArrayInputStream readFile(InputStream in) throws IOException {
        int size = getSize(in);

        byte[] buffer = new byte[size];
        int offset = 0;
        byte[] buff = new byte[1];
        while(offset < size){
            if(in.read(buff) < 0){//Se lee caracter por caracter
                throw new EOFException("Stream ended after " + offset + " of " + size + " bytes");
            }
            buffer[offset++] = buff[0];
        }
        return new ByteArrayInputStream(buffer);
    }

    /**
     * The header carries size as given while the copy runs to the end of in, so size must equal
     * the bytes left in in for readFile to frame the block correctly.
     */
    public static void writeFile(InputStream in, int size, OutputStream out) throws IOException {

        //Escribe el tamaño
        String tamaño = size+"\n";
        byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);

        byte buff[] = new byte[8192];
        //Escribe el archivo
        out.write(tmp);
        out.flush();

        int cont;
        while ((cont=in.read(buff)) >0) {
            out.write(buff, 0, cont);
        }
        out.flush();

    }

    /**
     * Uses baos.size() as the header, so the header and the body always agree.
     */
    public static void writeFile(ByteArrayOutputStream baos, OutputStream out) throws IOException {

        //Escribe el tamaño
        String tamaño = baos.size()+"\n";
        byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);

        //Escribe el archivo
        out.write(tmp);
        out.flush();

        baos.writeTo(out); 
        out.flush();

    }

    
    /**
     * Collects header bytes up to and including the newline, drops that newline and parses the
     * rest: "1234\n" gives 1234. Any other character, such as a carriage return, makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int getSize(InputStream input) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buff = new byte[1];
        byte newline = 10;
        do{
            if(input.read(buff) < 0){//Lee caracter por caracter hasta el salto de linea
                throw new EOFException("Stream ended before the end of the size header");
            }
            bout.write(buff);
        }while(buff[0] != newline);
        String tmp = new String(bout.toByteArray(), StandardCharsets.US_ASCII);
        return Integer.parseInt(tmp.substring(0, tmp.length()-1));
    }
}
