/*
 * Runs each activity through one scripted session under Robolectric and asserts nothing; it only
 * prints. play launches the activity with window focus, calls its Unity-facing methods by
 * reflection, and opens a dialog through GeneratePop. It then fakes a headset plug broadcast, a
 * volume-up key and a tap on the positive button. Work that these steps post only runs when the
 * main looper is idled, so each such step is followed by idle().
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.cyroRia.FPTsukuren1409.AndroidInterface1409;
import jp.co.melvinor.android.alzakera.AndroidInterfaceCapTsukuren1409;

/**
 * The start: for each activity, launched as its own app, plays Unity's and the device's part and
 * prints what reached "SoundEnvInterface" (the "Unity" lines). Run: mvn -q test -Dtest=SoundEnvExample
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEnvExample {
	@Test
	public void androidInterface1409() throws Exception {
		play(AndroidInterface1409.class);
	}

	@Test
	public void androidInterfaceCapTsukuren1409() throws Exception {
		play(AndroidInterfaceCapTsukuren1409.class);
	}

	private void play(Class<? extends Activity> activityClass) throws Exception {
		// Set before the launch, so lines logged during setup are printed too.
		ShadowLog.stream = System.out;
		System.out.println("== " + activityClass.getSimpleName());
		// Window focus is given because SoundEnvInterfaceTest shows that headset events arriving
		// while the window is unfocused send nothing to Unity.
		Activity activity = Robolectric.buildActivity(activityClass).setup().windowFocusChanged(true).get();

		// Unity's scripts call the activity's methods by name.
		for (String script : new String[] {"setAudioFocus", "restoreAudioFocus", "SetMuteOFF", "initHeadPhonePluggedOut"}) {
			// getMethod with no parameter types finds only public no-argument methods; any other
			// signature throws NoSuchMethodException and fails the run.
			activityClass.getMethod(script).invoke(activity);
		}
		// The arguments are the title and the message, then the labels for the positive, neutral
		// and negative buttons, in the order SoundEnvInterfaceTest checks.
		activityClass.getMethod("GeneratePop", String.class, String.class, String.class, String.class, String.class)
				.invoke(activity, "Sound", "Headphones are recommended.", "Yes", "No", "Later");
		shadowOf(Looper.getMainLooper()).idle();

		// The device: a headset plug, a volume key, a tap on the dialog's positive button.
		SystemClock.sleep(100);
		// The sleep just before this moves Robolectric's clock 100 ms on, past the 50 ms in which
		// the tests show plug events being dropped; "state" 1 means plugged in.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers the button click through a posted message, so the listener runs only
		// once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
