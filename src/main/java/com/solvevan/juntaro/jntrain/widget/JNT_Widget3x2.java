/*
 * Provider for the 3x2 size. It passes each widget's own preferences to DataSetting.Init4Widget3x2
 * before the shared onUpdate sets the alarms and starts the service.
 */
package com.solvevan.juntaro.jntrain.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvevan.juntaro.jntrain.DataSetting;

public class JNT_Widget3x2 extends JNT_Widget {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int nWidgetID : appWidgetIds){
			// Same preference name that WidgetService reads and onDeleted clears.
			SharedPreferences pref = context.getSharedPreferences("Widget" + nWidgetID, Context.MODE_PRIVATE);
			DataSetting.Init4Widget3x2(context, pref);
		}
		
		// スーパークラスのonUpdate内ではwidgetの更新・Alarmのセットをしている
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
