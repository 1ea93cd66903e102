/*
 * Checks NBSync.NBSyncPushSave end to end against an in-process SyncServer, with WorkManager run
 * synchronously so each push has finished when the call returns. Each test reads back what the
 * server received and the version stored in the PlayerPrefs file. The cases are a small save, a
 * mid-size save and a large save, a push whose enqueue fails, and pushes that store no version. A
 * debounce stamp in NBSyncPrefs drops quick repeat pushes, so tests that push again clear it
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NBSyncTest {
    private SyncServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. Only p1 with secret1 is
        // known, so any other player is refused.
        server = new SyncServer(0, "host-secret", "p1=secret1");
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Clears the 2 s debounce stamp, as if the last push was long ago. */
    private void allowNextPush() {
        activity.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int storedVersion(String prefName) {
        return activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getInt("NBSync_" + prefName + "_version", 0);
    }

    private void push(String host, String player, String saveData) {
        // The meta string holds an empty pair, a pair with two '=' and a pair with an empty value;
        // the first test asserts that only level reaches the server.
        NBSync.NBSyncPushSave(player, host, "game", "save", "level=3&&bad=1=2&coins=", "hash", saveData, "salt");
    }

    @Test
    public void smallSaveIsPostedByTheWorker() {
        push(server.url(), "p1", "{\"level\":3}");
        Map<String, String> got = server.saves("game", "p1").get(0);
        assertEquals("{\"level\":3}", got.get("saveData"));
        // Posted with version 0, the save then stores version 1, the id the server gives its first
        // save for this app and player.
        assertEquals("0", got.get("saveVersion"));
        assertEquals("3", got.get("level"));
        assertFalse(got.containsKey("bad"));
        assertFalse(got.containsKey("coins"));
        assertEquals("TinyTrains-Android", got.get("client"));
        assertEquals(1, storedVersion("save"));
    }

    @Test
    public void midSizeSaveIsCompressedForTheWorkerAndPostedAsTheOriginal() {
        // Eleven characters repeated 500 times gives a 5500-character save, between the small case
        // and the 9000-character one below.
        String save = "{\"track\":1}".repeat(500);
        push(server.url(), "p1", save);
        assertEquals(save, server.saves("game", "p1").get(0).get("saveData"));
        assertEquals(1, storedVersion("save"));
    }

    @Test
    public void largeSaveAndFailedEnqueueTakeTheDirectPush() {
        String save = "x".repeat(9000);
        push(server.url(), "p1", save);
        assertEquals(save, server.saves("game", "p1").get(0).get("saveData"));
        assertEquals(1, storedVersion("save"));

        // Meta data too large for WorkManager's Data makes the enqueue fail
        allowNextPush();
        // An 11004-character meta string exceeds WorkManager's 10240-byte Data limit. The save is
        // posted with saveVersion 1, the stored version, and gets id 2, which becomes the new
        // stored version.
        NBSync.NBSyncPushSave("p1", server.url(), "game", "save", "pad=" + "y".repeat(11000), "hash", "small", "salt");
        assertEquals("small", server.saves("game", "p1").get(1).get("saveData"));
        assertEquals("1", server.saves("game", "p1").get(1).get("saveVersion"));
        assertEquals(2, storedVersion("save"));
    }

    @Test
    public void skippedRefusedOrUnreachablePushesKeepTheStoredVersion() throws Exception {
        push(server.url(), "p1", "first");
        // Sent within the debounce window, so it is dropped and the server keeps one save.
        push(server.url(), "p1", "second");
        assertEquals(1, server.saves("game", "p1").size());

        allowNextPush();
        // stranger has no secret on the server, which answers with an error and stores nothing.
        push(server.url(), "stranger", "refused");
        assertEquals(0, server.saves("game", "stranger").size());

        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the push
        // below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        allowNextPush();
        push("http://127.0.0.1:" + closedPort, "p1", "unreachable");
        // Still 1 from the first push after both the refused and the unreachable push.
        assertEquals(1, storedVersion("save"));
    }

    @Test
    public void hiAndCompressRoundTripAndDecompressGivesEmptyForOtherData() throws Exception {
        assertEquals("hi", new NBSync().hi());
        String text = "Züge, 列车 and trains";
        // Non-ASCII text checks that UTF-8 survives the round trip.
        assertEquals(text, NBSync.decompress(NBSync.compress(text)));
        // Valid Base64 of data that is not zlib decompresses to an empty string instead of
        // throwing.
        assertEquals("", NBSync.decompress(Base64.encodeToString("not zlib".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }
}
