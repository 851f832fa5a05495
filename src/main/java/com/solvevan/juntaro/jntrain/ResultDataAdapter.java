/*
 * Shows ResultData rows in a list, inflating item_result only when no recycled row is passed in.
 * Each row shows the entry's name and sub-name; mHref is not displayed.
 */
package com.solvevan.juntaro.jntrain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * @brief リストビューのアダプタ
 *
 * @note
 * 文字列リストのアダプタ
 * レイアウトに変更が合ったときはここを変更すれば通る
 */
public class ResultDataAdapter extends ArrayAdapter<ResultData> {
	LayoutInflater mInflater;

	public ResultDataAdapter(Context context, List<ResultData> objects) {
		// getView builds every row itself and never calls the base version, so the id passed here
		// is not used to inflate rows.
		super(context, R.id.txtName, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * @brief 1行分のビューを作成する
	 *
	 * @note
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // ビューの再利用
		if (convertView == null)
		    convertView = mInflater.inflate(R.layout.item_result, null);

		 // カレントのリストデータ
		ResultData data = getItem(position);

		// 駅名
		TextView textName = (TextView)convertView.findViewById(R.id.txtName);
		textName.setText(data.mName);
		// 補助説明
		TextView textNameSub = (TextView)convertView.findViewById(R.id.txtNameSub);
		textNameSub.setText(data.mNameSub);

		return convertView;
	}
}
