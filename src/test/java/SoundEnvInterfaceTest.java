/*
 * Checks, for each of the two activities, what reaches Unity as log lines under the tag "Unity"
 * when headset plugs, volume keys, the dialog and the audio calls are exercised. The runner makes
 * one instance per class listed in activities(). Every test starts with launch, which seeds the
 * wired-headset state, builds the activity with focus and moves the clock 100 ms on. Inputs then
 * go through plug, unityCalls or onKeyDown, and sent drains the log so that each assertion sees
 * only what the last step produced.
 */
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyroRia.FPTsukuren1409.AndroidInterface1409;
import jp.co.melvinor.android.alzakera.AndroidInterfaceCapTsukuren1409;

/** The jobs of both activities, each launched by Robolectric; Unity's scripts are called by name. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundEnvInterfaceTest {
	/**
	 * Each string is what the UnityPlayer stub logs for an empty message: object, then method,
	 * then the message in brackets.
	 */
	private static final String OUT = "SoundEnvInterface.OnHeadPhonePluggedOut()";
	private static final String IN = "SoundEnvInterface.OnHeadPhonePluggedIn()";
	private static final String VOLUME = "SoundEnvInterface.OnVolumeButtonPressed()";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> activities() {
		// Each inner array is one set of constructor arguments; the test name "{0}" shows the
		// activity class.
		return asList(new Object[][] {{AndroidInterface1409.class}, {AndroidInterfaceCapTsukuren1409.class}});
	}

	private final Class<? extends Activity> activityClass;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioManager audio;

	public SoundEnvInterfaceTest(Class<? extends Activity> activityClass) {
		this.activityClass = activityClass;
	}

	private void launch(boolean wiredHeadsetOn) {
		// Set before the activity is built, so its launch reads this headset state.
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setWiredHeadsetOn(wiredHeadsetOn);
		controller = Robolectric.buildActivity(activityClass).setup().windowFocusChanged(true);
		activity = controller.get();
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Lets a plug made right after launch be judged by headset state rather than dropped for
		// arriving too soon.
		SystemClock.sleep(100);
	}

	private void unityCalls(String script, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		// Reflection needs the exact parameter types, here one String.class per argument, and none
		// for no-argument scripts. The cast spreads args as separate arguments instead of passing
		// the whole array as one.
		activityClass.getMethod(script, types).invoke(activity, (Object[]) args);
		// Idling runs whatever the call posted, such as showing a dialog, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What reached SoundEnvInterface since the last call. */
	private List<String> sent() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		// Clears the logs of every tag, so the next call sees only what was logged after this one.
		ShadowLog.clear();
		return messages;
	}

	/** A headset event as the system sends it: "state" 1 plugged in, 0 pulled out. */
	private List<String> plug(int state) {
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// The broadcast is delivered on the main looper, so it reaches the receiver only when the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return sent();
	}

	@Test
	public void launchSeedsTheFlagFromTheWiredHeadset() {
		launch(false);
		// Launched unplugged, a pull-out is no change, so nothing is sent.
		assertEquals("the seeded state, as the sticky broadcast repeats it", emptyList(), plug(0));
	}

	@Test
	public void resumeAndInitHeadPhonePluggedOutRereadTheHeadset() throws Exception {
		launch(false);
		audio.setWiredHeadsetOn(true);
		controller.pause().resume();
		// Resume reread the headset as plugged in, so a pull-out is now a change.
		assertEquals(asList(OUT), plug(0));
		SystemClock.sleep(100);
		unityCalls("initHeadPhonePluggedOut");
		// That pull-out set the flag back to out, and initHeadPhonePluggedOut rereads the headset,
		// which still reads as plugged in. The next pull-out is therefore sent again.
		assertEquals(asList(OUT), plug(0));
	}

	@Test
	public void plugEventsAlternateAndAreDebouncedAndNeedFocus() {
		launch(false);
		assertEquals(asList(IN), plug(1));
		SystemClock.sleep(100);
		assertEquals(asList(OUT), plug(0));
		SystemClock.sleep(30);
		// 30 ms after the last event, which falls inside the 50 ms window, so it is dropped.
		assertEquals(emptyList(), plug(1));
		SystemClock.sleep(30);
		assertEquals("within 50 ms of a dropped event", emptyList(), plug(0));
		SystemClock.sleep(100);
		controller.windowFocusChanged(false);
		// Sends nothing while unfocused, but per the message below it still sets the flag to in.
		assertEquals(emptyList(), plug(1));
		controller.windowFocusChanged(true);
		SystemClock.sleep(100);
		assertEquals("the unfocused event set the flag", asList(OUT), plug(0));
		activity = controller.recreate().windowFocusChanged(true).get();
		SystemClock.sleep(100);
		// The recreated activity is seeded unplugged, so IN arrives. It arrives once only, because
		// a receiver left behind by the old activity would log a second line.
		assertEquals("the destroyed activity's receiver is gone", asList(IN), plug(1));
	}

	@Test
	public void volumeKeysStepTheAlarmVolumeUpAndDown() {
		launch(false);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Each volume key moves the alarm stream by one step and sends one VOLUME message.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(asList(VOLUME), sent());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(asList(VOLUME), sent());
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// A key that is not a volume key leaves the alarm level alone and sends nothing.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(emptyList(), sent());
	}

	@Test
	public void generatePopShowsAnUncancelableDialogWhoseButtonsSendSetResult() throws Exception {
		launch(false);
		unityCalls("GeneratePop", "Title", "Message", "Yes", "No", "Next");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		List<String> texts = new ArrayList<>();
		// Positive, neutral and negative give SetResult 0, 1 and 2. Idling after each click logs
		// its result before the next click.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
			texts.add(dialog.getButton(button).getText().toString());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(asList("Yes", "No", "Next"), texts);
		assertEquals(asList("SoundEnvInterface.SetResult(0)", "SoundEnvInterface.SetResult(1)",
				"SoundEnvInterface.SetResult(2)"), sent());
	}

	@Test
	public void setAudioFocusRequestsMusicGainAndRestoreAudioFocusAbandonsIt() throws Exception {
		launch(false);
		unityCalls("setAudioFocus");
		ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		AudioManager.OnAudioFocusChangeListener notAbandoned = focusChange -> { };
		// The dummy non-null value makes the later assertNull prove that restoreAudioFocus
		// abandoned focus, and that it passed a null listener.
		ReflectionHelpers.setField(shadowOf(audio), "lastAbandonedAudioFocusListener", notAbandoned);
		unityCalls("restoreAudioFocus");
		assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setMuteOffUnmutesMusic() throws Exception {
		launch(false);
		// Starting muted is what lets the assertion show that SetMuteOFF unmuted music.
		shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		unityCalls("SetMuteOFF");
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
