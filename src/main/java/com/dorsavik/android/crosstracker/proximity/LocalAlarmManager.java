/*
 * Drives the phone's own alerts for one tracker through MediaPlayer, the Vibrator and a
 * notification used for its light. At most one sound plays at a time, because every play first
 * releases the previous player, and closeLocalAlarm stops sound, vibration and light together.
 * Each instance takes its own notification id from a static counter, so cancelling one tracker's
 * light leaves another's on. The local, remote and zone flags are state for callers; of the three,
 * only the local one is set by the alarm methods here.
 */
package com.dorsavik.android.crosstracker.proximity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.dorsavik.android.crosstracker.utility.DebugLogger;

/**
 * Rings the phone for one tracker: the short notice, the find alarm and the loss alarm, each as
 * sound, vibration and light. It also keeps the flags of the tracker's own alarm and of the
 * out-of-range alarm.
 */
public class LocalAlarmManager {
	private static final String TAG = "LocalAlarmManager";

	/** The two kinds of alarm openLocalAlarm is asked for. */
	public static final int FIND_ALARM = 0;
	public static final int DISCONNECT_ALARM = 1;

	/** How setRemoteAlarm changes the tracker alarm flag. */
	public static final int CONVERT_SETFLAG = 0;
	public static final int CLEAR_SETFLAG = 1;

	/**
	 * The notice is one 500 ms buzz; the alarm pattern waits 0 ms, buzzes 1000 ms, then pauses
	 * 1000 ms.
	 */
	private static final long NOTICE_VIBRATE_TIME = 500;
	private static final long[] ALARM_VIBRATE_PATTERN = {0, 1000, 1000};

	/**
	 * Static counter for the per-instance light ids: the first instance gets 1, the next 2, and so
	 * on.
	 */
	private static int sLightId = 0;

	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private NotificationManager mNotificationManager;
	private final int mLightId;

	private boolean isLocalAlarm;
	private boolean isRemoteAlarm;
	private boolean isZoonAlarm;

	public LocalAlarmManager(Context context) {
		mContext = context;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mLightId = ++sLightId;
	}

	/** The short notice on connect and on low battery. It is not an alarm. */
	public void onNotiAlarm(boolean notification, boolean vibrator, boolean light) {
		DebugLogger.d(TAG, "onNotiAlarm");
		if (notification) {
			// Not looping and on the notification stream, so the notice plays once and ends by
			// itself.
			playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
		}
		if (vibrator) {
			mVibrator.vibrate(NOTICE_VIBRATE_TIME);
		}
		if (light) {
			openLight();
		}
	}

	/** The find alarm: the looping sound alarmSrc names, and the light when asked. */
	public void openAlarm(int alarmSrc, boolean light) {
		DebugLogger.d(TAG, "openAlarm");
		// Unlike onDisconnectAlarm, this starts no vibration; the looping sound runs until
		// closeLocalAlarm.
		playSound(getAlarmUri(alarmSrc), true);
		if (light) {
			openLight();
		}
		isLocalAlarm = true;
	}

	/** The loss alarm: sound, repeating vibration and light, each where its switch is on. */
	public void onDisconnectAlarm(int alarmSrc, boolean disconNotification, boolean vibrator, boolean light) {
		DebugLogger.d(TAG, "onDisconnectAlarm");
		if (disconNotification) {
			playSound(getAlarmUri(alarmSrc), true);
		}
		if (vibrator) {
			// Repeat index 0 plays the pattern from its start again and again until cancel.
			mVibrator.vibrate(ALARM_VIBRATE_PATTERN, 0);
		}
		if (light) {
			openLight();
		}
		// The flag is set only when at least one switch started something; with all three off,
		// nothing runs and the alarm counts as off.
		isLocalAlarm = disconNotification || vibrator || light;
	}

	public void closeLocalAlarm() {
		DebugLogger.d(TAG, "closeLocalAlarm");
		stopSound();
		mVibrator.cancel();
		// Cancelling the notification under this instance's id turns its light off.
		mNotificationManager.cancel(mLightId);
		isLocalAlarm = false;
	}

	public boolean getLocalAlarm() {
		return isLocalAlarm;
	}

	public boolean getRemoteAlarm() {
		return isRemoteAlarm;
	}

	/** Returns the tracker alarm flag after the change. */
	public boolean setRemoteAlarm(int setFlag) {
		// CONVERT flips the flag, so off becomes on and on becomes off; CLEAR forces it off; any
		// other value leaves it as it is and just returns it.
		if (setFlag == CONVERT_SETFLAG) {
			isRemoteAlarm = !isRemoteAlarm;
		} else if (setFlag == CLEAR_SETFLAG) {
			isRemoteAlarm = false;
		}
		return isRemoteAlarm;
	}

	public boolean getZoonAlarmFlag() {
		return isZoonAlarm;
	}

	public void setZoonAlarmFlag(boolean isZoonAlarmOn) {
		isZoonAlarm = isZoonAlarmOn;
	}

	/** 0 the default alarm sound, 1 the default ringtone, 2 the default notification sound. */
	private Uri getAlarmUri(int alarmSrc) {
		// Any value besides 1 and 2, such as 3 or a negative number, falls to the alarm sound.
		switch (alarmSrc) {
		case 1:
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		case 2:
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		default:
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
	}

	private void playSound(Uri uri, boolean looping) {
		// The old player is released first, so a new sound replaces the one already playing
		// instead of adding to it.
		stopSound();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mContext, uri);
			// Looping alarms use the alarm stream and one-shot notices the notification stream, so
			// each follows that stream's volume.
			mMediaPlayer.setAudioStreamType(looping ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
			mMediaPlayer.setLooping(looping);
			// prepare blocks until the source is ready; any failure from here on lands in the
			// catch.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			// A phone without that default sound still vibrates and lights.
			DebugLogger.w(TAG, "no sound for " + uri + ": " + e);
			// Releases the half-built player so no broken instance is kept.
			stopSound();
		}
	}

	private void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void openLight() {
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setLights(Color.RED, 500, 500)
				.build();
		// FLAG_SHOW_LIGHTS is added to the built notification so the light shows, red, 500 ms on
		// and 500 ms off.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotificationManager.notify(mLightId, notification);
	}
}
