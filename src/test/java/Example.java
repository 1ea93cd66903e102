/*
 * Walks through one run of both push paths and the notice against the sync server at the sync.host
 * property, printing results instead of asserting them. It first pushes through
 * NBSync.NBSyncPushSave, then writes a URL-encoded save into the PlayerPrefs file and starts
 * SyncPush with its extras. Last, it shows the notice. After each push, the stored version is read
 * back from that same preferences file under NBSync_<pref name>_version, and 0 is printed when
 * none was stored.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.calbetix.nbsync.SyncPush;
import com.selnedor.CheckNotice;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the Unity game's part against a running stand-in server, started as
 * {@code java stubs/SyncServer.java 8080 host-secret player1=player-secret} (see README).
 * Robolectric plays Android.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        String host = System.getProperty("sync.host", "http://127.0.0.1:8080");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the first NBSync call, which reads the activity from this static field.
        UnityPlayer.currentActivity = activity;
        // SynchronousExecutor runs enqueued work on the calling thread, so a worker's push has
        // finished by the time NBSyncPushSave returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        SharedPreferences playerPrefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        System.out.println(new NBSync().hi());
        NBSync.NBSyncPushSave("player1", host, "tinytrains", "save1", "level=3&coins=40", "hash", "{\"level\":3,\"coins\":40}", "salt");
        System.out.println("NBSync stored version: " + playerPrefs.getInt("NBSync_save1_version", 0));

        // The older push service reads the save that Unity's PlayerPrefs keep, URL-encoded
        playerPrefs.edit().putString("save2", URLEncoder.encode("{\"level\":4,\"playerS\":\"secret\"}[Pslt]salt[Pslt][Peml]me@example.com[Peml]", StandardCharsets.UTF_8)).commit();
        activity.startService(new Intent(activity, SyncPush.class)
                .putExtra("player_id", "player1").putExtra("player_ss", "player-secret")
                .putExtra("host", host).putExtra("host_ss", "host-secret")
                .putExtra("app_name", "tinytrains").putExtra("pref_name", "save2")
                .putExtra("pack_name", activity.getPackageName()).putExtra("meta_post", "level=4"));
        // Robolectric only records started services, so the recorded intent is taken back from the
        // shadow and handled here.
        Robolectric.buildIntentService(SyncPush.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
        System.out.println("SyncPush stored version: " + playerPrefs.getInt("NBSync_save2_version", 0));

        // Three calls because CheckNoticeTest shows the notice first appearing on the third call.
        for (int call = 1; call <= 3; call++) {
            CheckNotice.showCheckNotice(activity);
        }
        System.out.println("Notice: " + ShadowToast.getTextOfLatestToast());
    }
}
