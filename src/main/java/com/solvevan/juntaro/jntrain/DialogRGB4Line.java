/*
 * Reuses the colour dialog to edit the colour of one line held in jNTrain.mColorData4Line, opening
 * at that line's current colour. OK stores the chosen colour, or removes the entry when black is
 * chosen, and the neutral button removes it outright; both refresh the adapter.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import com.solvevan.juntaro.jntrain.nexttrain.ColorData;

public class DialogRGB4Line extends DialogRGB
{
    public void showDialog(Activity act, final String sLineName, final TblFileAdapter adpt)
    {
        // 色管理オブジェクト取得
        final ColorData colData = jNTrain.mColorData4Line;
        int nColor = colData.getColor(sLineName);
        
        // No listener is passed, and the positive button set below replaces the one create
        // installed, so the recent colours are saved explicitly in its handler.
        final AlertDialog.Builder builder = create(act, nColor, null);
        
        builder.setPositiveButton(R.string.BTNCAP_YES, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 最近使った色を保存する。
                saveRecentColor();

                int nColor = getColor();

                // getColor is always opaque, so all three bars at zero equal Color.rgb(0, 0, 0)
                // and mean that no colour is set.
                if (nColor == Color.rgb(0, 0, 0))
                {
                    // 色設定なし。
                    colData.removeColor(sLineName);
                }
                else
                {
                    colData.AddColor(sLineName, nColor);
                }
                
                adpt.notifyDataSetChanged();
            }
        });

        builder.setNeutralButton(R.string.BTNCAP_NATURAL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                colData.removeColor(sLineName);
                
                adpt.notifyDataSetChanged();
            }
        });

        builder.create().show();
    }

}
