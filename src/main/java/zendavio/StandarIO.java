/*
 * Frames byte payloads on streams as a decimal size line followed by raw bytes. Both writeFile
 * methods send the size and a newline, then the data, flushing after each part. readFile prints
 * and skips lines until one contains "size:", parses the number after the first colon, and reads
 * exactly that many bytes into memory. readLine reads one byte at a time, so it never consumes
 * bytes that belong to the payload.
 */
package zendavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StandarIO {

/*
*   Lee el tamaño E/S estandar pasada por el punto
*   de entrada.
*/
    

public static ByteArrayInputStream readFile(InputStream in) throws IOException{

        String cad;
        // Every line before the size line is echoed to standard output.
        while((cad = readLine(in)) != null && !cad.contains("size:"))
        {
            System.out.println(cad);            
        }
        if (cad == null)
            throw new EOFException("stream ended before its size line");
        System.out.println("Cadena SIZE: "+cad);
        // For example, "size:42" yields 42, and any text after the colon that is not a plain
        // integer makes parseInt throw.
        int size = Integer.parseInt(cad.substring(cad.indexOf(":")+1));
        byte[] buffer = new byte[size];
        int offset = 0;
        byte[] buff = new byte[1];
        // Fills the buffer one byte at a time, and if the stream ends early it throws with the
        // count reached.
        while(offset < size)
        {
            if (in.read(buff) < 0)
                throw new EOFException("stream ended after "+offset+" of "+size+" bytes");
            buffer[offset++] = buff[0];
        }
        return new ByteArrayInputStream(buffer);}

/*
*   Lee una linea byte a byte para no consumir los datos que la siguen.
*/
private static String readLine(InputStream in) throws IOException
{
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n')
        bout.write(b);
    // Returns null only when the stream ends before any byte is read, so a last line without a
    // newline is still returned.
    if (b == -1 && bout.size() == 0)
        return null;
    String line = new String(bout.toByteArray());
    // A trailing carriage return is removed so that CRLF lines match LF lines.
    return line.endsWith("\r") ? line.substring(0, line.length()-1) : line;
}

public static void writeFile(InputStream in, int size, OutputStream out) throws IOException{
        String tamaño = size+"\n";
        byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);
        int cont;
        byte[] buff = new byte[8*1024];
        out.write(tmp);
        out.flush();
        // Copies until read returns zero or less, and the size written above is not checked
        // against the bytes sent.
        while((cont = in.read(buff))>0)
            out.write(buff, 0, cont);
        out.flush();}

public static void writeFile(ByteArrayOutputStream baos, OutputStream out) throws IOException{
        String tamaño = baos.size()+"\n";
        byte[] tmp = tamaño.getBytes(StandardCharsets.US_ASCII);
        out.write(tmp);
        out.flush();
        // Writes exactly baos.size() bytes, which matches the length line.
        baos.writeTo(out);
        out.flush();}

/**
 * Reads bytes up to and including a newline, prints them, and parses everything before the newline
 * as an integer.
 */
private static int getSize(InputStream input) throws IOException
{
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buff = new byte[1];
    byte newline = 10;
    do
    {
        input.read(buff);
        bout.write(buff);
    }while (buff[0] != newline);
    String tmp = new String(bout.toByteArray(),StandardCharsets.US_ASCII);
    System.out.println("Salida: " + tmp);
    return Integer.parseInt(tmp.substring(0,tmp.length()-1));}

}
