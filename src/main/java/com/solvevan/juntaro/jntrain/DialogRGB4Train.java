/*
 * Shows a color-picker dialog that lets the user set a color for one of up to two keys from a
 * StrAndColor and saves the choice into a ColorData. The dialog opens on the second key only when
 * that key has a name and a non-black color; otherwise it opens on the first. Confirming with
 * black, or pressing the neutral button, removes the selected key's color instead of storing one.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvevan.juntaro.jntrain.nexttrain.ColorData;
import com.solvevan.juntaro.jntrain.nexttrain.StrAndColor;

public class DialogRGB4Train extends DialogRGB {
	public void showDialog(Activity act, StrAndColor strAndCol, final ColorData colData) {
		boolean bFirst = true;
		// Black counts as no color here, so a second key that is unnamed or uncolored falls back
		// to the first.
		if ((strAndCol.nCol2 != Color.rgb(0, 0, 0)) && (strAndCol.sKey2.length() != 0))
			bFirst = false;
		
		AlertDialog.Builder builder = create(act, bFirst ? strAndCol.nCol1 : strAndCol.nCol2, null);
		
		mRgComment = (RadioGroup) mLayout.findViewById(R.id.rgComment);
		mRdo1 = (RadioButton) mLayout.findViewById(R.id.rdo1);
		mRdo2 = (RadioButton) mLayout.findViewById(R.id.rdo2);
		mRgComment.setVisibility(View.VISIBLE);
		mRdo1.setText(strAndCol.sKey1);
		// With no second key its button is hidden but still keeps its space, since INVISIBLE is
		// used rather than GONE.
		if (0 < strAndCol.sKey2.length())
			mRdo2.setText(strAndCol.sKey2);
		else
			mRdo2.setVisibility(View.INVISIBLE);
		
		mRgComment.check(bFirst ? R.id.rdo1 : R.id.rdo2);

		builder.setPositiveButton(R.string.BTNCAP_YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveRecentColor();
				int nColor = getColor();
				
				String sCmt = "";
				if (mRgComment.getCheckedRadioButtonId() == R.id.rdo1)
					sCmt = (String)mRdo1.getText();
				else
					sCmt = (String)mRdo2.getText();
				
				// Pure black clears the entry, matching how black is read as no color when picking
				// the starting key.
				if (nColor == Color.rgb(0, 0, 0))
					colData.removeColor(sCmt);
				else
					colData.AddColor(sCmt, nColor);							
			}
		});
		
		builder.setNeutralButton(R.string.BTNCAP_NATURAL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String sCmt = "";
				if (mRgComment.getCheckedRadioButtonId() == R.id.rdo1)
					sCmt = (String)mRdo1.getText();
				else
					sCmt = (String)mRdo2.getText();
				colData.removeColor(sCmt);
			}
		});

		builder.create().show();
	}
	

	RadioGroup mRgComment;
	RadioButton mRdo1;
	RadioButton mRdo2;

}
