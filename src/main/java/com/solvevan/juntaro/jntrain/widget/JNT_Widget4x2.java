/*
 * Same flow as the 4x1 provider, but each widget's preferences go through DataSetting's 4x2 setup
 * before JNT_Widget handles the update.
 */
package com.solvevan.juntaro.jntrain.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvevan.juntaro.jntrain.DataSetting;

public class JNT_Widget4x2 extends JNT_Widget {

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) { 
		for (int nWidgetID : appWidgetIds){
			SharedPreferences pref = context.getSharedPreferences("Widget" + nWidgetID, Context.MODE_PRIVATE);
			
			DataSetting.Init4Widget4x2(context,pref);
		}
		
		// Runs only after the loop, so every id's preferences have been passed to Init4Widget4x2
		// first.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
}
