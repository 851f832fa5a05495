/*
 * Lets the user search a timetable website for a station by keyword, pick the station, then pick a
 * direction, and saves the fetched timetable to a file whose path is returned to the caller. Each
 * step runs one background task that parses HTML with TagSoup into handler objects: LoadUrl
 * fetches the two list pages and GetTimesData fetches the timetable pages. Only one task may run
 * at a time, guarded by mIsRunThread. mPhase is the list now shown and mPrePhase the list the
 * pending load will show. A successful list load pushes the old phase, list and info text onto
 * three stacks, and the back key pops all three together.
 */
package com.solvevan.juntaro.jntrain;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.solvevan.juntaro.jntrain.nexttrain.StationDetailHttpHandler;
import com.solvevan.juntaro.jntrain.nexttrain.StationSearchHttpHandler;
import com.solvevan.juntaro.jntrain.nexttrain.StationTimesHttpHandler;
import com.solvevan.juntaro.jntrain.nexttrain.TrainData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchWeb extends ListActivity
{
	/**
	 * Intent extra key under which the saved timetable path is returned together with RESULT_OK.
	 */
	public static final String PARAM_FILE = "tblFile";
	/**
	 * Phase of the list currently shown; it decides what a tap does and which info text
	 * setTextInfo shows.
	 */
	byte mPhase;
	final byte PHASE_SEARCH = 1;
	final byte PHASE_STATION_LIST = 2;
	final byte PHASE_TIMES_LIST = 3;
	final byte PHASE_GET_TIMES = 4;
	/**
	 * Phase the pending load switches to once it succeeds; doInBackground also reads it to pick
	 * the parser handler.
	 */
	byte mPrePhase;
	/**
	 * Set when a task is constructed and cleared when it finishes, is cancelled from its dialog,
	 * or the activity pauses; while it is set, new loads are refused with a toast.
	 */
	boolean mIsRunThread = false;
	MyTask mThread = null;
	Handler mHandler = null;
	/**
	 * Items the adapter displays; changed only on the UI thread.
	 */
	ArrayList<ResultData> mLstResult = new ArrayList<ResultData>();
	/**
	 * Filled by the parser on the background thread and copied into mLstResult in onPostExecute,
	 * so the adapter's list is never touched while parsing.
	 */
	ArrayList<ResultData> mLstResultWork = new ArrayList<ResultData>();
	ResultDataAdapter mAdapter;
	/**
	 * These three stacks are pushed together and popped together, so they always have the same
	 * size.
	 */
	Stack<ArrayList<ResultData>> mStkResult = new Stack<ArrayList<ResultData>>();
	Stack<Byte> mStkPhase = new Stack<Byte>();
	Stack<String> mStkInfo = new Stack<String>();
	ListView mListView = null;
	String mStation;
	/**
	 * Last list URL requested; while the direction list is shown it still holds the station page
	 * URL, which timetable links are resolved against.
	 */
	StringBuffer mUrl = new StringBuffer();
	StringBuffer mBaseUrl = new StringBuffer();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.search_web);

        // adModmob広告表示
        AdView adView;
		adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
        
        // TextView
        TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
        txtInfo.setText(R.string.INFO_INPUT_KEYWORD);
        
        // Adapterの作成
        mAdapter = new ResultDataAdapter(this, mLstResult);
        // listViewViewとadapterViewの連結
        if(mListView == null){
        	mListView = (ListView)findViewById(android.R.id.list);
        }
        mListView.setAdapter(mAdapter);
        
        // リスト項目選択リスナの登録
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
            public void onItemClick(AdapterView<?> parent, View view,  int position, long id){
        		ResultData data;
        		
        		// In the station list a tap loads that station's list of directions, in the
        		// direction list a tap loads the timetable, and in other phases a tap does
        		// nothing.
        		switch(mPhase){
        		case PHASE_STATION_LIST:
        			data = mLstResult.get(position);
        			if(data != null){
        				mStation = data.mName;
        				if(data != null){
        					mUrl.setLength(0);
        					mUrl.append(data.mHref);
        					mPrePhase = PHASE_TIMES_LIST;
        					startLoadUrl(mUrl.toString());
        				}
        			}
        			break;
        		case PHASE_TIMES_LIST:
        			data = mLstResult.get(position);
        			if(data != null){
        				mBaseUrl.setLength(0);
        				mBaseUrl.append(mUrl.substring(0, mUrl.lastIndexOf("station/")));
        				String sUrl = mBaseUrl + data.mHref.substring(data.mHref.indexOf("../")+3);
        				getTimesData(sUrl);
        			}
        			break;
        		}
            }
        });
        
        // メンバ変数初期化
        mPhase = PHASE_SEARCH;  // 検索値入力時
	}

	/**
	 * Searchボタンが押されたときの処理
	 * @param view    ボタンが押されたViewオブジェクト
	 */
	public void onBtnSearch(View view)
	{
		EditText text = (EditText)findViewById(R.id.edtKeyword);
		Editable edText = text.getText();
		String sKeyword = edText.toString();
		
		// URLキーワード用HEX表記作成
		StringBuilder sbKeyword = new StringBuilder();
		// Str2Dump returns false for an empty keyword, so no request is sent then.
		if(Str2Dump(sKeyword, "SHIFT_JIS", sbKeyword))
		{
			// ソフトキーボードを隠す
			InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			
			// URLを作成しリクエスト
			mUrl.setLength(0);
			// The keyword goes into the text parameter as percent-encoded Shift_JIS bytes.
			mUrl.append("http://www.ekikara.jp/cgi-bin/find.cgi?month=newdata&kind=station&max=100&Submit.x=0&Submit.y=0&text=" + sbKeyword);
			mPrePhase = PHASE_STATION_LIST;
			startLoadUrl(mUrl.toString());
		}
	}
	
	/**
	 * キー押下時の処理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				// Only pops while earlier lists are saved; once the stacks are empty the event
				// goes to super and back leaves the screen.
				if(mStkPhase.size() > 0){
					String strTmp = mStkInfo.pop();
					TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
					if(txtInfo != null) txtInfo.setText(strTmp);
					mPhase = mStkPhase.pop();

					// 退避したオブジェクトを復元
					ArrayList<ResultData> resultTmp = mStkResult.pop();
					mLstResult.clear();
					for(ResultData data : resultTmp){
						mLstResult.add(data);
					}
					mAdapter.notifyDataSetChanged();
					mListView.setSelectionFromTop(0, 0);
					// Not calling super consumes the key, so the activity stays open and shows the
					// previous list instead.
					return false;
				}
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onPause()
	{
		if(mIsRunThread){
			if(mThread != null){
				mThread.cancel(true);
				// onPostExecute does not run for a cancelled task, so its dialog and the flags
				// are released here, and a new load can start after the pause.
				mThread.mProgressDialog.dismiss();
				mIsRunThread = false;
				mThread = null;
			}
		}
		super.onPause();
	}
	
	
	void startLoadUrl(String sURL)
	{
		if(mHandler == null)
		{
			// Created on the UI thread, so runnables posted to it from a task's background thread
			// run on the UI thread.
			mHandler = new Handler();
		}

		if(mIsRunThread)
		{
			Toast.makeText(this, getString(R.string.MSG_WRN_LOADING), Toast.LENGTH_LONG).show();
		}else
		{
			// スレッド起動
			mThread = new LoadUrl(this);
			mThread.execute(sURL);
		}
	}

	
	class LoadUrl extends MyTask
	{
		public LoadUrl(SearchWeb mActivity) {
	        super(mActivity);
		}
		
		
		@Override
		protected Boolean doInBackground(String... params){
			boolean bResult = false;
			HttpURLConnection http = null;
			
			try {
	            // ページを読み込む
	            URL url = new URL(params[0]);
	            http = (HttpURLConnection) url.openConnection();
	            http.setRequestMethod("GET");
	            http.connect();

	            // 途中中断
	            if(isCancelled()){
	            	// Once cancelled, the task's result is not delivered to onPostExecute, so the
	            	// value returned here is not used.
	            	return true;
	            }
	            
	            // URLコネクタを指定して検索を実行する
	            ContentHandler handler = null;
	            // Cleared first so the handler appends to an empty list.
	            mLstResultWork.clear();
				switch(mPrePhase){
				case PHASE_STATION_LIST:
					handler = new StationSearchHttpHandler(mLstResultWork);
					break;
				case PHASE_TIMES_LIST:
					handler = new StationDetailHttpHandler(mLstResultWork);
					break;
				}
				
				// 途中中断
				if(isCancelled()){
	            	return true;
	            }
				// Only the two list phases have a parser; any other mPrePhase ends as a failure
				// with the error toast.
				if(handler == null){
					return bResult;
				}
				
	            Parser parser = new org.ccil.cowan.tagsoup.Parser();
	            parser.setContentHandler(handler);
	            // Response bodies are decoded as Windows-31J; the handler adds rows to
	            // mLstResultWork while the page is parsed.
	            parser.parse(new InputSource(new InputStreamReader(http.getInputStream(), "Windows-31J")));
	            
				// 途中中断
	            if(isCancelled()){
	            	return true;
	            }
	            bResult = true;
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				// Runs on success, on a caught exception and on each early return alike.
				if(http != null) http.disconnect();
			}
			
			return bResult;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// A failed load keeps the phase, the list and the back stack as they were.
			if(!result){
				super.onPostExecute(result);
				return;
			}
			// 戻るボタン用に情報を保持
			mStkPhase.push(mPhase);
			ArrayList<ResultData> lstTmp = new ArrayList<ResultData>();
			for(ResultData data : mLstResult){
				lstTmp.add(data);
			}
			mStkResult.push(lstTmp);
			
			String strTmp = "";
			TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
			if(txtInfo != null) strTmp = txtInfo.getText().toString();
			mStkInfo.push(strTmp);
			
			// Set before super.onPostExecute, which calls setTextInfo, so the info text matches
			// the new list.
			mPhase = mPrePhase;
			
			// 取得データをリストに設定
			mLstResult.clear();
            for(ResultData data : mLstResultWork){
            	mLstResult.add(data);
            }
            mAdapter.notifyDataSetChanged();
            mListView.setSelectionFromTop(0, 0);

			super.onPostExecute(result);
		}
	}
	
	private void getTimesData(String sUrl){
		if(mHandler == null){
			mHandler = new Handler();
		}

		if(mIsRunThread)
		{
			Toast.makeText(this, getString(R.string.MSG_WRN_LOADING), Toast.LENGTH_LONG).show();
		}else
		{
			// スレッド起動
			mThread = new GetTimesData(this);
			mThread.execute(sUrl);
		}
	}
	
	class GetTimesData extends MyTask
	{
		public GetTimesData(SearchWeb mActivity) {
			super(mActivity);
		}
		
		@Override
		protected Boolean doInBackground(String... params){
			StationTimesHttpHandler handler = new StationTimesHttpHandler();
			// makeTrainData fills this with the file name; the saved path is built from it.
			StringBuilder sFile = new StringBuilder();
			boolean bResult = false;
			
			// 詳細時刻表データロード
			String sTarget = params[0];
			// Loads the first timetable page; its handler also lists the other weekday pages to
			// fetch.
			if(loadTblData(sTarget, handler)){
				// 途中中断
				if(isCancelled()){
	            	return true;
	            }
				
				// データ分解
				TrainData tdata = new TrainData(1);
				makeTrainData(tdata, sFile, handler);
				
				// 途中中断
				if(isCancelled()){
	            	return true;
	            }
				
				// 他曜日の時刻表データロード
				boolean bAllLoaded = true;
				for(int i=0; i < handler.mWeeks.size(); i++){
					StationTimesHttpHandler subHandler = new StationTimesHttpHandler();
					String sUrl = sTarget.substring(0, sTarget.lastIndexOf('/')+1) + handler.mLinks.get(i);
					// A failed extra page stops the loop, and nothing is saved.
					if(loadTblData(sUrl, subHandler) == false){
						bAllLoaded = false;
						break;
					}
					// 途中中断
					if(isCancelled()){
		            	return true;
		            }
					// データ分解
					makeTrainData(tdata, sFile, subHandler);
					// 途中中断
					if(isCancelled()){
		            	return true;
		            }
				}
				
				if(bAllLoaded){
					// 途中中断
					if(isCancelled()){
		            	return true;
		            }
					
					// 時刻表データ格納
					final String sTblFile = jNTrain.mStartDir + sFile.toString();
					tdata.SaveTblData(sTblFile);

					// 途中中断
					if(isCancelled()){
		            	return true;
		            }
					bResult = true;
				}
			}
			
			final String sTblFile = jNTrain.mStartDir + sFile.toString();

			if(bResult){
				// Posted to the UI thread, where the path is set as the result and the activity
				// finishes; MyTask.onPostExecute still runs afterwards and dismisses the dialog.
				mHandler.post(new Runnable () {
					  public void run () {
						  // ファイル名設定
						  Intent intent = new Intent();
						  intent.putExtra(PARAM_FILE, sTblFile);
						  setResult(RESULT_OK, intent);

						  // Activity終了
						  SearchWeb.this.finish();
					  }
				});
			}
			return bResult;
		}
	}
	
	/**
	 * Synchronous fetch run on a task's background thread; returns true only when the page was
	 * fetched and parsed into handler, and false after any caught exception.
	 */
	boolean loadTblData(String sUrl, StationTimesHttpHandler handler){
		boolean bResult = false;
		HttpURLConnection http = null;
		
		try {
            // 時刻表詳細を読み込む
            URL url = new URL(sUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.connect();
            
            // URLコネクタを指定して検索を実行する
            Parser parser = new org.ccil.cowan.tagsoup.Parser();
            parser.setContentHandler(handler);
            parser.parse(new InputSource(new InputStreamReader(http.getInputStream(), "Windows-31J")));
            bResult = true;
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			if(http != null) http.disconnect();
		}
		return bResult;
	}
	
	/**
	 * Reads station, line, direction and week label from mNames entries 1 to 4 and adds one week's
	 * table to tdata. If the list is short, the assignments before the missing index keep their
	 * values and the rest stay empty; e.g. with three entries only station and line are set.
	 */
	void makeTrainData(TrainData tdata, StringBuilder sFile, StationTimesHttpHandler handler){
		String strLine = "";
		String strStation = "";
		String strDirection = "";
		String strWeek = "";
		byte byWeek = 0;
		
		try{
			strStation = handler.mNames.get(1);
			strLine = handler.mNames.get(2);
			strDirection = handler.mNames.get(3);
			strWeek = handler.mNames.get(4);
		}catch(IndexOutOfBoundsException e){
		}
		// Cuts the text from 方面 onward, so "X方面" becomes "X".
		int nPos = strDirection.indexOf("方面");
		if(nPos != -1){
			strDirection = strDirection.substring(0, nPos);
		}
		
		// Only the page labelled 平日 sets the title, update date and file name; the other labels
		// only choose the week value, and an unmatched label leaves byWeek at 0.
		if("平日".equals(strWeek)){
			byWeek = 62;
			tdata.setTitleName(strLine + " " + strStation + " " + strDirection);
			tdata.setUpdateDate(handler.mUpdateDate);
			String strTmp;
			if(DataSetting.mFileNameAddLine){
				strTmp = strLine + "-" + strStation + "-" + strDirection + ".TBL";
			}else{
				strTmp = strStation + "-" + strDirection + ".TBL";
			}
			// ファイル名に使用出来ない文字があれば置き換える
			strTmp = strTmp.replaceAll("[<>:*?/\\\\|\"]", "_");
			sFile.setLength(0);
			sFile.append(strTmp);
		}else if("土曜日".equals(strWeek)){
			byWeek = 64;
		}else if("休日".equals(strWeek)){
			byWeek = -127;
		}
		tdata.setTblData(byWeek, strStation, strDirection, strWeek, 
				handler.mTimeMin, handler.mTimeRem, handler.mTblRems, handler.mDefMark);
	}

	
	// スレッド
	class MyTask extends AsyncTask<String, Integer, Boolean>  {
		/**
		 * Created in onPreExecute; onPause dismisses it directly, because onPostExecute is skipped
		 * after cancel.
		 */
		ProgressDialog mProgressDialog = null;
		SearchWeb mActivity;
		
		public MyTask(SearchWeb mActivity) {
	        this.mActivity = mActivity;
	        // Set here rather than in onPreExecute, so the flag is already up when startLoadUrl or
	        // getTimesData returns.
	        mActivity.mIsRunThread = true;
	    }

		@Override
		protected Boolean doInBackground(String... params) {
			return null;
		}

		@Override
	    protected void onPreExecute() {
	        // プログレスダイアログの生成とセット
	        mProgressDialog = new ProgressDialog(mActivity);
	        mProgressDialog.setIndeterminate(true); 
	        mProgressDialog.setMessage("Now Loading...");

	        // Cancelling the dialog cancels the task and clears the running state at once, so a
	        // new search can start.
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        	@Override
	        	public void onCancel(DialogInterface dialog){
	        		if(mThread != null){
	        			// スレッド中断
	        			cancel(true);
	        			
	        			mActivity.mIsRunThread = false;
	        			mActivity.mThread = null;
	        			Toast.makeText(mActivity, getString(R.string.MSG_WRN_CANCEL_WEBSEARCH), Toast.LENGTH_LONG).show();
	        		}
	        	}
	        });

	        // プログレスダイアログ表示
	        mProgressDialog.show();
	    }
		
		@Override
		protected void onPostExecute(Boolean result){
			// Shared ending for both tasks; LoadUrl calls it only after updating the phase and the
			// list.
			mProgressDialog.dismiss();
			mActivity.setTextInfo();
			if(!result){
				Toast.makeText(mActivity, getString(R.string.MSG_ERR_WEBSEARCH), Toast.LENGTH_LONG).show();
			}
			mActivity.mIsRunThread = false;
		}
		
		/**
		 * Wraps the single URL in the varargs array; doInBackground reads it as params[0].
		 */
		public void execute(String sParam){
			super.execute(new String[]{sParam});
		}
		
	}
	
	/**
	 * Builds the info text from mPhase; the direction list also shows the selected station name.
	 */
	public void setTextInfo(){
		String strTmp;
		TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
		switch(mPhase){
		case PHASE_STATION_LIST:
			strTmp = getString(R.string.INFO_SELECT_STATION);
			break;
		case PHASE_TIMES_LIST:
			strTmp = "[" + mStation + "]\n" + getString(R.string.INFO_SELECT_DIRECTION);
			break;
		default:
			strTmp = getString(R.string.INFO_INPUT_KEYWORD);
			break;
		}
		txtInfo.setText(strTmp);
	}

	/**
	 * sTmpを%XX表記にする
	 * @param sTmp  %XX表記にしたい文字列
	 * @param sEncode 文字コード
	 * @param sbOut  変換結果
	 * @return true:成功 false:失敗
	 */
	static boolean Str2Dump(String sTmp, String sEncode, StringBuilder sbOut){
		byte[] lstDump;
		
		sbOut.setLength(0);
		try {
			lstDump = sTmp.getBytes(sEncode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		for(byte b : lstDump)
		{
			// Formatter prints a negative byte as its unsigned value, so each byte becomes %xx in
			// lowercase hex, e.g. 0x41 gives %41 and -126 gives %82.
			sbOut.append(String.format("%%%02x", b));
		}
		
		// Empty input yields no bytes, so the result is false.
		if(sbOut.length() > 0){
			return true;
		}else{
			return false;
		}
	}

}
