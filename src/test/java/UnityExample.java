/*
 * Runs one Robolectric scenario that drives the permission plug-in and the install-referrer
 * receiver in the order a game would. It uses the same activity throughout and prints each step to
 * standard output. answerAsTheSystem answers each pending permission request, and idle runs
 * whatever the main looper has queued between steps. The output is printed for reading; nothing is
 * asserted.
 */
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.beldavan.runtimepermissions.RuntimePermissions;
import com.torsaria.referrer.ReferrerReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: the game's activity, its scripts' calls, the player's
 * press on the dialog, Android's permission screen and the Play Store's referrer broadcast.
 * Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Two permissions, so answerAsTheSystem grants the first and denies the second.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    @Test
    public void playTheGame() {
        // Routes android.util.Log to the console, which includes the UnitySendMessage lines
        // written by UnityPlayer.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Publishes the activity the way Unity does before any script calls into the plug-in.
        UnityPlayer.currentActivity = activity;

        System.out.println("-- requestPermissions without the dialog");
        // The first argument false skips the explanation dialog, so the title, message and button
        // text can be null.
        RuntimePermissions.requestPermissions(false, "Permissions", null, null, null, PERMISSIONS);
        answerAsTheSystem(activity);

        System.out.println("-- requestPermissions with the dialog");
        RuntimePermissions.requestPermissions(true, "Permissions", "Permissions",
                "The camera takes photos; the microphone records sound.", "OK", PERMISSIONS);
        // Lets the dialog be shown before the test reads the latest dialog and presses its
        // positive button.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerAsTheSystem(activity);

        System.out.println("-- the Play Store's install referrer");
        // The extra is percent-encoded: %3D is '=' and %26 is '&', so it reads
        // utm_source=5&utm_medium=banner. setPackage keeps the broadcast inside this app.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source%3D5%26utm_medium%3Dbanner"));
        // Delivers the broadcast to its receiver before loadType is read.
        idle();
        System.out.println("loadType() = " + ReferrerReceiver.loadType());
        // resetType is followed by a second loadType so the output shows the value before and
        // after the reset.
        ReferrerReceiver.resetType();
        System.out.println("after resetType(), loadType() = " + ReferrerReceiver.loadType());
    }

    /** Grants the first permission asked and denies the rest, as the permission screen would. */
    private static void answerAsTheSystem(Activity activity) {
        // Expects a permission request to be pending. Idling first lets an activity start that was
        // posted to the looper become visible.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The new array is all zeros, which is PERMISSION_GRANTED. The loop starts at index 1, so
        // the two names here give results {0, -1}.
        int[] results = new int[names.length];
        for (int index = 1; index < names.length; index++) {
            results[index] = PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the callbacks queued by the result so their messages are logged before the next
        // step.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
