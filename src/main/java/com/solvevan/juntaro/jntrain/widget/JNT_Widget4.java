/*
 * Opens each updated widget's own preferences and passes them to DataSetting's 4x1 setup, then
 * hands the ids to JNT_Widget's update.
 */
package com.solvevan.juntaro.jntrain.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvevan.juntaro.jntrain.DataSetting;

public class JNT_Widget4 extends JNT_Widget {

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) { 
		for (int nWidgetID : appWidgetIds){
			// Each instance gets its own preferences file, e.g. id 7 opens "Widget7".
			SharedPreferences pref = context.getSharedPreferences("Widget" + nWidgetID, Context.MODE_PRIVATE);
			
			DataSetting.Init4Widget4x1(context,pref);
			
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
