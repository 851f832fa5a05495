/*
 * Lists setting files, folders and entries with no File, each row showing a name, an icon and, for
 * anything that is not a folder, a live preview of the train widget. An entry with no File takes
 * its name from SettingFile.getThemaName with its file ID. Previews load train data from the
 * color, line-color and holiday tables held statically in jNTrain, then render the widget's
 * RemoteViews into the row's frame.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

public class FileAdapter4WSet extends ArrayAdapter<SettingFile> {
	
	LayoutInflater mInflater;
	
	public FileAdapter4WSet(Context context, ArrayList<SettingFile> objects) {
		// getView builds every row itself, so the base class never inflates this resource ID.
		super(context, R.id.txtFileName, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; each view below is set again, so content from its
		// earlier position does not linger.
		if (null == convertView)
			convertView = mInflater.inflate(R.layout.item_file4set, null);
		
		SettingFile data = getItem(position);

		TextView txtFile = (TextView) convertView.findViewById(R.id.txtFileName);
		if (null != data.mFile) 
			txtFile.setText(data.mFile.getName());
		else {
			String sFileName = SettingFile.getThemaName(data.mFileID);
			txtFile.setText(sFileName);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		// The icon and preview views are optional in the layout; rows without them skip these
		// steps.
		if (null != imgIcon) {
			int nID = R.drawable.tbl_file;
			
			if (null == data.mFile) {
				nID = R.drawable.tbl_file;
			} else if (data.mFile.isDirectory()) {
				nID = R.drawable.folder;
			} else
				nID = R.drawable.tbl_file;
			
			imgIcon.setImageResource(nID);
			
		}
		
		FrameLayout frmPreview = (FrameLayout)convertView.findViewById(R.id.frmPreview);
		if (null != frmPreview) {
			if ((null != data.mFile) && (data.mFile.isDirectory()))
				frmPreview.setVisibility(View.GONE);
			else {
				// A folder has no train data, so only files and themes load theirs.
				data.initTrainData(getContext(), jNTrain.mColorData,
								 jNTrain.mColorData4Line,
								 jNTrain.mHoliday);
				RemoteViews rvPreview = data.mTrain.getWidgetView(getContext(), 0);

				View viewPreview = rvPreview.apply(getContext(), frmPreview);
				frmPreview.setVisibility(View.VISIBLE);
				// Old preview content is cleared first so a recycled row does not stack several
				// previews.
				frmPreview.removeAllViews();
				frmPreview.addView(viewPreview);
			}
		}

		return convertView;
	}

}
