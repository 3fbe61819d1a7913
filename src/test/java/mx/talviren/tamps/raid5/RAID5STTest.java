/*
 * Tests RAID5ST with five chunks: doPartition splits a stream of known length into five streams,
 * and rebuild, given the length and that list, returns the original bytes when one entry is null
 * or fails to read and throws IOException when two are lost. slow builds streams that hand out one
 * byte per read and report nothing available, or that fail on every read.
 */
package mx.talviren.tamps.raid5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class RAID5STTest {

    @Test
    void partitionThenRebuildOneLostChunk() throws IOException {
        byte[] data = "RAID five".getBytes();
        RAID5ST raid = new RAID5ST(5);
        // 9 bytes on 4 data disks: chunks of 3 bytes, the fourth all padding, plus parity.
        List<InputStream> lost = raid.doPartition(new ByteArrayInputStream(data), data.length);
        assertEquals(5, lost.size());
        // null marks a chunk as lost.
        lost.set(2, null);
        assertArrayEquals(data, raid.rebuild(data.length, lost));
        List<InputStream> chunks = raid.doPartition(new ByteArrayInputStream(data), data.length);
        chunks.set(1, null);
        chunks.set(3, null);
        // Two losses are more than one parity chunk can cover, so rebuild must throw.
        assertThrows(IOException.class, () -> raid.rebuild(data.length, chunks));
    }

    /** Like a network stream: one byte per read, nothing available ahead, or a read that fails. */
    static InputStream slow(byte[] bytes, boolean fails) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Checked before any read, so even an empty source fails.
                if (fails) {
                    throw new IOException("connection reset");
                }
                // At most one byte per call, so callers must loop until they have what they need.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public int available() {
                // 0 means a reader cannot size its reads from available.
                return 0;
            }
        };
    }

    @Test
    void partitionShortReadsThenRebuildFailedRead() throws IOException {
        byte[] data = "RAID five, read a byte at a time".getBytes();
        RAID5ST raid = new RAID5ST(5);
        // Partitioning must still fill every chunk when the source gives one byte per read.
        List<InputStream> chunks = raid.doPartition(slow(data, false), data.length);
        // A chunk whose read fails counts as lost, like null.
        chunks.set(2, slow(new byte[0], true));
        assertArrayEquals(data, raid.rebuild(data.length, chunks));
        List<InputStream> two = raid.doPartition(new ByteArrayInputStream(data), data.length);
        two.set(0, null);
        // One null and one failing chunk make two losses.
        two.set(3, slow(new byte[0], true));
        assertThrows(IOException.class, () -> raid.rebuild(data.length, two));
    }
}
