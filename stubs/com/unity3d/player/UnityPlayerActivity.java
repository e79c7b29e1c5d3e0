// Stand-in for Unity's player activity, so the activities build and run without the engine.
// Only what the activities use; the real class comes with the Unity project.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	/**
	 * Makes no Unity player view, unlike Unity's own activity.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
