/*
 * Tests RuntimePermissions under Robolectric, reading its replies to the game from the log lines
 * that UnityPlayer.UnitySendMessage writes. Each test starts an activity, sets it as Unity's
 * current one, calls requestPermissions, and then plays the system permission screen through
 * answer. The tests pin down which permissions are asked, the dialog's text and behaviour,
 * survival across activity recreation, and the exact message strings. The message format is
 * "Game.Method(name,result;name,result)".
 */
package com.beldavan.runtimepermissions;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";

    /**
     * The controller is kept so that recreate can rebuild the activity. activity always points at
     * the newest instance.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void asksOnlyDeniedPermissionsAndSendsTheResult() {
        // CONTACTS is already held, so of CAMERA, CONTACTS and AUDIO only CAMERA and AUDIO are
        // asked, in their original order.
        shadowOf(activity.getApplication()).grantPermissions(CONTACTS);
        RuntimePermissions.requestPermissions(false, "Game", null, null, null,
                new String[] {CAMERA, CONTACTS, AUDIO});

        // 0 means granted and -1 means denied, so the reply pairs each name with its result in the
        // order given.
        String[] asked = answer(new String[] {CAMERA, AUDIO}, new int[] {0, -1});

        assertArrayEquals(new String[] {CAMERA, AUDIO}, asked);
        assertEquals(List.of("Game.OnRequestPermissionsResultRoot(" + CAMERA + ",0;" + AUDIO + ",-1)"),
                unityMessages());
        // After the result arrives, nothing is left attached to the activity's content container.
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void dialogShowsTextAndItsButtonStartsTheRequest() {
        // With true, the dialog comes first, and the title, message and button text come from
        // these arguments.
        RuntimePermissions.requestPermissions(true, "Game", "Title", "Why", "Go", new String[] {CAMERA});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Title", shown.getTitle().toString());
        assertEquals("Why", shown.getMessage().toString());
        assertEquals("Go", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so the only way on is the button. No request is started until it is
        // pressed, as the next check shows.
        assertFalse(shown.isCancelable());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertArrayEquals(new String[] {CAMERA}, answer(new String[] {CAMERA}, new int[] {0}));
        assertEquals(List.of("Game.OnRequestPermissionsResultRoot(" + CAMERA + ",0)"), unityMessages());
    }

    @Test
    public void dialogAndPendingRequestSurviveTheActivityBeingRecreated() {
        RuntimePermissions.requestPermissions(true, "Game", "Title", "Why", "Go", new String[] {CAMERA});
        idle();
        // The activity is recreated while the dialog is up. The press then goes to the dialog
        // shown on the new activity.
        recreate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The activity is recreated again while the system request is pending. The result is
        // delivered to the new instance and must still produce exactly one message and no second
        // request.
        recreate();

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {0}));
        idle();

        assertEquals(List.of("Game.OnRequestPermissionsResultRoot(" + CAMERA + ",0)"), unityMessages());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nothingToAskIsReportedAsAlreadyGranted() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[] {CAMERA});
        // Two routes with nothing to ask: every permission is already held, or the array is empty.
        // Even when the dialog is requested, both report OnAlreadyPermissionsRoot with an empty
        // message and start no request.
        RuntimePermissions.requestPermissions(true, "Game", null, null, null, new String[0]);
        idle();

        assertEquals(List.of("Game.OnAlreadyPermissionsRoot()", "Game.OnAlreadyPermissionsRoot()"),
                unityMessages());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nullAndEmptyEntriesAreNotAsked() {
        // null and "" entries are skipped, so only AUDIO reaches the system request.
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[] {null, "", AUDIO});

        assertArrayEquals(new String[] {AUDIO}, answer(new String[] {AUDIO}, new int[] {-1}));
    }

    @Test
    public void resultDropsEmptyNamesAndRejectsMismatchedLengths() {
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[] {CAMERA, AUDIO});
        // A result name that is empty is left out of the message, leaving only "AUDIO,-1".
        answer(new String[] {"", AUDIO}, new int[] {0, -1});
        RuntimePermissions.requestPermissions(false, "Game", null, null, null, new String[] {CAMERA, AUDIO});
        // Two names with one result do not match, so the message is sent with an empty list:
        // "Game.OnRequestPermissionsResultRoot()".
        answer(new String[] {CAMERA, AUDIO}, new int[] {0});

        assertEquals(List.of("Game.OnRequestPermissionsResultRoot(" + AUDIO + ",-1)",
                "Game.OnRequestPermissionsResultRoot()"), unityMessages());
    }

    /** Answers the pending system request as Android's permission screen would; returns what it asked. */
    private String[] answer(String[] names, int[] results) {
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
        // Returns the names the plug-in put in its request, not the names passed in, so tests can
        // check what was actually asked.
        return request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** Recreates the activity, as a rotation does; Unity points currentActivity at the new one. */
    private void recreate() {
        // recreate builds a new activity instance, so the field and Unity's pointer are both
        // updated to it before idling.
        activity = controller.recreate().get();
        UnityPlayer.currentActivity = activity;
        idle();
    }

    /**
     * Collects the messages logged under the tag UnitySendMessage, in order. Each has the form
     * gameObject.method(message).
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
