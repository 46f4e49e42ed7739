/*
 * Runs Main on a missing file and on a windows-1251 INI file, then checks the lines printed to a
 * captured stdout.
 */
package config_parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsOneJsonConfigPerFileAndGoesOnAfterAMissingFile() throws Exception {
        File ini = File.createTempFile("panel", ".ini");
        ini.deleteOnExit();
        Files.write(ini.toPath(), "ks1-Объект 12\nlm01-2.30\nec-1\n".getBytes("windows-1251"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdout is captured as UTF-8, so the Cyrillic text can be compared after decoding.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Main.main(new String[]{"missing.ini", ini.getPath()});
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString("UTF-8").split("\n");
        // Expected: a first line starting with "1.1, ", a line naming the missing file, and one
        // JSON line for the real file, where lm01 shows as lm1.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("1.1, "));
        assertTrue(lines[1].contains("missing.ini"));
        assertTrue(lines[2].contains("{\"key\":\"ks1\",\"subvalues\":[{\"type\":\"TEXT\",\"value\":\"Объект 12\",\"index\":1}]}"));
        assertTrue(lines[2].contains("{\"key\":\"lm1\",\"subvalues\":[{\"type\":\"SINGLE_ID\",\"value\":\"2\",\"index\":1},{\"type\":\"INT\",\"value\":\"30\",\"index\":2}]}"));
    }
}
