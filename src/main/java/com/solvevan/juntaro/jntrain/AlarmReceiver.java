/*
 * Posts a notification when the alarm broadcast arrives, built from the intent's extras: its time
 * comes from PARAM_TIME (current time if absent), and its title and ticker text come from
 * PARAM_INFO. The notification uses the default sound, a vibration pattern played twice and the
 * insistent flag, and it replaces every earlier notification from the app. Tapping it opens
 * jNTrain with the PARAM_FILE table file name passed along.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

//アラーム設定受信クラス
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Extra keys read from the alarm intent. PARAM_FILE is also the key under which the file name
	 * is passed on to jNTrain.
	 */
	public static final String PARAM_TIME = "setTime";
	public static final String PARAM_ALM_SEC = "almSec";
	public static final String PARAM_INFO = "infomation";
	public static final String PARAM_FILE = "tblFile";

	/* ここでアラームイベント発生時の処理を行う（通知を表示など） */

	@Override
	public void onReceive(Context ctx, Intent resIntent) {
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// アイコン、メッセージ、時刻を指定して表示させる
		Notification notification = new Notification(R.drawable.icon, "jNTrain 通知情報", resIntent.getLongExtra(PARAM_TIME, System.currentTimeMillis()));
		Intent newIntent = new Intent(ctx, jNTrain.class);
		// The table file name is passed on so that tapping the notification opens jNTrain with
		// that file. The same request code hands back an earlier alarm's token, so its extras are
		// updated.
		newIntent.putExtra(PARAM_FILE, resIntent.getStringExtra(PARAM_FILE));
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//通知バイブレーション設定
		final long[] vibrateOrg = {300,150,300,150,300,150,300,150,550,150};
		// The pattern alternates off and on times, so a leading 0 starts vibrating at once. The 10
		// values are then copied twice, into slots 1 to 10 and 11 to 20, for 21 slots in all.
		final long[] vibrate = new long[vibrateOrg.length*2+1];
		vibrate[0] = 0;
		for(int ii=0;ii<2;ii++){
			for(int jj=0;jj<vibrateOrg.length;jj++){
				vibrate[vibrateOrg.length*ii + jj + 1] = vibrateOrg[jj];
			}
		}
		
		// 通知がタップされた時の表示Activity を指定する。
		notification.setLatestEventInfo(ctx.getApplicationContext(), "jNTrain",
				resIntent.getStringExtra(PARAM_INFO), contentIntent);
		// The ticker shows the same text as the expanded notification body.
		notification.tickerText = resIntent.getStringExtra(PARAM_INFO);
		
		Uri defSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		notification.sound = defSoundUri;
		notification.vibrate = vibrate;
		// Plain assignment, so FLAG_INSISTENT is the only flag set; the sound and vibration repeat
		// until the user responds.
		notification.flags = Notification.FLAG_INSISTENT;

		// 通知の実行。Notificationを識別するためのユニークなＩＤも渡す。
		notificationManager.cancelAll();
		// Clearing first and posting under the fixed app_name ID keeps only one alarm notification
		// on screen at a time.
		notificationManager.notify(R.string.app_name, notification);
	}
}
