/*
 * Checks that log rows which cannot be delivered are kept in the logger's cache file under the
 * client's files dir, then sent once a working statistics service is configured. The test logs 100
 * rows first, waits for the file to grow, points delivery.log.url at a fresh StatsService, and
 * logs one more row so that the cached batch goes out.
 */
package com.qiniu.miku.delivery;

import static com.qiniu.miku.delivery.StatsTest.logRows;

import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.log.DoLog;

import java.io.File;

import org.junit.Test;

import stubs.StatsService;

/**
 * In a JVM of its own, so that this client's files dir holds the logger's cache file.
 */
public class StatsCacheFileTest extends ClientTestBase {

    @Test
    public void failedBatchIsCachedAndUploadedLater() throws Exception {
        File cacheFile = new File(context.getFilesDir(), "log/logs.log");
        // Saved so the finally block can restore it for the rest of the JVM.
        String savedUrl = System.getProperty("delivery.log.url");

        logRows(100);
        waitFor(() -> cacheFile.length() > 0);

        StatsService stats = new StatsService(0, "app", "salt");
        System.setProperty("delivery.log.url", stats.url());
        try {
            DefaultLogger.getInstance().log(new DoLog());

            // Succeeds only once the 100 cached rows have arrived and the cache file has been
            // emptied.
            waitFor(() -> stats.tables.containsKey("DoLog") && stats.tables.get("DoLog").rows.size() == 100
                    && cacheFile.length() == 0);
        } finally {
            System.setProperty("delivery.log.url", savedUrl);
            stats.stop();
        }
    }
}
