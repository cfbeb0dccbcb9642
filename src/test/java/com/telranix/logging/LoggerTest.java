/*
 * Tests a logger that writes records as gzip-compressed lines into files named di-*.log.gz. A
 * helper decompresses every file in the directory and collects the lines, which are then checked
 * against the JSON from toLogString. The other tests cover setup from a properties file or stream,
 * the builder's range checks, and refusal of records after shutdown or once the directory is gone.
 */
package com.telranix.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telranix.api.TelraNix;
import com.telranix.api.TelraNixException;
import com.telranix.api.TestRequests;
import com.telranix.config.Version;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    /**
     * Benchmark id metadata; it shows up in each JSON record as meta.bi.
     */
    private static final Map<String, String> META = Collections.singletonMap(Logger.METADATA_KEY_BENCHMARK_ID, "b1");

    /**
     * Any file whose name doesn't match the gzip log pattern fails the test. listFiles gives no
     * order, so lines from several files are not ordered across files.
     */
    private static List<String> readLogLines(File directory) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (File file : directory.listFiles()) {
            assertTrue(file.getName().matches("di-.*\\.log\\.gz"), file.getName());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @Test
    void writesOneLinePerRecord(@TempDir Path directory) throws Exception {
        TelraNix telraNix = TestRequests.desktop("1920", TestRequests.configuration(Version.WEB_4_0));
        Logger logger = new LoggerBuilder(directory.toFile()).withBufferCapacity(10).withMaxLogFileSize(1000000).build();
        logger.log(META, telraNix);
        assertTrue(logger.tryLog(META, telraNix, 100));
        // The files are read only after shutdown, and the test relies on both records being in
        // them by then.
        logger.shutdown();
        assertThrows(TelraNixException.class, () -> logger.log(META, telraNix));

        List<String> lines = readLogLines(directory.toFile());
        assertEquals(2, lines.size());
        JSONObject record = new JSONObject(lines.get(0));
        assertEquals("b1", record.getJSONObject("meta").getString("bi"));
        assertEquals(telraNix.getTelraNixId(), record.getJSONObject("di").getJSONObject("ids")
            .getJSONObject("WEB_4_0").getString("WEB_2_3_16"));
        // toLogString gives the same JSON as the file line plus a trailing newline, so each record
        // is one newline-terminated line.
        assertEquals(lines.get(0) + "\n", Logger.toLogString(META, telraNix));
    }

    @Test
    void startsFromProperties(@TempDir Path directory) throws Exception {
        File properties = directory.resolve("logger.properties").toFile();
        File logDirectory = directory.resolve("logs").toFile();
        assertTrue(logDirectory.mkdir());
        try (Writer writer = new FileWriter(properties)) {
            // Backslashes become forward slashes because java.util.Properties treats a backslash
            // as an escape character.
            writer.write("logDir=" + logDirectory.getAbsolutePath().replace("\\", "/") + "\nbufferCapacity=20\n");
        }
        Logger logger = Logger.instantiateFromFile(properties);
        assertEquals(20, logger.getBufferCapacity());
        logger.shutdownNow();
        // No record was logged, yet one file exists, so the logger makes its first file before any
        // write.
        assertEquals(1, logDirectory.listFiles().length);

        // A stream with no logDir entry is rejected.
        assertThrows(TelraNixException.class,
            () -> Logger.instantiateFromStream(new ByteArrayInputStream("bufferCapacity=20".getBytes(StandardCharsets.UTF_8))));
        // The file size limits accepted here are 1000000 to 2000000000: one below the low end and
        // one above the high end both fail.
        assertThrows(TelraNixException.class, () -> new LoggerBuilder(logDirectory).withMaxLogFileSize(999999).build());
        assertThrows(TelraNixException.class, () -> new LoggerBuilder(logDirectory).withMaxLogFileSize(2000000001).build());
        // Buffer capacity must lie in 10 to 100000, so 9 and 100001 both fail.
        assertThrows(TelraNixException.class, () -> new LoggerBuilder(logDirectory).withBufferCapacity(9).build());
        assertThrows(TelraNixException.class, () -> new LoggerBuilder(logDirectory).withBufferCapacity(100001).build());
        assertThrows(TelraNixException.class, () -> new LoggerBuilder(new File(logDirectory, "missing")).build());
    }

    @Test
    void refusesRecordsOnceItCannotWrite(@TempDir Path directory) throws Exception {
        TelraNix telraNix = TestRequests.desktop("1920", TestRequests.configuration(Version.WEB_4_0));
        File logDirectory = directory.resolve("logs").toFile();
        assertTrue(logDirectory.mkdir());
        Logger logger = new Logger(logDirectory, 1, 10);
        for (File file : logDirectory.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(logDirectory.delete());
        // The first record fills the file, and the next file cannot be made.
        logger.log(META, telraNix);
        // Up to 100 tries with 50 ms pauses give about five seconds. The failure to open a new
        // file may surface only on a later call, and the test expects it before the loop ends.
        assertThrows(TelraNixException.class, () -> {
            for (int i = 0; i < 100; i++) {
                Thread.sleep(50);
                logger.tryLog(META, telraNix, 0);
            }
        });
    }
}
