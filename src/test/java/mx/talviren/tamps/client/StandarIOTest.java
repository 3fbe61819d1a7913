/*
 * Tests StandarIO's framing: writeFile sends the length in decimal, a newline, then the bytes, and
 * readFile reads one such frame back, stopping at its end and throwing EOFException when the
 * stream ends early.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class StandarIOTest {

    @Test
    void sizePrefixedRoundTrip() throws IOException {
        byte[] data = "line one\nline two".getBytes();
        ByteArrayOutputStream pipe = new ByteArrayOutputStream();
        StandarIO.writeFile(new ByteArrayInputStream(data), data.length, pipe);
        // 17 is data.length: 8 bytes of "line one", the newline, and 8 of "line two".
        assertEquals("17\nline one\nline two", pipe.toString());
        // Bytes after the frame play the next message on the same stream, which readFile must
        // leave unread.
        pipe.write("trailing".getBytes());
        ByteArrayInputStream in = new ByteArrayInputStream(pipe.toByteArray());
        assertArrayEquals(data, StandarIO.readFile(in).readAllBytes());
        // Nothing past the announced size is consumed.
        assertArrayEquals("trailing".getBytes(), in.readAllBytes());
    }

    @Test
    void streamEndingEarlyThrows() {
        // an empty stream, one closed inside the header, and one closed inside the body
        for (String sent : new String[] {"", "12", "5\nabc"}) {
            // The timeout fails the test if readFile blocks instead of throwing; sent labels which
            // case failed.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(EOFException.class,
                    () -> StandarIO.readFile(new ByteArrayInputStream(sent.getBytes()))), sent);
        }
    }
}
