/*
 * Supplies the table-file list to a spinner, drawing the closed spinner with the compact
 * item_file4spn layout and a reduced font, and the open drop-down with the normal item_file layout
 * at the full font size. Both paths go through the base adapter's five-argument getView, which
 * takes the layout and font size for each call.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;

import java.util.List;

/**
 * ArrayAdapter の拡張。
 * CSVファイル選択用 Spinner に設定
 *
 */
public class TblFileAdapter4Spn extends TblFileAdapter{
    private int nFontSizeSub = 0;

    /**
     * コンストラクタ
     * @param context
     * @param objects
     * @param nFontSize
     */
    public TblFileAdapter4Spn(Context context, List<TblFileInfo> objects, int nFontSize) {
        super(context, objects, nFontSize);

        mColText = Color.BLACK;
        mColTextSel = Color.WHITE;

        // The sub font is two-thirds of nFontSize, capped at 14 and raised to at least 8. For
        // example, 18 gives 12, 30 gives 20 then 14, and 9 gives 6 then 8.
        nFontSizeSub = nFontSize * 2/3;
        nFontSizeSub = (nFontSizeSub<14)?nFontSizeSub:14;
        nFontSizeSub = (nFontSizeSub<8)?8:nFontSizeSub;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, R.layout.item_file4spn, convertView, parent, nFontSizeSub);
        return result;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, R.layout.item_file, convertView, parent, mFontSize);
        return result;
    }
}
