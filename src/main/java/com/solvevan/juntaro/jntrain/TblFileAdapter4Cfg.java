package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;

import java.util.List;

/**
 * ArrayAdapter の拡張。
 * CSVファイル一覧表示用
 *
 */
public class TblFileAdapter4Cfg extends TblFileAdapter{
    /**
     * All status prefixes are three characters wide so the priority column lines up. STS_NOR is
     * three spaces for rows with no time priority.
     */
    public final static String STS_AM = "AM>";
    public final static String STS_PM = "PM>";
    public final static String STS_DEF = "Df>";
    public final static String STS_NOR = "   ";

    /**
     * コンストラクタ
     * @param context
     * @param objects
     * @param nFontSize
     */
    public TblFileAdapter4Cfg(Context context, List<TblFileInfo> objects, int nFontSize) {
        super(context, objects, nFontSize);
        mLayoutID = R.layout.item_file4cfg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView txtPriority = (TextView)row.findViewById(R.id.txtPriority);
        String sPriority = STS_NOR;

        TblFileInfo data = this.getItem(position);
        if (data != null){

            // TYPE_TBL_AM, TYPE_TBL_PM and TYPE_TBL_DEF are the values CfgData.LoadCfg assigns to
            // "A>", "P>" and ">" lines.
            // Any other type, or a null item, shows STS_NOR.
            switch (data.mType){
                case TblFileInfo.TYPE_TBL_AM: // 午前
                    sPriority = STS_AM;
                    break;
                case TblFileInfo.TYPE_TBL_PM: // 午後
                    sPriority = STS_PM;
                    break;
                case TblFileInfo.TYPE_TBL_DEF: // デフォルト
                    sPriority = STS_DEF;
                    break;
            }
        }

        txtPriority.setText(sPriority);
        return row;
    }
}
