/*
 * Tests delivery of logger rows to a StatsService stub. Before each test, a fresh service starts
 * on a free port and delivery.log.url points at it; after each test, the old URL comes back and
 * the service stops. The tests cover the 30-second timer flush of every table, the flush at 100
 * rows, and a refused batch that is not sent again.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.log.DnsResolveLog;
import com.qiniu.miku.delivery.log.DoLog;
import com.qiniu.miku.delivery.log.DownloadLog;
import com.qiniu.miku.delivery.log.LogRecord;
import com.qiniu.miku.delivery.log.TaskLog;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.StatsService;

public class StatsTest extends ClientTestBase {

    private StatsService stats;
    private String savedUrl;

    @Before
    public void setUpService() throws IOException {
        // Port 0 takes any free port; the service checks each request's HMAC signature against
        // this salt.
        stats = new StatsService(0, "app", "salt");
        savedUrl = System.getProperty("delivery.log.url");
        System.setProperty("delivery.log.url", stats.url());
    }

    @After
    public void tearDownService() {
        System.setProperty("delivery.log.url", savedUrl);
        stats.stop();
    }

    /**
     * Joins a record type's columns with commas, the same form as the columns line the stub keeps
     * for each table.
     */
    private static String columns(LogRecord record) {
        return String.join(",", record.getColumns());
    }

    @Test
    public void timerFlushDeliversEveryTable() throws Exception {
        // Robolectric empties the logger's queue between tests: a count flush posts the timer anew.
        logRows(100);
        // Waiting here makes sure the 100-row flush is done before the download adds rows to the
        // other tables.
        waitFor(() -> stats.tables.containsKey("DoLog"));
        origin.put("/s.bin", Origin.bytes(2000));
        download("/s.bin");

        // Advancing the Robolectric clock fires the 30-second timer, which sends the rows not yet
        // flushed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        waitFor(() -> stats.tables.containsKey("DnsResolveLog") && stats.tables.containsKey("TaskLog")
                && stats.tables.containsKey("DownloadLog") && stats.tables.containsKey("DoLog"));
        assertEquals(columns(new TaskLog()), stats.tables.get("TaskLog").columns);
        assertEquals(columns(new DownloadLog()), stats.tables.get("DownloadLog").columns);
        assertEquals(columns(new DoLog()), stats.tables.get("DoLog").columns);
        assertEquals(columns(new DnsResolveLog()), stats.tables.get("DnsResolveLog").columns);
        // The first TaskLog row must carry the downloaded URL.
        assertTrue(stats.tables.get("TaskLog").rows.get(0).contains(origin.url("/s.bin")));
        // The device line sent in x-Env with the first accepted batch.
        assertTrue(stats.devices.get(0).startsWith("os=Android_"));
        assertTrue(stats.devices.get(0).contains("&sdk=Android SDK 1.1.2&"));
        // No request failed the signature check.
        assertEquals(0, stats.refused.get());
    }

    /** Logged with the clock standing, so that the 30-second timer stays where it was. */
    static void logRows(int count) {
        // Row ids run from row-0 to row-(count - 1); StatsCacheFileTest also calls this helper.
        for (int i = 0; i < count; i++) {
            DoLog record = new DoLog();
            record.id = "row-" + i;
            DefaultLogger.getInstance().log(record);
        }
    }

    @Test
    public void hundredRowsFlushAtOnce() throws Exception {
        logRows(100);

        // No clock advance happens here, so only the row count can trigger this flush.
        waitFor(() -> stats.tables.containsKey("DoLog") && stats.tables.get("DoLog").rows.size() >= 100);
    }

    @Test
    public void refusedBatchIsNotTriedAgain() throws Exception {
        stats.stop();
        // A different salt makes every signature from the client fail with 401.
        stats = new StatsService(0, "app", "other-salt");
        System.setProperty("delivery.log.url", stats.url());

        logRows(100);

        waitFor(() -> stats.refused.get() > 0);
        // Gives a retry time to arrive before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, stats.refused.get());
    }
}
