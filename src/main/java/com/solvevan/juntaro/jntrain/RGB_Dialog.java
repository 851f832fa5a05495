/*
 * A preference entry whose dialog content comes from the rgb_dialog layout.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class RGB_Dialog extends DialogPreference {

	public RGB_Dialog(Context context, AttributeSet attrs) {

		super(context, attrs);

		setDialogLayoutResource(R.layout.rgb_dialog);
	}
}
