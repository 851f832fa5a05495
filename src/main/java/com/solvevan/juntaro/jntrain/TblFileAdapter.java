/*
 * Adapter that binds TblFileInfo items to rows of a file list. A row is inflated only when no
 * recycled view is given, and its text size and color are set then. Every call re-binds the texts,
 * the second line, a line-color swatch, a type icon and the selection background. Titles for
 * timetable types are loaded the first time their row is shown. The display format is read once
 * from DataSetting and decides whether rows show file names or titles.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;

import java.util.List;

public class TblFileAdapter extends ArrayAdapter<TblFileInfo> {
	/**
	 * Format 1 shows titles. Format 0 and any other value show file names, with the title as the
	 * second line.
	 */
	byte		mFormat;
	protected int	mLayoutID = R.layout.item_file;
	/**
	 * Index of the highlighted row, where -1 highlights none. setCurSel only stores it, so a row
	 * shows the change the next time it is bound.
	 */
	int			mCurSel = -1;
	int			mColText = 0xFFFFFFFF;
	int			mColTextSel = 0xFF000000;
	int			mColSelection;
	int			mFontSize;
	LayoutInflater	mInflater;
	
	public TblFileAdapter(Context context, List<TblFileInfo> objects, int nFontSize) {
		super(context, R.id.txtFileName, objects);

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mColSelection = jNTrain.mColSelection;
		mFontSize = nFontSize;
		mFormat = DataSetting.mFormatFilSel;
	}

	public void setCurSel(int nIdx){
		mCurSel = nIdx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return( getView(position, mLayoutID, convertView, parent, mFontSize));
	}
	
	/**
	 * Text size and color are applied only when a row is inflated. A recycled row keeps the size
	 * it was created with, while everything after the inflate block runs on every call.
	 */
	public View getView (int position, int nLayout, View convertView, ViewGroup parent, int nFontSize) {
	    if (convertView == null) {
	        convertView = mInflater.inflate(nLayout, null);
	        TextView text;
	        
	        text = (TextView) convertView.findViewById(R.id.txtFileName);
	        if(text != null){
	        	text.setTextSize(TypedValue.COMPLEX_UNIT_SP, nFontSize);
	        	text.setTextColor(mColText);	        	
	        }
	        
	        text = (TextView)convertView.findViewById(R.id.txtStation);
	        if(text != null){
	        	text.setTextSize(TypedValue.COMPLEX_UNIT_SP, nFontSize);
		        text.setTextColor(mColText);	        	
	        }
	    }
	    TblFileInfo	data = getItem(position);
	    
	    // Both texts start empty, so a directory row, for example, has no second-line text.
	    CharSequence sTextMain = "", sTextSub = "";
	    
	    // Titles of TYPE_TBL and up are loaded on first display. The placeholder is stored on the
	    // item, so a failed load is not retried.
	    if(data.mTitle4List == null){
	    	if(data.mType >= TblFileInfo.TYPE_TBL){
	    		data.loadTitleData();
	    	}
	    	if(data.mTitle4List == null){
	    		data.mTitle4List = "------------";	    		
	    	}
	    }
	    switch(data.mType){
	    case TblFileInfo.TYPE_CFG:
        	switch(mFormat){
        	case 1:
        		// For config files in format 1, the title is used when it is non-empty, otherwise
        		// the file name.
        		if(data.mTitle==null || data.mTitle.toString().equals("")){
        			sTextMain = data.mFile;
        		}else{
        			sTextMain = data.mTitle;
        		}
        		break;
        	case 0:
        	default:
        		sTextMain = data.mFile;
        		sTextSub  = data.mTitle;
        		break;
        	}
	    	break;
	    case TblFileInfo.TYPE_DIR:
	    	sTextMain = data.mFile;
	    	break;
	    case TblFileInfo.TYPE_TBL:
	    case TblFileInfo.TYPE_TBL_AM:
	    case TblFileInfo.TYPE_TBL_PM:
	    case TblFileInfo.TYPE_TBL_DEF:
        	// Format 1 shows station and line titles. The default format shows the file name over
        	// the list title.
        	switch(mFormat){
        	case 1:
		    	sTextMain = data.mTitleStation;
		    	sTextSub  = data.mTitleLine;
        		break;
        	case 0:
        	default:
        		sTextMain = data.mFile;
        		sTextSub  = data.mTitle4List;
        		break;
        	}
	    	break;
	    }
        TextView	text;
        text = (TextView) convertView.findViewById(R.id.txtFileName);
        if(text != null){
        	text.setText(sTextMain);
        }
        text = (TextView)convertView.findViewById(R.id.txtStation);
        if(text != null){
        	// Only TYPE_TBL and up show the second line. INVISIBLE keeps the row height the same
        	// for the other types.
        	if(data.mType >= TblFileInfo.TYPE_TBL){
			    text.setText(sTextSub);
			    text.setVisibility(View.VISIBLE);
        	}else{
        		text.setVisibility(View.INVISIBLE);
        	}
        }
        
        text = (TextView)convertView.findViewById(R.id.textColor);
        if(text != null){
        	// The swatch color is looked up by the line title. A result of -1 is replaced by
        	// opaque dark gray 0xff202020.
        	if(data.mType >= TblFileInfo.TYPE_TBL && data.mTitleLine != null){
        		int	nColor = jNTrain.mColorData4Line.getColor(data.mTitleLine);
        		if(nColor == -1){	nColor = 0xff202020;	}
        		text.setBackgroundColor(nColor);
        		text.setVisibility(View.VISIBLE);
        	}else{
        		// GONE frees the swatch's space, unlike INVISIBLE on the second line.
        		text.setVisibility(View.GONE);
        	}
        }
        ImageView	image = (ImageView)convertView.findViewById(R.id.imageView1);
        if(image != null){
        	// Types other than TYPE_CFG and TYPE_DIR get the table icon.
        	int	nID = R.drawable.tbl_file;
        	switch(data.mType){
        	case TblFileInfo.TYPE_CFG:
        		nID = R.drawable.cfg_file;
        		break;
        	case TblFileInfo.TYPE_DIR:
        		nID = R.drawable.folder;
        		break;
        	case TblFileInfo.TYPE_TBL:
        		nID = R.drawable.tbl_file;
        		break;
        	}
        	image.setImageResource(nID);
        }
        
        View vSel = convertView.findViewById(R.id.layout_root_in_line);
        if(vSel != null){
        	// Recycled rows may carry an earlier selection color, so every row other than the
        	// selected one is reset to transparent.
        	if(mCurSel == position){
        		vSel.setBackgroundColor(mColSelection);
        	}else{
        		vSel.setBackgroundColor(0x00000000);
        	}
        }
        return convertView;
	}
}
