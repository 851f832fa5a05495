package com.solvevan.juntaro.jntrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	@Test
	public void alarmPostsOneNoticeThatOpensItsOwnTable() {
		Context app = RuntimeEnvironment.getApplication();
		for (String sInfo : new String[] {"S1 D1 05:00", "S2 D2 05:10 Rapid"}) {
			app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.PARAM_TIME, 1000L)
					.putExtra(AlarmReceiver.PARAM_INFO, sInfo).putExtra(AlarmReceiver.PARAM_FILE, "/data/t" + sInfo.charAt(1) + ".tbl"));
			ShadowLooper.idleMainLooper();
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("S2 D2 05:10 Rapid", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(jNTrain.class.getName(), tap.getComponent().getClassName());
		assertEquals("/data/t2.tbl", tap.getStringExtra(AlarmReceiver.PARAM_FILE));
	}
}
