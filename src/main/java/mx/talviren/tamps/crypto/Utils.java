/*
 * Helpers that wrap a byte array in a stream, read or write a whole file, encode an int as four
 * bytes, and drain a stream into a UTF-8 string.
 */
package mx.talviren.tamps.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utils {

    public static ByteArrayInputStream byteArrayToInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    public static byte[] readBytesFromFile(String pathFile) throws IOException {
        return Files.readAllBytes(Paths.get(pathFile));
    }

    public static void writeArryToFile(String pathFile, byte[] data) throws IOException {
        // Creates the file or truncates an existing one.
        try (FileOutputStream fos = new FileOutputStream(pathFile)) {
            fos.write(data);
        }
    }

    /**
     * Big-endian, as DataInputStream.readInt reads it back.
     */
    public static byte[] intToBytes(int value) {
        // The most significant byte comes first, so 258 becomes {0, 0, 1, 2}.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until the end of the stream but does not close it. Invalid UTF-8 sequences are
        // decoded as replacement characters.
        is.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
