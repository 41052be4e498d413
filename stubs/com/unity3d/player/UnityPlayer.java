/*
 * Stand-in for the Unity engine's UnityPlayer, used only to compile and test this plug-in.
 * Unity supplies the real class when it loads the plug-in; this one is left out of the built jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The Unity activity, set by whoever plays Unity's part. */
    public static Activity currentActivity;

    /** Logs the message that Unity would hand to the game object's method. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
    }
}
