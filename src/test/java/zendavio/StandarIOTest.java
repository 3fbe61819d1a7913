package zendavio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class StandarIOTest {

    @Test
    void writesBareSizeAndReadsSizeLine() throws IOException {
        // writeFile feeds displus a bare "N\n" header; readFile takes displus' "size:N" answer,
        // after any log lines.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("a\nb".getBytes());
        ByteArrayOutputStream pipe = new ByteArrayOutputStream();
        StandarIO.writeFile(data, pipe);
        assertEquals("3\na\nb", pipe.toString());

        ByteArrayInputStream in = new ByteArrayInputStream(("log line\r\nsize:3\n" + "a\nb" + "rest").getBytes());
        assertArrayEquals("a\nb".getBytes(), StandarIO.readFile(in).readAllBytes());
        assertArrayEquals("rest".getBytes(), in.readAllBytes());
    }

    @Test
    void readFileStopsAtEndOfStream() {
        assertThrows(EOFException.class, () -> StandarIO.readFile(new ByteArrayInputStream("size:5\nabc".getBytes())));
    }
}
