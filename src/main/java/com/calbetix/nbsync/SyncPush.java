/*
 * Runs as a background service that pushes a player's stored save to a sync server for each intent
 * it receives. It reads the save string from a per-package preferences file, strips
 * marker-delimited segments and two player fields, encodes it with SaveCodec, and posts it along
 * with extra form fields. The request URL carries a random nonce and an MD5 signature over the
 * app, player, nonce, data and two secrets. The server's first response line is parsed as JSON,
 * and the stored version and push time are updated only when its reply hash checks out; any
 * failure logs and leaves preferences unchanged.
 */
package com.calbetix.nbsync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import codec.SaveCodec;

public class SyncPush extends IntentService {

    /**
     * The name passed to IntentService names its worker thread.
     */
    public SyncPush() {
		super("SyncPush");
	}

	/** Uploads the stored save data to the sync server and stores the version it returns */
	private void push (Intent intent) {
		Log.d("NBSync", "Pushing");
		
		String player_id = intent.getStringExtra("player_id");
		String player_secret = intent.getStringExtra("player_ss");

		String host = intent.getStringExtra("host");
		String host_ss = intent.getStringExtra("host_ss");
		String app_name = intent.getStringExtra("app_name");
		String pref_name = intent.getStringExtra("pref_name");
		String pack_name = intent.getStringExtra("pack_name");
		String meta_post = intent.getStringExtra("meta_post");
		
		SharedPreferences user_prefs = getSharedPreferences(pack_name+".v2.playerprefs", Context.MODE_PRIVATE);
		
		// Defaults to 0 before any successful push; it is sent as the saveVersion field.
		Integer version = user_prefs.getInt("NBSync_" + pref_name + "_version", 0);
		// With no stored save, an empty string is still encoded and pushed.
		String save_1_raw = user_prefs.getString(pref_name, "");
    	
		String serverResponse = "";
		String savedata_1 = null;
		HttpURLConnection conn = null;
		
		// The non-greedy .*? removes each marker pair separately: "a[Pslt]x[Pslt]b[Pslt]y[Pslt]"
		// becomes "ab".
		String save_1 = URLDecoder.decode(save_1_raw).replaceAll("\\[Pslt].*?\\[Pslt]", "");
    	save_1 = save_1.replaceAll("\\[Peml].*?\\[Peml]", "");
    	
    	// remove playerS and playerE
    	save_1 = save_1.replaceAll(",\"playerS\":\".*?\"", "");
    	save_1 = save_1.replaceAll(",\"playerE\":\".*?\"", "");
    	// The null form of playerE needs its own pattern; all three patterns need a leading comma,
    	// so a field that opens its object is kept.
    	save_1 = save_1.replaceAll(",\"playerE\":null", "");

    	save_1 = save_1.replaceAll("\\[pS].*?\\[pS]", "");
    	save_1 = save_1.replaceAll("\\[pE].*?\\[pE]", "");
    	
		try {
			// An encoding failure ends the push without logging or any request.
			savedata_1 = SaveCodec.encode(save_1);
		} catch (IOException e) {
			return;
		}
        
		// The same nonce goes into the URL, the request hash and the reply check, so it must not
		// be regenerated between them.
		Double nonce = new SecureRandom().nextDouble();

		String push_hash;
		try {
			// The concatenation order must match the server's; there is no separator between nonce
			// and save data.
			push_hash = md5(app_name + "/" + player_id + "/" + nonce.toString() + savedata_1 + player_secret + host_ss);
		} catch (NoSuchAlgorithmException e) {
			Log.e("NBSync", "NBSync Push Error");
			return;
		}

		try {
			URL url = new URL(host + "/sync/push/" + app_name + "/" + player_id + "/" + nonce + "/" + push_hash); 
			
			JSONObject postDataJson = new JSONObject();
			postDataJson.put("saveData", savedata_1);
			postDataJson.put("saveVersion", version.toString());
			
			// Pieces must be exactly key=value: "a=b=c" and "a=" are both dropped. A null
			// meta_post throws here and ends in the general catch below.
			String[] keyVals = meta_post.split("&");
			
			for (String keyVal : keyVals) {
				if (keyVal.isEmpty()) continue;
				String[] cmp = keyVal.split("=");
				if (cmp.length != 2) continue;
				postDataJson.put(cmp[0], cmp[1]);
			}
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(20000 /* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			
			String encodedPost = encodeForm(postDataJson);
			
			writer.write(encodedPost);
			writer.flush();
			writer.close();
			os.close();
			
			// On a non-200 code serverResponse stays empty, so the JSON parse below fails and the
			// push ends.
			int response_code = conn.getResponseCode(); 
			if (response_code == HttpURLConnection.HTTP_OK) {
				       
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				// only the first line of the response is used
				StringBuffer response = new StringBuffer("");
				String responseLine = in.readLine();
				if (responseLine != null) {
					response.append(responseLine);
				}
				in.close();
	
				serverResponse = response.toString();			
			}
			else {
				Log.e("NBSync", "NBSync Push Error");
			}			
			
		} catch (Exception e) {
			Log.e("NBSync", "NBSync Push Error");
		} finally {
			if (conn != null) conn.disconnect();
		}
		
		
		JSONObject json = null;
		
		
		try {
			json = new JSONObject(serverResponse);
		} catch (JSONException e) {
			Log.e("NBSync", "Error parsing data " + e.toString());
			return;
		}
		
		try {
			
			if (json.has("success") && json.getString("success").equals("Saved")) {
				String reply_hash = json.getString("h");
				String new_version = json.getString("id");
				
				// Only a reply hash matching one rebuilt from this request's nonce and the
				// returned id updates preferences.
				if (reply_hash.equals(md5(player_id + nonce + new_version + player_secret + host_ss))) {
					SharedPreferences.Editor editor = user_prefs.edit();
					editor.putInt("NBSync_" + pref_name + "_version", Integer.parseInt(new_version));
					// Integer division gives whole seconds since the epoch.
					editor.putFloat("NBSyncLastPush", System.currentTimeMillis()/1000);
					editor.commit();
					
					Log.d("NBSync", "Sync push success version: " + new_version);
				}
				else {
					Log.d("NBSync", "Sync push responsed verifcation failed");
				}
			}
			else if (json.has("error")) {
				Log.e("NBSync", "Sync push error: " + json.getString("error"));
			}
			
		} catch (JSONException e) {
			Log.e("NBSync", "NBSync Push Error");
		} catch (NoSuchAlgorithmException e) {
			Log.e("NBSync", "NBSync Push Error");
		}
	}
	
	/**
	 * Returns 32 lowercase hex characters; getBytes uses the platform's default charset.
	 */
	public String md5(String data) throws NoSuchAlgorithmException {
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		
		md.update(data.getBytes());
		byte[] md5hash = md.digest();
		
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < md5hash.length; i++) {
			// Masking turns the signed byte into 0 to 255, so byte -1 yields "ff", and the padding
			// loop turns 0x0a into "0a".
			int halfbyte = 0xFF & md5hash[i];
			String hex = Integer.toHexString(halfbyte);
			while (hex.length() < 2) 
				hex = "0" + hex;
			hexString.append(hex);
		}		
		return hexString.toString();
	}	
	
    /**
     * Joins every JSONObject entry, in its key iteration order, as UTF-8 URL-encoded key=value
     * pairs separated by &; an empty object gives "".
     */
    public String encodeForm(JSONObject params) throws UnsupportedEncodingException, JSONException {
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

		Iterator<String> iter = params.keys();
		
		while (iter.hasNext()) {
		    String key = iter.next();
		    Object value = params.get(key);
		
		    if (first)
		        first = false;
		    else
		        result.append("&");
		
		    result.append(URLEncoder.encode(key, "UTF-8"));
		    result.append("=");
		    result.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		
		return result.toString();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		push(intent);
	}
}
