/*
 * Lists transfer stations, one text line per TransData. The text colour, selection colour and
 * selected index are kept in the adapter itself, not in the list view's choice state. The selected
 * index starts at -1, so no row is highlighted until setCurSelection gives a valid position. Font
 * size comes from DataSetting when the adapter is built.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.TransData;

import java.util.List;

/**
 * 乗り換え駅一覧のアダプタ
 */
public class TransDataAdapter extends ArrayAdapter<TransData> {
    int mColSelection;
    int mColTexr;
    public void setColSelection(int nCol) {
        mColSelection = nCol;
    }

    public void setColText(int nCol) {
        mColTexr = nCol;
    }

    short mFontSize;
    LayoutInflater mInflater;

    public int getCurSelection() {
        return mCurSelection;
    }

    public void setCurSelection(int mCurSel) {
        this.mCurSelection = mCurSel;
    }

    int mCurSelection = -1;

    public TransDataAdapter(Context context, int textViewResourceId, List<TransData> lstTransData) {
        super(context, textViewResourceId, lstTransData);
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCurSelection = -1;

        this.mFontSize = DataSetting.mFontSizeTrans;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The font size is applied only when a row is inflated; reused rows keep it.
        if(convertView==null){ //新しい行を作成する時
            convertView = this.mInflater.inflate(R.layout.trans_line, null); //行に設定するビューを生成

            //必要に応じて動的にテキストサイズを変更
            TextView tTrans = (TextView)convertView.findViewById(android.R.id.text1);
            tTrans.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.mFontSize);
        }

        //文字列設定
        TextView tTrans = (TextView)convertView.findViewById(android.R.id.text1);
        // getItem returns the element at this position in the list passed to the constructor.
        TransData trans = this.getItem(position);
        tTrans.setText(trans.mText);
        tTrans.setTextColor(mColTexr);

        //選択背景色を設定
        {
            // Both branches set the background because a reused view may still carry the highlight
            // of another position.
            if(this.mCurSelection == position)
                tTrans.setBackgroundColor(this.mColSelection);
            else
                tTrans.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
