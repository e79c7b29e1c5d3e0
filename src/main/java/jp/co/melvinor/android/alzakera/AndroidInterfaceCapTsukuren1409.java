package jp.co.melvinor.android.alzakera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Activity that forwards headphone plug changes, volume key presses and dialog choices to the
 * Unity object "SoundEnvInterface".
 */
public class AndroidInterfaceCapTsukuren1409 extends UnityPlayerActivity{
	private boolean isHeadPhonePluggedOut = false;
	private AudioManager mAudioManager;
	public BroadcastReceiver mReceiver = null;
	/**
	 * Starts at construction time, so an event within 50 ms of creating the activity is also
	 * dropped.
	 */
	private long oldTime = System.currentTimeMillis();
	private static AndroidInterfaceCapTsukuren1409 mInstance = null;

	public void onCreate(Bundle savedInstanceState) {
		mInstance = this;

		// 通常のロードを実行
		super.onCreate(savedInstanceState);

		// AudioManagerのインスタンスを取得
		mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);

		//ブロードキャストレシーバーを初期化
		initializeBroadCastReceiver();

		// Seeds the flag from the real headset state; after this each plug event sets it.
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();

	}

	protected void onResume() {
		//もう一度設定を取得し直す
		super.onResume();
		// Re-read on every resume so a flag that a dropped event left behind is reset from the
		// real headset state.
		initHeadPhonePluggedOut();
	}

	protected void onDestroy() {
		// Registered in onCreate, so released here before the activity goes.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// フォーカス
	public void setAudioFocus(){

		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	// フォーカス
	public void restoreAudioFocus(){
		// Passes null to match the null listener used when focus was requested.
		mAudioManager.abandonAudioFocus(null);
	}
	public void initHeadPhonePluggedOut(){
		isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
	}

	private void initializeBroadCastReceiver()
	{
		// ヘッドセット抜き差しイベントを取得するBroadcastReceiverを登録
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 前回の呼び出しから50ms以内のイベントは処理しない
				long nowTime = System.currentTimeMillis();
				long dif = nowTime - oldTime;
				if(dif < 50){
					// Updated even on a dropped event, so a burst keeps being dropped: with events
					// at 0, 30 and 70 ms, both later ones are skipped since 70 - 30 = 40.
					oldTime = nowTime;
					return;
				}
				oldTime = nowTime;

				// 抜き差しによってフラグ管理メンバを変更する
				boolean pluggedOut = intent.getIntExtra("state", 0) == 0;
				if(UnityPlayer.currentActivity.hasWindowFocus() && pluggedOut && !isHeadPhonePluggedOut){
					isHeadPhonePluggedOut = true;
					// ヘッドフォンが抜けたのでコールバック関数を呼ぶ
					UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
				} else if(UnityPlayer.currentActivity.hasWindowFocus() && !pluggedOut && isHeadPhonePluggedOut) {
					isHeadPhonePluggedOut = false;
					// ヘッドフォンが刺さったのでコールバック関数を呼ぶ
					UnityPlayer.UnitySendMessage("SoundEnvInterface","OnHeadPhonePluggedIn", "");
				}
				else{
					// Without focus, or when the event repeats the stored state (as the sticky broadcast
					// on registering does), nothing is sent and the flag takes the event's state.
					isHeadPhonePluggedOut = pluggedOut;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		super.registerReceiver(mReceiver, filter);
	}

	public void SetMuteOFF(){
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	//ボリュームボタンが押された場合はアラームのボリュームを変更する
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			// Alarm index one step up or down, capped at the alarm maximum; the system keeps it at
			// or above the alarm minimum.
			int nextVolIndex = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? nowVolIndex + 1 : nowVolIndex - 1;
			if (nextVolIndex > maxVolIndex) {
				nextVolIndex = maxVolIndex;
			}

			// Written to the alarm stream with flags 0, so no volume UI or sound; super still
			// handles the key afterwards.
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nextVolIndex, 0);
			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
			result = super.onKeyDown(keyCode, event);
		}
		else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void GeneratePop(final String title, final String mess, final String yes, final String no, final String nextNo) {
		// 別スレッドから UI スレッドに UI 操作のリクエストを出す
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// SetResult values: "0" positive, "1" neutral, "2" negative.
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
					}
				};
				DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
					}
				};
				DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(title)                      // ダイアログの上方に表示するテキストを格納
						.setMessage(mess)                    // ダイアログの内容部分に表示するテキストを格納
						.setPositiveButton(yes, posListener) // OKボタンに表示する文字列とリスナーを指定
						.setNeutralButton(no, negListener)   // 2つ目のボタンに表示する文字列とリスナーを指定
						.setNegativeButton(nextNo, nextListener)   // 3つ目のボタンに表示する文字列とリスナーを指定
						.show();
				dialog.setCanceledOnTouchOutside(false);
				// Not cancelable, so back or an outside touch cannot close it without a SetResult.
				dialog.setCancelable(false);

			}
		});
	}

}
