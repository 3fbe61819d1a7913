/*
 * Runs Config, DataBase and Test as child JVMs in a temp folder. It checks that the config.db
 * Config writes from six stdin answers is read back by the other two. It also checks that a
 * missing configuration gives null, or exit code 1 with a message.
 */
package com.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    File dir;

    @Test
    void configWritesWhatDataBaseAndTestReadBack() throws Exception {
        // Answers in the order Config asks: keyring, fabekey, gateway, metadata server, pass, downloads folder.
        List<String> answers = List.of("keys/bob.keyring", "keys/bob.abe.priv", "http://127.0.0.1:8080/", "127.0.0.1:8081", "secret", "downloads/");
        Launch.run(dir, String.join("\n", answers) + "\n", "com.database.Config");

        // config.db holds eight lines: keyring, pass and fabekey first, then two quoted grp:101
        // lines, then the metadata server, gateway and downloads folder. The file order therefore
        // differs from the order of the questions.
        assertEquals(List.of("keys/bob.keyring", "secret", "keys/bob.abe.priv", "\"grp:101\"", "\"grp:101\"", "127.0.0.1:8081",
                "http://127.0.0.1:8080/", "downloads/"), Files.readAllLines(new File(dir, "config.db").toPath()));
        String db = Launch.run(dir, "", "com.database.DataBase");
        assertTrue(db.contains("fkeyring=keys/bob.keyring") && db.contains("gateway=http://127.0.0.1:8080/"), db);
        String test = Launch.run(dir, "", "com.database.Test").trim();
        assertTrue(test.endsWith("\nkeys/bob.keyring"), test);
    }

    @Test
    void keyringPathWithoutDotIsWritten() throws Exception {
        Launch.run(dir, "keys/bobring\nk.abe\n127.0.0.1:8080\n127.0.0.1:8081\nsecret\ndownloads/\n", "com.database.Config");
        assertEquals("keys/bobring", Files.readAllLines(new File(dir, "config.db").toPath()).get(0));
    }

    @Test
    void withoutConfigDataBaseGivesNullAndTestSaysSo() throws Exception {
        assertTrue(Launch.run(dir, "", "com.database.DataBase").endsWith("null\n"));
        // the second run reads the empty config.db the first one made
        assertTrue(Launch.run(dir, "", "com.database.DataBase").endsWith("null\n"));
        // This run must exit with code 1, so the overload that takes the expected exit code is
        // used.
        String out = Launch.run(1, dir, "", "com.database.Test");
        assertTrue(out.endsWith("config.db holds no configuration: run com.database.Config first\n"), out);
    }
}
