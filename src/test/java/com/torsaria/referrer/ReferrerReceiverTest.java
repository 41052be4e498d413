/*
 * Tests the install-referrer receiver against a local HTTP server that records every POST it gets.
 * setUp starts the server and stores its /referrer address in the app's meta-data under
 * referrer.url. broadcast delivers the Play Store intent, and each test then checks the posted
 * body, the shared preferences and loadType. The server runs on its own threads, so posts are read
 * from a blocking queue with a timeout.
 */
package com.torsaria.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /**
     * Filled by the server's handler thread with "METHOD body" strings and read by the test
     * thread, hence the blocking queue.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Application app;
    private Bundle metaData;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/referrer", exchange -> {
            posts.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Edits the package's meta-data in place, so the receiver finds this URL when the
        // broadcast is handled.
        metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("referrer.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/referrer");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void referrerIsStoredSentToTheGameAndPostedOnce() throws Exception {
        // An activity is set so that the receiver's message to the game is logged.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");

        // Decodes to utm_source=5&utm_medium=banner&utm_term. Only the source number 5 is expected
        // in the post and in loadType.
        broadcast("utm_source%3D5%26utm_medium%3Dbanner%26utm_term");

        // Waits up to ten seconds, because the post arrives on the server's thread.
        assertEquals("POST referrer_type=5&device_id=device-1", posts.poll(10, TimeUnit.SECONDS));
        assertEquals(5, ReferrerReceiver.loadType());
        assertEquals("Install Referrer.SaveType(5)", ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
        // A second referrer is not posted once one has been sent, so this poll gets nothing within
        // a second.
        broadcast("utm_source%3D5");
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        ReferrerReceiver.resetType();
        assertEquals(-1, ReferrerReceiver.loadType());
    }

    @Test
    public void deviceIdFallsBackToTheWifiMacAddress() throws Exception {
        broadcast("utm_source%3D7");
        // With no device ID set, the expected ID is a MAC-style address, with each ':' encoded as
        // %3A.
        assertEquals("POST referrer_type=7&device_id=02%3A00%3A00%3A00%3A00%3A00",
                posts.poll(10, TimeUnit.SECONDS));

        // Clearing the preferences resets the sent flag so that a new referrer is posted again.
        // The phone-state permission is then withdrawn, and the same fallback ID is expected.
        app.getSharedPreferences(ReferrerReceiver.SHARED_PREF_REFERRER, Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        broadcast("utm_source%3D8");
        assertEquals("POST referrer_type=8&device_id=02%3A00%3A00%3A00%3A00%3A00",
                posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sourceWithoutANumberOrAnEmptyReferrerIsKeptAndCountsAsSent() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(ReferrerReceiver.SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
        // A source that is not a number is stored as the string "abc", and the referrer still
        // counts as sent.
        broadcast("utm_source%3Dabc");
        assertEquals("abc", prefs.getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertTrue(prefs.getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));

        prefs.edit().clear().commit();
        // An empty referrer is marked as sent, with type -1 and no post within a second.
        broadcast("");
        assertTrue(prefs.getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
        assertEquals(-1, ReferrerReceiver.loadType());
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void withoutReferrerUrlNothingIsStored() throws Exception {
        // With the URL entry removed, the referrer is not stored and is not marked as sent.
        metaData.remove("referrer.url");

        broadcast("utm_source%3D5");

        SharedPreferences prefs = app.getSharedPreferences(ReferrerReceiver.SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
        assertNull(prefs.getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertFalse(prefs.getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
        assertEquals(-1, ReferrerReceiver.loadType());
    }

    /** Sends the install referrer broadcast as the Play Store does. */
    private void broadcast(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Delivers the broadcast to the receiver on the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
