/*
 * Drives the SyncPush service the way the game's PlayerPrefs feed it: a URL-encoded save with
 * playerS/playerE fields and [Pslt], [Peml], [pS] and [pE] tagged parts is written under
 * pref_name, and the started intent is then handled directly. The first test asserts the server
 * gets, once decompressed, only the coins field plus the level meta value, and that id 1 is
 * stored. The second runs the server with another host secret, so the reply's h is built from a
 * secret the intent does not carry, and the version stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calbetix.nbsync.SyncPush;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncPushTest {
    private static final String SAVE = "{\"coins\":5,\"playerS\":\"s1\",\"playerE\":\"e@x\"}"
            + "[Pslt]salt[Pslt][Peml]e@x[Peml][pS]ps[pS][pE]pe[pE]";

    private SyncServer server;

    /** Writes the save as Unity's PlayerPrefs do, starts the service and returns the stored version. */
    private int pushWithServerSecret(String serverHostSecret) throws Exception {
        server = new SyncServer(0, serverHostSecret, "p1=secret1");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // pack_name game.pack plus .v2.playerprefs names the file the service reads the save
            // from and writes NBSync_save_version into.
            SharedPreferences prefs = app.getSharedPreferences("game.pack.v2.playerprefs", Context.MODE_PRIVATE);
            prefs.edit().putString("save", URLEncoder.encode(SAVE, StandardCharsets.UTF_8)).commit();
            app.startService(new Intent(app, SyncPush.class)
                    .putExtra("player_id", "p1").putExtra("player_ss", "secret1")
                    .putExtra("host", server.url()).putExtra("host_ss", "host-secret")
                    .putExtra("app_name", "game").putExtra("pref_name", "save")
                    .putExtra("pack_name", "game.pack").putExtra("meta_post", "level=3"));
            Robolectric.buildIntentService(SyncPush.class, shadowOf(app).getNextStartedService()).create().handleIntent();
            return prefs.getInt("NBSync_save_version", 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pushStoresTheServersVersionOfTheStrippedSave() throws Exception {
        assertEquals(1, pushWithServerSecret("host-secret"));
        assertEquals("{\"coins\":5}", NBSync.decompress(server.saves("game", "p1").get(0).get("saveData")));
        assertEquals("3", server.saves("game", "p1").get(0).get("level"));
    }

    @Test
    public void replyWithAnotherHashKeepsTheStoredVersion() throws Exception {
        assertEquals(0, pushWithServerSecret("other-secret"));
    }
}
