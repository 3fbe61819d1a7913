package mx.talviren.tamps.raid5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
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
        lost.set(2, null);
        assertArrayEquals(data, raid.rebuild(data.length, lost));
        List<InputStream> chunks = raid.doPartition(new ByteArrayInputStream(data), data.length);
        chunks.set(1, null);
        chunks.set(3, null);
        assertThrows(IOException.class, () -> raid.rebuild(data.length, chunks));
    }
}
