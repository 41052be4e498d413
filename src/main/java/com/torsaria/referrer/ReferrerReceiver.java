/*
 * Handles the Play Store INSTALL_REFERRER broadcast: it reads a registration URL from the app's
 * manifest meta-data, decodes the referrer query string and takes its utm_source value. That value
 * is stored as text in one preferences file; when numeric it is also saved as an int type in
 * another file through saveType, which notifies Unity. On the first referrer with a positive
 * numeric source, NetworkOperation posts the type and a device identifier to the URL, and a sent
 * flag stops any later post. loadType and resetType let Unity read and clear the saved type, using
 * CONTEXT from onReceive or the current Unity activity.
 */
package com.torsaria.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class ReferrerReceiver extends BroadcastReceiver {

    // Source Key
    public static final String KEY_SOURCE_SENT_STATUS = "key_source_sent";
    /**
     * Key in SHARED_PREF_REFERRER holding the raw utm_source text.
     */
    public static final String KEY_SOURCE_TYPE_STRING = "key_source_type_string";

    private static final String SOURCE_PARAM = "utm_source";
    public static final String SHARED_PREF_REFERRER = "SHARED_PREF_REFERRER";

    /**
     * Set from the "referrer.url" meta-data in onReceive and read by NetworkOperation on its
     * background thread.
     */
    public static String URL_REGISTER_REFERRER = "";

    /**
     * Shared by the static methods: set by onReceive, or taken from the Unity activity on first
     * use, and reused afterwards.
     */
    private static Context CONTEXT = null;
    private static final String PREF_KEY = "ReferrerReceiver.PREF_KEY";
    private static final String TYPE_SAVE_KEY = "ReferrerReceiver.TYPE_SAVE_KEY";

    private static void saveType(int type){

        // With neither a broadcast context nor a Unity activity, the type is not saved.
        if(CONTEXT == null) {
            CONTEXT = UnityPlayer.currentActivity;

            if (CONTEXT == null) {
                return;
            }
        }

        try{
            SharedPreferences settings = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(TYPE_SAVE_KEY, type);
            editor.commit();

            if(UnityPlayer.currentActivity != null) {
                // Unity is told only when an activity exists; the message carries the type as
                // decimal text, such as "3".
                UnityPlayer.UnitySendMessage("Install Referrer", "SaveType", String.valueOf(type));
            }
        }
        catch(Exception ex){
        }
    }

    // タイプを取り出し
    public static int loadType() {
        if(CONTEXT == null) {
            CONTEXT = UnityPlayer.currentActivity;

            if (CONTEXT == null) {
                // -1 means no context, nothing saved, or a failed read alike.
                return -1;
            }
        }

        int ret = -1;

        try{
            final SharedPreferences prefs = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            ret = prefs.getInt(TYPE_SAVE_KEY, -1);
        }
        catch(Exception ex){}

        return ret;
    }


    public static void resetType(){

        if(CONTEXT == null) {
            CONTEXT = UnityPlayer.currentActivity;

            if (CONTEXT == null) {
                return;
            }
        }

        try{
            SharedPreferences settings = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Writes the same -1 that loadType returns for a missing value.
            editor.putInt(TYPE_SAVE_KEY, -1);
            editor.commit();

        }
        catch(Exception ex){
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        CONTEXT = context;

        try {
            if (intent != null) {
                // Any other broadcast action is ignored.
                if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                    // Get register url
                    try {
                        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        if (ai != null) {
                            Bundle bundle = ai.metaData;
                            URL_REGISTER_REFERRER = bundle.getString("referrer.url");
                            // Without a non-empty URL nothing is stored, saved or sent.
                            if(URL_REGISTER_REFERRER != null && URL_REGISTER_REFERRER.length() > 0) {
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (PackageManager.NameNotFoundException e) {}


                    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_REFERRER, Context.MODE_PRIVATE);

                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String uid = null;
                    try {
                        // May throw SecurityException without phone-state permission, leaving uid
                        // null.
                        uid = tManager.getDeviceId();
                    } catch (SecurityException e) {}

                    // A null or empty device id falls back to the Wi-Fi MAC address.
                    if(uid == null || !(0 < uid.length())) {
                        // 端末IDが取れない場合はMACアドレスを使う
                        WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wInfo = wfm.getConnectionInfo();
                        uid = wInfo.getMacAddress();
                    }

                    String str = intent.getStringExtra("referrer");
                    if(str != null && str.length() > 0) {
                        // "utm_source%3D5%26x%3D1" decodes to "utm_source=5&x=1" and maps to
                        // {utm_source=5, x=1}.
                        Map<String, String> params = getQueryMap(URLDecoder.decode(str, "UTF-8"));
                        // Null when the referrer has no utm_source; that null is then stored as
                        // the string value.
                        String referrerId = params.get(SOURCE_PARAM);

                        // Set the value of the source type to shared preferences
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(KEY_SOURCE_TYPE_STRING, referrerId).commit();

                        // Check either the source is sent or not, The source is sent only once
                        final boolean isSourceSent = prefs.getBoolean(KEY_SOURCE_SENT_STATUS, false);
                        // Stays 0 when the source is missing or not numeric, so neither saveType
                        // nor the post happens.
                        int referrerIdInt = 0;

                        try {
                            referrerIdInt = Integer.parseInt(referrerId);

                            // ** Save the Type
                            saveType(referrerIdInt);
                        } catch (NumberFormatException e) {
                        }
                        // Every branch below sets the flag, so after the first referrer no later
                        // one posts: a first source of "abc" sets it without posting, and a later
                        // "5" is never sent.
                        if (!isSourceSent) {
                            if (referrerIdInt > 0) {
                                NetworkOperation task = new NetworkOperation();
                                // params[0] is the type as text and params[1] the device id, which
                                // may be null.
                                task.execute("" + referrerIdInt, uid);
                                prefs.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
                            } else {
                                prefs.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
                            }
                        }
                    } else {
                        // A broadcast with no referrer text also marks the source as sent.
                        prefs.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Splits "a=1&b=2" into {a=1, b=2}. A repeated name keeps its last value, and text after a
     * second "=" is dropped. A name with nothing after it, or no "=", gets the value "".
     */
    private Map<String, String> getQueryMap(String query)
    {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=").length > 1 ? param.split("=")[1] : "";
            map.put(name, value);
        }
        return map;
    }

    /**
     * Posts referrer_type and device_id off the main thread.
     */
    private class NetworkOperation extends AsyncTask<String, String, Void> {
        protected Void doInBackground(String... params) {
            // Rechecked here because the static URL is read later on another thread.
            if(URL_REGISTER_REFERRER != null && URL_REGISTER_REFERRER.length() > 0) {
                RestWebServiceClient service = new RestWebServiceClient(URL_REGISTER_REFERRER);
                Log.i("URL_REGISTER_REFERRER:", URL_REGISTER_REFERRER + " device_id:" + params[1]);

                List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
                postParam.add(new BasicNameValuePair("referrer_type", params[0] + ""));
                // Appending "" turns a null device id into the text "null".
                postParam.add(new BasicNameValuePair("device_id", params[1] + ""));

                service.webPost("", postParam);
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }
}
