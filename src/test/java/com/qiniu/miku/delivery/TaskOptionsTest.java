/*
 * Tests per-task options against the test origin: priority order on a single worker, the Wi-Fi
 * requirement, cancelling by cancel() or by closing the stream, and restarting a cancelled Task.
 * Tests that restart wait until the executor's completed count equals its task count. The last
 * test drives a CacheFileStream directly, with no writer behind it.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qiniu.miku.delivery.cancel.CancelException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class TaskOptionsTest extends ClientTestBase {

    /** A task started again waits until its earlier run has ended. */
    private void waitForIdleWorkers() throws InterruptedException {
        // The two counts are equal only when no task is queued or running on the client's
        // executor.
        waitFor(() -> client.getExecutor().getCompletedTaskCount() == client.getExecutor().getTaskCount());
    }

    /**
     * Runs start() on a new thread, because with the only worker busy the call waits; an exception
     * leaves nothing added to results.
     */
    private Thread startInBackground(Task task, List<Result> results) {
        Thread thread = new Thread(() -> {
            try {
                results.add(task.start());
            } catch (Exception ignored) {
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void higherPriorityRunsFirst() throws Exception {
        Config config = new Config();
        // One worker, so the later tasks must queue behind the busy one.
        config.workers = 1;
        client.close();
        client = newClient(config);
        origin.put("/busy.bin", Origin.bytes(1_000_000));
        origin.put("/low.bin", Origin.bytes(1000));
        origin.put("/high.bin", Origin.bytes(1000));
        // Nobody reads this stream, so its writer parks and holds the only worker.
        Result busy = client.createTask(origin.url("/busy.bin")).start();
        List<Result> results = new ArrayList<>();
        Thread low = startInBackground(client.createTask(origin.url("/low.bin")).setPriority(1), results);
        // Low is queued before high starts, so high arrives later yet must still run first.
        waitFor(() -> client.getExecutor().getQueue().size() == 1);
        Thread high = startInBackground(client.createTask(origin.url("/high.bin")).setPriority(5), results);
        waitFor(() -> client.getExecutor().getQueue().size() == 2);

        // Closing the busy stream frees the single worker for the queued tasks.
        busy.stream().close();
        low.join(5000);
        high.join(5000);

        List<String> order = new ArrayList<>();
        for (Origin.Request request : origin.requests) {
            order.add(request.path());
        }
        // The origin's request order shows high ran before low, although low was queued first.
        assertEquals(Arrays.asList("/busy.bin", "/high.bin", "/low.bin"), order);
    }

    @Test
    public void wifiRequiredNeedsConnectedWifi() throws Exception {
        byte[] body = Origin.bytes(5000);
        origin.put("/w.bin", body);
        Application application = (Application) context;
        // The permission lets the library read the connectivity state.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Task task = client.createTask(origin.url("/w.bin")).setWifiRequired(true);

        // With Wi-Fi disconnected, start() fails at once and no request reaches the origin.
        CancelException error = assertThrows(CancelException.class, task::start);
        assertEquals("Wi-Fi required!", error.getMessage());
        assertEquals(0, origin.requests.size());

        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The task is cancelled and the workers drained before the same Task object starts again.
        task.cancel();
        waitForIdleWorkers();
        assertArrayEquals(body, readAll(task.start().stream()));
    }

    @Test
    public void cancelStopsTransferAndTaskStartsAgain() throws Exception {
        byte[] body = Origin.bytes(400_000);
        origin.put("/slow.bin", body);
        // At 200,000 bytes per second the 400,000-byte body takes about two seconds, leaving time
        // to cancel mid-transfer.
        origin.bytesPerSecond = 200_000;
        Task task = client.createTask(origin.url("/slow.bin"));
        InputStream stream = task.start().stream();
        byte[] first = new byte[1000];
        // Reading the first 1000 bytes shows the transfer has begun.
        assertEquals(1000, stream.read(first));

        task.cancel();

        // Once the task is cancelled, reading the rest of the stream fails.
        assertThrows(IOException.class, () -> readAll(stream));
        // Throttling is turned off so the restarted download finishes quickly.
        origin.bytesPerSecond = 0;
        waitForIdleWorkers();
        // The same Task started again yields the whole body.
        assertArrayEquals(body, readAll(task.start().stream()));
    }

    @Test
    public void closingTheStreamCancels() throws Exception {
        origin.put("/slow.bin", Origin.bytes(400_000));
        origin.bytesPerSecond = 200_000;
        Task task = client.createTask(origin.url("/slow.bin"));
        InputStream stream = task.start().stream();

        stream.close();

        // A read after close throws rather than returning data.
        assertThrows(IOException.class, stream::read);
        origin.bytesPerSecond = 0;
        waitForIdleWorkers();
        assertEquals(400_000, readAll(task.start().stream()).length);
    }

    @Test
    public void closeWakesAReaderWaitingForBytesNoWriterSends() throws Exception {
        // The temp file is empty and no writer ever adds to it, so a read of range 0-100 can only
        // wait.
        CacheFileStream stream = new CacheFileStream(folder.newFile().getPath(), new Range(0, 100));
        List<Exception> errors = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            try {
                stream.read();
            } catch (IOException e) {
                errors.add(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        // TIMED_WAITING shows the reader is parked in a timed wait for bytes.
        waitFor(() -> reader.getState() == Thread.State.TIMED_WAITING);

        stream.close();

        reader.join(5000);
        // close() must wake the reader with exactly one IOException instead of leaving it waiting.
        assertEquals(1, errors.size());
    }
}
