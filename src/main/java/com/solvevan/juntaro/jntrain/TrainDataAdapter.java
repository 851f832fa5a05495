/*
 * Draws the timetable list. Each row's texts, colour and remaining count come from
 * TrainData.toString for that position, not from the adapter's TimeData items. Row views are
 * inflated once and then reused, so font size and vertical layout are applied only when a row is
 * first created. A progress bar fills as a departure nears, and the row equal to TrainData's
 * selected line gets the selection background. The two colour setters should run before rows are
 * drawn, because both fields start at 0.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.ColorData;
import com.solvevan.juntaro.jntrain.nexttrain.TimeData;
import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.util.List;

public class TrainDataAdapter extends ArrayAdapter<TimeData> {
    int mColSelection;
    int mColTexr;
    public void setColSelection(int nCol) {
        mColSelection = nCol;
    }

    public void setColText(int nCol) {
        mColTexr = nCol;
    }

    LayoutInflater mInflater;
    TrainData mTrainData;
    ColorData mColorData;
    byte mTimesLines;
    byte mCountDownStart;
    short mFontSizeTimes;

    /**
     * コンストラクタ
     * @param context
     * @param objects　列車時刻表
     * @param data
     */
    public TrainDataAdapter(Context context, List<TimeData> objects, TrainData data){
        // Because getView is overridden, the base class never inflates anything from this id; it
        // only holds the list.
        super(context, R.id.textCountDown, objects);
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTrainData = data;
        this.mColorData = this.mTrainData.getColorData();

        // A non-zero line setting switches every new row to a vertical layout. The countdown
        // start, multiplied by 60, becomes the progress bar's range.
        this.mTimesLines = this.mTrainData.getTimeLines();
        this.mCountDownStart = this.mTrainData.getCountDownStart();

        this.mFontSizeTimes = DataSetting.mFontSizeTimes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Setup inside this block stays with a recycled view, so it runs once per row view.
        // Everything that depends on the position is set below on every call.
        if(convertView==null){ //新しい行を作成する時
            //行に設定するビューを生成
            convertView = this.mInflater.inflate(R.layout.time_line, null);

            //必要に応じて動的にテキストサイズを変更
            TextView tTrainType = (TextView)convertView.findViewById(R.id.textTrainType);
            TextView tCountDown = (TextView)convertView.findViewById(R.id.textCountDown);

            tTrainType.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.mFontSizeTimes);
            tCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.mFontSizeTimes);

            //縦表示の場合はレイアウトを変更
            if(this.mTimesLines != 0) {
                LinearLayout llayLine = (LinearLayout)convertView.findViewById(R.id.linearLayout_timeLine);

                //縦表示
                llayLine.setOrientation(LinearLayout.VERTICAL);
                tTrainType.setGravity(Gravity.RIGHT);
            }
        }

        StringBuilder sFirst = new StringBuilder();
        StringBuilder sTime = new StringBuilder();
        StringBuilder sCountdown = new StringBuilder();
        StringBuilder sRems = new StringBuilder();
        // The single-element arrays act as out-parameters for toString. nSub receives the
        // remaining count, which is compared against mCountDownStart * 60. nColor starts as the
        // default text colour and may be replaced.
        Long[] nSub = {new Long(0)}; //描画用
        Integer[] nColor = {new Integer(mColTexr)}; //描画用

        mTrainData.toString(position, sFirst, sTime, sCountdown, sRems, nSub, nColor);
        TextView tCountDown = (TextView)convertView.findViewById(R.id.textCountDown);
        String tmp = sFirst.toString() + sTime + sCountdown;
        tCountDown.setText(tmp);

        TextView tTrainType = (TextView)convertView.findViewById(R.id.textTrainType);
        tTrainType.setText(sRems);

        //プログレスバーの設定
        ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.progressBar);
        // For example, a countdown start of 5 gives max 300, and nSub 120 gives progress 180, so
        // the bar fills as nSub falls. The bar is shown only for rows at or after the current line
        // with 0 < nSub <= max. Otherwise it is set to GONE so a reused view does not keep an old
        // bar.
        int max = this.mCountDownStart * 60;
        if((this.mTrainData.getCurrentLine() <= position)
                && (nSub[0] > 0)
                && (max >= nSub[0])) {
            bar.setMax(max);
            bar.setProgress((int)(max - nSub[0]));
            bar.setVisibility(View.VISIBLE);
        }else
            bar.setVisibility(View.GONE);

        //文字色設定
        tCountDown.setTextColor(nColor[0]);
        tTrainType.setTextColor(nColor[0]);

        //選択背景色を設定
        {
            // Both branches set a background so a recycled view does not keep another row's
            // highlight.
            View vSel = convertView.findViewById(R.id.layout_root_in_line);
            int curPos = this.mTrainData.getSelLine();
            if(curPos == position)
                vSel.setBackgroundColor(this.mColSelection);
            else
                vSel.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
