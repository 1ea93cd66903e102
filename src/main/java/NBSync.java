/*
 * Pushes a game save to a sync server with an HTTP POST and, when the server answers with success,
 * stores the version id it returns in the app's player preferences. NBSyncPushSave is the entry
 * point. It gets an Android Context from the Unity player by reflection and debounces calls
 * through a timestamp kept in the "NBSyncPrefs" preferences. It then either enqueues a SyncPush
 * job with WorkManager or runs SyncPushFallback on the calling thread. On the WorkManager path the
 * save may be passed through compress() and flagged, so that SyncPush.pushSave runs it through
 * decompress() before sending. Both push classes build the same form-encoded body from the save,
 * the stored version and the metaPost pairs, and each reads the same version key that a successful
 * push rewrites.
 */
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

import codec.SaveCodec;

/**
 * Holds the static entry point NBSyncPushSave and its helpers, next to the two push classes;
 * NBSync itself keeps no instance state.
 */
public class NBSync {
    /**
     * WorkManager creates this worker through the two-argument constructor and supplies the input
     * Data built in NBSyncPushSave, so the key names read in pushSave ("player_id", "h",
     * "saveData", "isCompressed" and the rest) must stay in step with that builder.
     */
    public static class SyncPush extends Worker {
        // Parameters; whichever are unset are read from the input data
        private String playerId;
        private String host;
        private String appName;
        private String prefName;
        private String packName;
        private String metaPost;
        private String hash;
        private String saveData;
        private String salt;
        
        public SyncPush(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        /**
         * Result.failure comes back only when an exception escapes pushSave, such as a
         * NumberFormatException from a non-numeric "id". Missing parameters, HTTP errors and
         * unreadable replies are logged inside pushSave, which then returns normally, so the work
         * is still reported as a success.
         */
        @Override
        public ListenableWorker.Result doWork() {
            try {
                Log.d("NBSync", "SyncPush work started");
                pushSave();
                Log.d("NBSync", "SyncPush work completed successfully");
                return ListenableWorker.Result.success();
            } catch (Exception e) {
                Log.e("NBSync", "SyncPush work failed", e);
                return ListenableWorker.Result.failure();
            }
        }

        /**
         * Runs the steps in order: gather parameters, undo compression, check for nulls, read the
         * stored version, POST, parse the first reply line, then store the new version. Most
         * failures are logged and end the method early rather than throwing.
         */
        private void pushSave() {
            Log.d("NBSync", "Pushing");
            
            // Use instance variables if available, otherwise try to get from input data
            String playerId = this.playerId;
            String host = this.host;
            String appName = this.appName;
            String prefName = this.prefName;
            String packName = this.packName;
            String metaPost = this.metaPost;
            String hash = this.hash;
            String saveData = this.saveData;
            String salt = this.salt;
            
            // Try to get from input data if instance variables are null
            try {
                // Each local is filled from the input Data only while it is still null, so a value
                // already set on the instance field takes precedence over the queued one.
                if (getInputData() != null) {
                    if (playerId == null) playerId = getInputData().getString("player_id");
                    if (host == null) host = getInputData().getString("host");
                    if (appName == null) appName = getInputData().getString("app_name");
                    if (prefName == null) prefName = getInputData().getString("pref_name");
                    if (packName == null) packName = getInputData().getString("pack_name");
                    if (metaPost == null) metaPost = getInputData().getString("meta_post");
                    if (hash == null) hash = getInputData().getString("h");
                    if (saveData == null) saveData = getInputData().getString("saveData");
                    if (salt == null) salt = getInputData().getString("salt");
                }
            } catch (Exception e) {
                Log.w("NBSync", "Could not get input data, using instance variables", e);
            }
            
            // Check if data was compressed and decompress if needed
            boolean isCompressed = false;
            try {
                if (getInputData() != null) {
                    // The flag defaults to false, so input Data that lacks the key is sent exactly
                    // as received.
                    isCompressed = getInputData().getBoolean("isCompressed", false);
                }
            } catch (Exception e) {
                // Ignore - data is not compressed
            }
            
            // Decompression has to come before the null check and the POST, because the server is
            // sent the plain save. Invalid Base64 throws inside decompress and is caught here,
            // which abandons the push.
            if (isCompressed && saveData != null) {
                try {
                    // This is the length of the compressed Base64 text, taken before saveData is
                    // replaced, so that the log can show both sizes.
                    String originalSize = String.valueOf(saveData.length());
                    saveData = NBSync.decompress(saveData);
                    Log.d("NBSync", "Save data decompressed successfully from " + originalSize + " to " + saveData.length() + " bytes");
                } catch (Exception e) {
                    Log.e("NBSync", "Failed to decompress save data", e);
                    return; // Exit early if decompression fails
                }
            }

            // Any null here ends the push before a connection is opened, and the stored version
            // stays as it was.
            if (playerId == null || host == null || hash == null || appName == null || prefName == null || packName == null || metaPost == null || saveData == null) {
                Log.e("NBSync", "Missing required parameters");
                return;
            }

            // Access shared preferences
            SharedPreferences unityPrefs = getApplicationContext().getSharedPreferences(
                packName + ".v2.playerprefs", Context.MODE_PRIVATE);
            // The version comes from the preferences file named after the package, under a key
            // built from prefName: prefName "slot1" reads "NBSync_slot1_version". It falls back to
            // 0 when the key has never been written.
            Integer saveVersion = unityPrefs.getInt("NBSync_" + prefName + "_version", 0);

            // If the request fails or the status is not 200, respString stays empty, new
            // JSONObject("") throws below, and the method returns after logging.
            String respString = "";
            HttpURLConnection con = null;
            try {
                // The path is host + "/sync/push/" + appName + "/" + playerId + "/" + salt + "/" +
                // hash, and each value is inserted as given.
                URL url = new URL(host + "/sync/push/" + appName + "/" + playerId + "/" + salt + "/" + hash);

                // Creating the postData JSON
                JSONObject postData = new JSONObject();
                postData.put("saveData", saveData);
                // Because JSONObject.put replaces existing keys, a metaPost pair named "saveData"
                // or "saveVersion" overwrites these two values; "client" is put last, so it wins
                // over any pair of that name.
                postData.put("saveVersion", saveVersion.toString());

                // Convert String meta data to JSON
                // Only pairs with exactly one "=" survive. For "a=1&&b=2=3&c=", only a=1 is kept:
                // empty pairs are skipped, "b=2=3" splits into three parts, and "c=" splits into
                // one because split drops trailing empty strings.
                String[] pairs = metaPost.split("&");

                for (String pair : pairs) {
                    if (!pair.isEmpty()) {  // Skip empty pairs
                        String[] values = pair.split("=");
                        if (values.length == 2) {  // Ensure valid key-value pair
                            postData.put(values[0], values[1]);
                        }
                    }
                }

                con = (HttpURLConnection) url.openConnection();
                // The read timeout is 20 s and the connect timeout is 10 s; when either runs out,
                // the exception is caught below and the push is treated as failed.
                con.setReadTimeout(20000);
                con.setConnectTimeout(10000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                
                // Client identification header
                con.setRequestProperty("X-NB-Client", "TinyTrains-Android");
                // Also add to the posted data
                postData.put("client", "TinyTrains-Android");

                OutputStream os = con.getOutputStream();
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    // The JSON object is only a key/value container here: the wire body is the
                    // form encoding that encodeForm produces, written as UTF-8.
                    writer.write(encodeForm(postData));
                    writer.flush();
                }
                os.close();

                // getResponseCode completes the request and blocks until the status line arrives
                // or the read timeout expires.
                int response = con.getResponseCode();
                Log.d("NBSync", "SyncPushFallback.pushSave - Response code: " + response);
                if (response == HttpURLConnection.HTTP_OK) {
                    StringBuffer readBuffer = new StringBuffer("");
                    try (BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                        // Only the first line of the response is read
                        String line = in.readLine();
                        if (line != null) {
                            readBuffer.append(line);
                        }
                    }
                    respString = readBuffer.toString();
                } else {
                    Log.e("NBSync", "NBSync Push Error");
                }
            } catch (Exception e) {
                Log.e("NBSync", "NBSync Push Error", e);
            } finally {
                if (con != null) con.disconnect();
            }

            try {
                JSONObject data = null;
                try {
                    data = new JSONObject(respString);
                } catch (JSONException err) {
                    Log.e("NBSync", "Error parsing data " + err.toString());
                    return;
                }

                // A push counts as stored only when "success" equals "Saved" exactly. A reply of
                // {"success":"Saved","id":"42"} stores 42 as the version that the next push sends
                // as saveVersion.
                if (data.has("success") && data.getString("success").equals("Saved")) {
                    // Save version
                    String saveVersionStr = data.getString("id");
                    SharedPreferences.Editor unityPrefEdit = unityPrefs.edit();
                    // Integer.parseInt throws NumberFormatException for a non-numeric id. That
                    // exception is not a JSONException, so it leaves pushSave.
                    unityPrefEdit.putInt("NBSync_" + prefName + "_version", Integer.parseInt(saveVersionStr));
                    // Records the push time as whole seconds since the epoch: the millisecond
                    // count is divided by 1000 as a long and then stored as a float.
                    unityPrefEdit.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000L);
                    // apply() writes to disk in the background, while the in-memory preferences
                    // already hold the new values.
                    unityPrefEdit.apply();
                    Log.d("NBSync", "Sync push success version: " + saveVersionStr);
                } else if (data.has("error")) {
                    String error = data.getString("error");
                    Log.e("NBSync", "Sync push error: " + error);
                }
            } catch (JSONException e) {
                Log.e("NBSync", "NBSync Push Error", e);
            }

        }

        /**
         * Joins every key of the JSON object as key=value pairs separated by "&", in the object's
         * iteration order, URL-encoding each key and each value's toString(). For example, {"a":"x
         * y","b":"1"} becomes "a=x+y&b=1", and an empty object gives "".
         */
        public String encodeForm(JSONObject jsonObject) throws JSONException {
            boolean isFirst = true;
            StringBuilder encodedFormBuilder = new StringBuilder();

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);

                if (isFirst) {
                    isFirst = false;
                } else {
                    encodedFormBuilder.append("&");
                }

                encodedFormBuilder.append(URLEncoder.encode(key));
                encodedFormBuilder.append("=");
                encodedFormBuilder.append(URLEncoder.encode(value.toString()));
            }

            return encodedFormBuilder.toString();
        }
    }

    // Direct push used when WorkManager is skipped or fails
    public static class SyncPushFallback {
        /**
         * Copied in by pushSaveDirectly just before pushSave reads them, so an instance holds the
         * values of its latest call. The context is used only to open the preferences.
         */
        private Context context;
        private String playerId;
        private String host;
        private String appName;
        private String prefName;
        private String packName;
        private String metaPost;
        private String hash;
        private String saveData;
        private String salt;
        
        public SyncPushFallback(Context context) {
            this.context = context;
        }
        
        /**
         * Unlike SyncPush, this path requires salt as well, and it runs on the caller's thread:
         * the network round trip blocks until a reply arrives or a timeout expires. A
         * NumberFormatException from the reply's id propagates out to the caller.
         */
        public void pushSaveDirectly(String playerId, String host, String appName, String prefName, String packName, String metaPost, String hash, String saveData, String salt) {
            Log.d("NBSync", "SyncPushFallback.pushSaveDirectly called with data size: " + (saveData != null ? saveData.length() : 0) + " bytes");
            
            // Validate parameters are not null
            if (playerId == null || host == null || appName == null || prefName == null || packName == null || metaPost == null || hash == null || saveData == null || salt == null) {
                Log.e("NBSync", "SyncPushFallback.pushSaveDirectly: One or more required parameters are null");
                return;
            }
            
            this.playerId = playerId;
            this.host = host;
            this.appName = appName;
            this.prefName = prefName;
            this.packName = packName;
            this.metaPost = metaPost;
            this.hash = hash;
            this.saveData = saveData;
            this.salt = salt;
            
            pushSave();
        }

        private void pushSave() {
            Log.d("NBSync", "SyncPushFallback.pushSave called");
            // After pushSaveDirectly this check always passes, because the same values were
            // already checked there.
            if (playerId == null || host == null || hash == null || appName == null || prefName == null || packName == null || metaPost == null || saveData == null) {
                Log.e("NBSync", "Missing required parameters");
                return;
            }

            Log.d("NBSync", "SyncPushFallback.pushSave - Parameters validated, proceeding with sync");
            // Access shared preferences
            SharedPreferences unityPrefs = context.getSharedPreferences(
                packName + ".v2.playerprefs", Context.MODE_PRIVATE);
            // Reads the same version key as SyncPush, so whichever path succeeds last decides the
            // version that the next push sends.
            Integer saveVersion = unityPrefs.getInt("NBSync_" + prefName + "_version", 0);

            String respString = "";
            HttpURLConnection con = null;
            try {
                // The URL, the body and the reply handling below match SyncPush.pushSave step for
                // step, so a change to the protocol has to be made in both classes.
                URL url = new URL(host + "/sync/push/" + appName + "/" + playerId + "/" + salt + "/" + hash);

                // Creating the postData JSON
                JSONObject postData = new JSONObject();
                postData.put("saveData", saveData);
                postData.put("saveVersion", saveVersion.toString());

                // Convert String meta data to JSON
                // The same pair rules apply as in SyncPush: a pair needs exactly one "=" to be
                // kept.
                String[] pairs = metaPost.split("&");

                for (String pair : pairs) {
                    if (!pair.isEmpty()) {  // Skip empty pairs
                        String[] values = pair.split("=");
                        if (values.length == 2) {  // Ensure valid key-value pair
                            postData.put(values[0], values[1]);
                        }
                    }
                }

                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(20000);
                con.setConnectTimeout(10000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                
                // Client identification header
                con.setRequestProperty("X-NB-Client", "TinyTrains-Android");
                // Also add to the posted data
                postData.put("client", "TinyTrains-Android");

                OutputStream os = con.getOutputStream();
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    writer.write(encodeForm(postData));
                    writer.flush();
                }
                os.close();

                // A status other than 200 leaves respString empty, which makes the parse below
                // fail and return without touching the preferences.
                int response = con.getResponseCode();
                
                if (response == HttpURLConnection.HTTP_OK) {
                    StringBuffer readBuffer = new StringBuffer("");
                    try (BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                        // Only the first line of the response is read
                        String line = in.readLine();
                        if (line != null) {
                            readBuffer.append(line);
                        }
                    }
                    respString = readBuffer.toString();
                } else {
                    Log.e("NBSync", "NBSync Push Error");
                }
            } catch (Exception e) {
                Log.e("NBSync", "NBSync Push Error", e);
            } finally {
                if (con != null) con.disconnect();
            }

            try {
                JSONObject data = null;
                try {
                    data = new JSONObject(respString);
                } catch (JSONException err) {
                    Log.e("NBSync", "Error parsing data " + err.toString());
                    return;
                }

                // The same success rule as in SyncPush applies: "success" must be exactly "Saved",
                // and "id" must parse as an int.
                if (data.has("success") && data.getString("success").equals("Saved")) {
                    // Save version
                    String saveVersionStr = data.getString("id");
                    SharedPreferences.Editor unityPrefEdit = unityPrefs.edit();
                    unityPrefEdit.putInt("NBSync_" + prefName + "_version", Integer.parseInt(saveVersionStr));
                    unityPrefEdit.putFloat("NBSyncLastPush", System.currentTimeMillis() / 1000L);
                    unityPrefEdit.apply();
                    Log.d("NBSync", "Sync push success version: " + saveVersionStr);
                } else if (data.has("error")) {
                    String error = data.getString("error");
                    Log.e("NBSync", "Sync push error: " + error);
                }
            } catch (JSONException e) {
                Log.e("NBSync", "NBSync Push Error", e);
            }
        }

        /**
         * Produces the same form encoding as SyncPush.encodeForm, which keeps the bodies sent by
         * both paths identical.
         */
        public String encodeForm(JSONObject jsonObject) throws JSONException {
            boolean isFirst = true;
            StringBuilder encodedFormBuilder = new StringBuilder();

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);

                if (isFirst) {
                    isFirst = false;
                } else {
                    encodedFormBuilder.append("&");
                }

                encodedFormBuilder.append(URLEncoder.encode(key));
                encodedFormBuilder.append("=");
                encodedFormBuilder.append(URLEncoder.encode(value.toString()));
            }

            return encodedFormBuilder.toString();
        }
    }

    public NBSync() {
        Log.e("NBSync", "NBSync constructor called");
    }

    /**
     * The package name is not a parameter: it comes from the context taken from Unity and is used
     * both for the preferences file name and as "pack_name". The call returns without pushing when
     * no context can be obtained or when a push was started within the last two seconds.
     */
    public static void NBSyncPushSave(String playerId, String host, String appName, String prefName, String metaPost, String hash, String saveData, String salt) {

        Context context = null;

        // Extract context from Unity
        try {
            // Reflection reads the static field currentActivity of com.unity3d.player.UnityPlayer,
            // so this works only inside a Unity player process, and the field must already hold an
            // Activity.
            Class<?> classType = Class.forName("com.unity3d.player.UnityPlayer");
            Field contextField = classType.getField("currentActivity");
            context = (Context) contextField.get(null);
        } catch (Exception e) {
            Log.e("NBSync", "Failed to get UnityPlayer currentActivity context", e);
            return;
        }
        
        // Check if service is already running to prevent concurrent calls
        if (isServiceRunning(context)) return;

        // Check if data is too large for WorkManager and use fallback directly
        if (!shouldUseWorkManager(saveData)) {
            // Reached only when saveData is longer than 8000 characters. The fallback then sends
            // the uncompressed save directly and synchronously, without trying WorkManager.
            Log.d("NBSync", "Data too large for WorkManager (estimated: " + estimateWorkManagerDataSize(playerId, host, appName, prefName, context.getPackageName(), metaPost, hash, saveData, salt) + " bytes), using fallback directly");
            try {
                SyncPushFallback fallback = new SyncPushFallback(context);
                fallback.pushSaveDirectly(playerId, host, appName, prefName, context.getPackageName(), metaPost, hash, saveData, salt);
                Log.d("NBSync", "Fallback sync completed successfully");
                // Mark as running to prevent concurrent calls (same logic as WorkManager path)
                String key = "NBSync_IsRunning_" + context.getPackageName();
                SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
                // A success writes the current time again, so the two-second debounce counts from
                // when the push finished.
                prefs.edit().putLong(key, System.currentTimeMillis()).apply();
            } catch (Exception e) {
                Log.e("NBSync", "Fallback failed", e);
                // Clear the running flag on error
                String key = "NBSync_IsRunning_" + context.getPackageName();
                SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
                // Writing 0 makes now - 0 exceed the debounce window, so the next call is not
                // blocked by this failed attempt.
                prefs.edit().putLong(key, 0).apply();
            }
            return;
        }

        try {
            // Log the initial data size for debugging
            int estimatedSize = estimateWorkManagerDataSize(playerId, host, appName, prefName, context.getPackageName(), metaPost, hash, saveData, salt);
            Log.d("NBSync", "Initial data size estimate: " + estimatedSize + " bytes (saveData: " + (saveData != null ? saveData.length() : 0) + " bytes)");

            // Handle large data by compression if needed
            boolean isCompressed = false;
            String finalSaveData = saveData;

            // Only saves longer than 5000 characters are compressed. For example, 7000 characters
            // compressing to 3000 switch to the compressed text with isCompressed true, while 7000
            // compressing to 7200 keep the original text with the flag false.
            if (saveData != null && saveData.length() > 5000) { // Use safe limit (5KB) to account for other parameters
                // Try compression
                try {
                    // An exception thrown inside this try, including the two thrown deliberately,
                    // is turned into a new Exception. That sends control to the outer catch, which
                    // runs the fallback with the original uncompressed saveData.
                    String compressed = compress(saveData);
                    // Ensure compression actually reduces size
                    if (compressed.length() < saveData.length()) {
                        finalSaveData = compressed;
                        isCompressed = true;
                        Log.d("NBSync", "Save data compressed from " + saveData.length() + " to " + finalSaveData.length() + " bytes (compression effective)");

                        // Final safety check after compression
                        if (finalSaveData.length() > 8000) {
                            Log.w("NBSync", "Compressed data still too large, falling back to direct call");
                            throw new Exception("Compressed data still exceeds WorkManager limit");
                        }

                        int compressedEstimate = estimateWorkManagerDataSize(playerId, host, appName, prefName, context.getPackageName(), metaPost, hash, finalSaveData, salt);
                        Log.d("NBSync", "Final data size estimate after compression: " + compressedEstimate + " bytes");
                    } else {
                        Log.d("NBSync", "Compression not effective (original: " + saveData.length() + " bytes, compressed: " + compressed.length() + " bytes), using original data");
                        // Use original data if compression made it larger
                        if (saveData.length() > 8000) {
                            Log.w("NBSync", "Original data too large even without compression, falling back to direct call");
                            throw new Exception("Data too large for WorkManager, using fallback");
                        }
                    }
                } catch (Exception e) {
                    Log.w("NBSync", "Failed to compress save data, using fallback", e);
                    // Fall back to the direct push
                    throw new Exception("Data too large for WorkManager, using fallback");
                }
            }

            // Create work data with proper types
            Data.Builder dataBuilder = new Data.Builder()
                .putString("player_id", playerId)
                .putString("host", host)
                .putString("app_name", appName)
                .putString("pref_name", prefName)
                .putString("pack_name", context.getPackageName())
                .putString("meta_post", metaPost)
                .putString("h", hash)
                .putString("saveData", finalSaveData)
                .putString("salt", salt)
                .putBoolean("isCompressed", isCompressed);
            
            // Data.Builder.build throws when the serialized data exceeds WorkManager's size limit;
            // that exception lands in the outer catch and falls back to the direct push.
            Data data = dataBuilder.build();
            
            // The request has no constraints, so WorkManager runs SyncPush on a background thread
            // as soon as it schedules it.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncPush.class)
                .setInputData(data)
                .build();

            // enqueue returns before the work runs, so the timestamp written below marks the time
            // of queuing, not the time the push completed.
            WorkManager.getInstance(context)
                .enqueue(request);
            
            Log.d("NBSync", "WorkManager job enqueued successfully");
            
            // Mark as running only on success
            String key = "NBSync_IsRunning_" + context.getPackageName();
            SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
            prefs.edit().putLong(key, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            // The fallback receives the original saveData, not finalSaveData, because
            // SyncPushFallback never decompresses.
            Log.e("NBSync", "Error enqueueing WorkManager job, trying fallback", e);
            
            // Try fallback
            try {
                Log.d("NBSync", "Attempting fallback sync...");
                SyncPushFallback fallback = new SyncPushFallback(context);
                fallback.pushSaveDirectly(playerId, host, appName, prefName, context.getPackageName(), metaPost, hash, saveData, salt);
                Log.d("NBSync", "Fallback sync completed successfully");
                // Mark as running to prevent concurrent calls (same logic as WorkManager path)
                String key = "NBSync_IsRunning_" + context.getPackageName();
                SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
                prefs.edit().putLong(key, System.currentTimeMillis()).apply();
            } catch (Exception fallbackException) {
                Log.e("NBSync", "Fallback also failed", fallbackException);
                // Clear the running flag on error
                String key = "NBSync_IsRunning_" + context.getPackageName();
                SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
                prefs.edit().putLong(key, 0).apply();
            }
        }
    }

    /**
     * Decodes the Base64 text without line wraps and inflates it in 1024-byte chunks until the
     * Inflater reports that it has finished, then reads the bytes back as UTF-8.
     */
    static public String decompress(String compressedText) {
        // Base64.decode runs outside the try, so malformed Base64 throws IllegalArgumentException
        // to the caller instead of returning "".
        byte[] compressed = Base64.decode(compressedText, Base64.NO_WRAP);
        try {

            Inflater decompresser = new Inflater();
            decompresser.setInput(compressed);

            // The output buffer starts at the compressed length and grows as inflated chunks are
            // appended.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
                    compressed.length);
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                bos.write(buf, 0, count);
            }
            bos.close();
            byte[] decomp = bos.toByteArray();
            decompresser.end();
            Log.d("NBSync", "Original: " + compressed.length);
            Log.d("NBSync", "Uncompressed: " + decomp.length);
            return new String(decomp, 0, decomp.length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        // An empty string is returned after IOException or DataFormatException, and the stack
        // trace is printed.
        return "";
    }

    /**
     * Delegates to SaveCodec.encode. NBSyncPushSave compares the length of the result with the
     * plain text, and SyncPush passes that same result to decompress when isCompressed is set.
     */
    static public String compress(String plainText) throws IOException {
        return SaveCodec.encode(plainText);
    }


    /**
     * Adds up the character counts of the non-null arguments plus a flat 200. For example,
     * 20+30+10+5+0+40+6000+16+25 gives 6146, then 6346. The result is used only in log lines.
     */
    private static int estimateWorkManagerDataSize(String playerId, String host, String appName, String prefName, String packName, String metaPost, String hash, String saveData, String salt) {
        int size = 0;
        if (playerId != null) size += playerId.length();
        if (host != null) size += host.length();
        if (appName != null) size += appName.length();
        if (prefName != null) size += prefName.length();
        if (metaPost != null) size += metaPost.length();
        if (hash != null) size += hash.length();
        if (saveData != null) size += saveData.length();
        if (salt != null) size += salt.length();
        if (packName != null) size += packName.length();
        size += 200; // Account for metadata
        return size;
    }

    /**
     * Treats a timestamp less than 2000 ms old as a push in progress. Otherwise it records now and
     * lets the caller continue: with lastRun at 10000 and now at 11500, the difference of 1500
     * blocks the call, while at 12500 the difference of 2500 lets it through and stores 12500.
     */
    private static boolean isServiceRunning(Context context) {
        long debounceTime = 2000; // 2 seconds
        String key = "NBSync_IsRunning_" + context.getPackageName();
        
        SharedPreferences prefs = context.getSharedPreferences("NBSyncPrefs", Context.MODE_PRIVATE);
        long lastRun = prefs.getLong(key, 0);
        long now = System.currentTimeMillis();
        if (now - lastRun < debounceTime) return true; // Service already running
        prefs.edit().putLong(key, now).apply();
        return false;
    }
    
    /**
     * Length thresholds: null or up to 5000 characters go to WorkManager as they are; 5001 to 8000
     * go to WorkManager after a compression attempt; more than 8000, say 9000, take the direct
     * fallback.
     */
    private static boolean shouldUseWorkManager(String saveData) {
        // Use WorkManager for all data if reasonable size
        if (saveData == null) {
            return true; // Allow WorkManager even with null data
        }
        
        // Allow WorkManager for data up to 5KB without compression
        if (saveData.length() <= 5000) {
            return true;
        }
        
        // For data larger than 5KB, check if compression can help
        if (saveData.length() > 8000) {
            // Data too large even with compression
            Log.d("NBSync", "Data too large for WorkManager even with compression: " + saveData.length() + " bytes");
            return false;
        }
        
        // Data is between 5KB and 8KB, compression might help
        Log.d("NBSync", "Data size in compression range: " + saveData.length() + " bytes, will attempt compression");
        return true;
    }

    /**
     * Returns the fixed string "hi" and reads or changes no state.
     */
    public String hi() {
        return "hi";
    }
}
