/*
 * Builds an AlertDialog for choosing an RGB colour with three 0–255 seek bars, a sample swatch and
 * up to ten recently used colours kept in preferences as a comma-separated list. create inflates
 * the layout, wires the recent-colour radio buttons and the seek bars, and moves the bars to the
 * starting colour; showDialog builds and shows the dialog. On OK the chosen colour goes to the
 * front of the recent list, then the caller's listener runs and can read the colour with getColor.
 * The bars and the recent list are fields, so getColor and saveRecentColor depend on create having
 * run.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogRGB
{
    SeekBar mRed;
    SeekBar mGreen;
    SeekBar mBlue;
    TextView mSample;
    Activity mParent;
    View mLayout;
    /**
     * Recent colours as parsed in create, in stored order; cleared and refilled on each create.
     */
    ArrayList<Integer> mLstRecent = new ArrayList<Integer>();
    SharedPreferences mPref;

    /**
     * Layout to inflate; it must contain the seek bar, sample, radio group and rdoRColor0–9 IDs
     * that create looks up.
     */
    int mLayoutID = R.layout.rgb_dialog;

    public AlertDialog.Builder create(Activity act, final int nColor, final DialogInterface.OnClickListener clickListener)
    {
        mParent = act;
        
        final View layout;
        LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(mLayoutID, (ViewGroup) mParent.findViewById(R.id.layout_root_in_dialog));

        mLayout = layout;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setTitle(R.string.TITLE_RGB_DIALOG);
        builder.setView(mLayout);
        mRed = (SeekBar) mLayout.findViewById(R.id.seekRed);
        mGreen = (SeekBar) mLayout.findViewById(R.id.seekGreen);
        mBlue = (SeekBar) mLayout.findViewById(R.id.seekBlue);
        mSample = (TextView) mLayout.findViewById(R.id.txtSample);

        // A maximum of 0xff gives each bar the 0–255 channel range that Color.rgb expects.
        mRed.setMax(0xff);
        mGreen.setMax(0xff);
        mBlue.setMax(0xff);
        
        mLstRecent.clear();

        // 最近使った色の設定を取得する。
        mPref = PreferenceManager.getDefaultSharedPreferences(mParent);
        // The stored value is decimal ints joined by commas; the default list applies only when
        // the key is absent.
        String[] colors = mPref.getString(
                mParent.getString(R.string.PREF_KEY_RECENT_COLORS)
                , "16777215,0,16728128,9453823,4223231,2162528,16777056,16740384"
                ).split(",");
        RadioGroup rgRecents = (RadioGroup)mLayout.findViewById(R.id.rgRecents);
        final int lstIDRecent[] = {
                R.id.rdoRColor0, R.id.rdoRColor1, R.id.rdoRColor2, R.id.rdoRColor3, R.id.rdoRColor4
                , R.id.rdoRColor5, R.id.rdoRColor6, R.id.rdoRColor7, R.id.rdoRColor8, R.id.rdoRColor9
        };
        
        RadioButton btn;
        // At most ten entries are shown, one per radio button; buttons the loop does not reach
        // keep the visibility the layout gives them.
        for (int ii = 0; (ii < colors.length) && (ii < 10) ; ii++)
        {
            try
            {
                btn = (RadioButton) mLayout.findViewById(lstIDRecent[ii]);
                // Parsing as a long also accepts an unsigned 32-bit value, and the cast keeps its
                // low 32 bits; an entry that does not parse is skipped.
                mLstRecent.add((int)Long.parseLong(colors[ii]));
                // ORing 0xff000000 makes an alpha-free value fully opaque, e.g. 0x00AAAAAA
                // becomes 0xFFAAAAAA, and leaves an opaque one as it is.
                btn.setBackgroundColor(mLstRecent.get(ii) | 0xff000000);
                btn.setVisibility(View.VISIBLE);
            }
            catch (NumberFormatException e)
            {
            }
        }
        rgRecents.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int ii = 0; ii < lstIDRecent.length; ii++)
                {
                    // 選択された場合の色の設定
                    if (lstIDRecent[ii] == checkedId)
                    {
                        // The bars carry only RGB, so any alpha in the stored colour is dropped,
                        // and the sample is painted opaque.
                        final int nColor = mLstRecent.get(ii);
                        mRed.setProgress(Color.red(nColor));
                        mGreen.setProgress(Color.green(nColor));
                        mBlue.setProgress(Color.blue(nColor));
                        mSample.setBackgroundColor(nColor | 0xff000000);
                    }
                }
            }
        });

        SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rebuilt from all three bars on every change; Color.rgb sets alpha to 0xff, so
                // the sample is always opaque.
                int nColor = Color.rgb(
                        mRed.getProgress()
                        , mGreen.getProgress()
                        , mBlue.getProgress());
                mSample.setBackgroundColor(nColor);
            }
        };

        mRed.setOnSeekBarChangeListener(sbListener);
        mGreen.setOnSeekBarChangeListener(sbListener);
        mBlue.setOnSeekBarChangeListener(sbListener);
        
        // Set after the listener is attached, so the sample is painted with the starting colour;
        // any alpha in nColor is ignored.
        mRed.setProgress(Color.red(nColor));
        mGreen.setProgress(Color.green(nColor));
        mBlue.setProgress(Color.blue(nColor));

        // The recent list is saved before the caller's listener runs, so preferences already hold
        // the new order when it is called.
        builder.setPositiveButton(R.string.BTNCAP_YES, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 最近使った色を保存する。
                saveRecentColor();

                if (clickListener != null)
                    clickListener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(R.string.BTNCAP_NO, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        
        return builder;
    }

    public void showDialog(Activity act, final int nColor, final DialogInterface.OnClickListener clickListener)
    {
        mParent = act;

        AlertDialog.Builder builder = create(act, nColor, clickListener);

        builder.create().show();
    }
    
    /**
     * Always opaque, e.g. bars at 255, 128 and 0 give 0xFFFF8000.
     */
    public int getColor()
    {
        return Color.rgb(
                mRed.getProgress()
                , mGreen.getProgress()
                , mBlue.getProgress());
    }

    /**
     * Writes the chosen colour first, then up to nine earlier colours, dropping every copy of the
     * chosen one, so at most ten are kept.
     */
    void saveRecentColor()
    {
        // 設定された色
        final int nColor = getColor();
        
        // 既存の設定から、新たな設定を生成する。

        StringBuffer strTmp = new StringBuffer(256);
        // The chosen colour is written as a signed decimal int with its alpha byte, which create
        // reads back through Long.parseLong.
        strTmp.append(nColor);

        short nCount = 0;
        // nCount caps the older entries at nine, and copies of the chosen colour are skipped
        // without counting, e.g. a list A,B,A,C with A chosen is saved as A,B,C.
        for (int ii = 0; (ii < mLstRecent.size()) && (nCount < 9); ii++)
        {
            // Stored colours may lack the alpha byte, so only RGB is compared.
            if ((mLstRecent.get(ii) & 0xFFFFFF) != (nColor & 0xFFFFFF))
            {
                strTmp.append(",");
                strTmp.append(mLstRecent.get(ii));
                nCount++;
            }
        }

        SharedPreferences.Editor edit = mPref.edit();

        edit.putString(mParent.getString(R.string.PREF_KEY_RECENT_COLORS)
            , strTmp.toString());
        edit.commit();
    }

}
