/*
 * Gives each test a fresh client whose cache lives in a temporary folder, together with a new
 * loopback Origin, and closes both afterwards. Subclasses may replace client through newClient.
 * They share readAll, download and waitFor.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A client over a fresh cache dir and a loopback origin, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    /**
     * JUnit creates a new temporary folder for every test and deletes it afterwards, so no cached
     * file or database outlives a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Context context = RuntimeEnvironment.getApplication();
    protected Origin origin;
    protected MikuDeliveryClient client;

    @Before
    public void setUpClient() throws IOException {
        origin = new Origin();
        client = newClient(new Config());
    }

    @After
    public void tearDownClient() throws IOException {
        client.close();
        origin.close();
    }

    /**
     * A cacheConfig the test supplies is kept. Otherwise the cache goes in the temporary root with
     * size 0 and no database name, the same settings the base client uses.
     */
    protected MikuDeliveryClient newClient(Config config) {
        if (config.cacheConfig == null) {
            config.cacheConfig = new CacheConfig(0, folder.getRoot().getPath(), null);
        }
        return MikuDeliveryClient.create(context, "app", "salt", config);
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Waits up to five seconds for what another thread does. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 checks 10 ms apart give the five seconds. The final assert fails the test if the
        // condition never turned true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    byte[] download(String path) throws Exception {
        return readAll(client.createTask(origin.url(path)).start().stream());
    }
}
