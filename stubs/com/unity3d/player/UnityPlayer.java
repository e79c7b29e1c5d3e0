// Stand-in for Unity's player, so the activities build and run without the engine.
// Only the members the activities call; the real class comes with the Unity project.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	// Delivers a message to a game object: here one log line under the tag "Unity".
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
