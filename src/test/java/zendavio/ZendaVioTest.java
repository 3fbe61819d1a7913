package zendavio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.database.Launch;

import dispersal.WorkDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZendaVioTest {

    /** main disperses Animal.txt with displus into ok1..ok5; rec with displus reading three gives it back. */
    @Test
    void disperseAndRebuild(@TempDir Path dir) throws Exception {
        byte[] animal = new byte[50001];
        new Random(8).nextBytes(animal);
        Files.write(dir.resolve("Animal.txt"), animal);
        WorkDir.link(dir, "multipipeline/binarios/displus");
        Launch.run(dir.toFile(), "", ZendaVio.class.getName());
        for (int i = 1; i <= 5; i++) {
            assertTrue(Files.exists(dir.resolve("ok" + i)));
        }
        Path back = dir.resolve("back.txt");
        ZendaVio.rec(back.toString(), new String[] {dir.resolve("multipipeline/binarios/displus").toString(),
                "-i", dir.resolve("ok5").toString(), "-i", dir.resolve("ok2").toString(),
                "-i", dir.resolve("ok4").toString(), "-o", "stream:"});
        assertArrayEquals(animal, Files.readAllBytes(back));
    }

    /** A child that first writes much to standard error is still read to the end. */
    @Test
    void muchStandardErrorDoesNotHang(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("in.txt"), "abc".getBytes());
        String log = "printf '%0100000d\\n' 0 >&2; ";
        Path back = dir.resolve("back.txt");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            ZendaVio.disp(dir.resolve("in.txt").toString(), new String[] {"sh", "-c", log + "cat > " + dir.resolve("copy")});
            ZendaVio.rec(back.toString(), new String[] {"sh", "-c", log + "printf 'size:3\\nabc'"});
        });
        assertArrayEquals("3\nabc".getBytes(), Files.readAllBytes(dir.resolve("copy")));
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(back));
    }
}
