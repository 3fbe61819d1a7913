/*
 * Tests Security_2's tar.gz handling in three cases. A file makes a round trip through pack and
 * unpack in a child JVM whose working folder holds a Dispersal folder. unpack keeps a file it
 * cannot read. Random bytes are compressed and decompressed in memory.
 */
package Security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.database.Launch;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Security_2Test {

    @TempDir
    File dir;

    /** Run in the test's working folder, since pack and unpack use the relative Dispersal folder. */
    public static void main(String[] args) {
        Security_2 sec = new Security_2();
        // A path ending in .tar.gz is unpacked as it is; any other path is packed first, and the
        // path pack returns becomes the archive.
        File archive = args[0].endsWith(".tar.gz") ? new File(args[0]) : new File(sec.pack(new File(args[0])));
        System.out.println("archive=" + archive.exists());
        // unpack's result is printed unchanged, so a failed unpack shows as null, and archiveLeft
        // tells whether the archive was removed.
        System.out.println("unpacked=" + sec.unpack(archive, null) + " archiveLeft=" + archive.exists());
    }

    @Test
    void packAndUnpackWithTar() throws Exception {
        new File(dir, "Dispersal").mkdir();
        File in = new File(dir, "My File.txt");
        byte[] data = "tar round trip".getBytes();
        Files.write(in.toPath(), data);

        String out = Launch.run(dir, "", "Security.Security_2Test", in.getPath());
        // The space is dropped from the name, and tar extracts Dispersal/MyFile.txt again.
        assertTrue(out.contains("archive=true\n") && out.contains("unpacked=Dispersal/MyFile.txt archiveLeft=false"), out);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "Dispersal/MyFile.txt").toPath()));
    }

    @Test
    void unpackKeepsWhatTarCannotRead() throws Exception {
        new File(dir, "Dispersal").mkdir();
        File bad = new File(dir, "Dispersal/notes.tar.gz");
        Files.write(bad.toPath(), "not an archive".getBytes());
        String out = Launch.run(dir, "", "Security.Security_2Test", bad.getPath());
        // For a file that is not an archive, unpack gives null and leaves the file in place.
        assertTrue(out.contains("unpacked=null archiveLeft=true"), out);
    }

    @Test
    void tarGzInMemoryBothWays() throws Exception {
        File in = new File(dir, "doc.pdf");
        byte[] data = new byte[70000];
        // Seed 7 keeps the 70000 input bytes the same on every run.
        new java.util.Random(7).nextBytes(data);
        Files.write(in.toPath(), data);

        Security_2 sec = new Security_2();
        // The packed bytes go straight back into getInputStreamFromStream, with no file between
        // the two steps, and the unpacked bytes must equal the original.
        assertArrayEquals(data, sec.getInputStreamFromStream(sec.getOutpuStreamFromFile(in).getInputStream()).readAllBytes());
    }
}
