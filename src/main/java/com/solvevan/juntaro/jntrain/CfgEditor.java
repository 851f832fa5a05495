/*
 * Activity that edits a settings file's ordered list of table files. It loads CfgData from the
 * file named in the intent and shows mData.mListFile through TblFileAdapter4Cfg. Add, delete, move
 * up or down and priority editing all act on the selection held in the adapter's mCurSel. The list
 * is changed in place and shown again through notifyDataSetChanged. Nothing is written until Back
 * is pressed, and Back is held back while the list is empty or saving fails.
 */
package com.solvevan.juntaro.jntrain;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.solvevan.juntaro.jntrain.nexttrain.CfgData;
import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;

public class CfgEditor extends ListActivity {

	////////////////////////////////////////////////////////////////////
	//定数・パラメータ関連定義
	////////////////////////////////////////////////////////////////////
	final int REQ_FILE_SEL = 1;
	/**
	 * Intent extra keys: the settings file path to edit, and whether the screen serves a widget.
	 */
	public static final String PARAM_CFG_FILE = "CfgFile";
	public static final String PARAM_FOR_WIDGET = "forWidget";
	
	////////////////////////////////////////////////////////////////////
	//変数
	////////////////////////////////////////////////////////////////////
	String mCfgFile = null; //編集中の設定ファイル名
	/**
	 * Here it only chooses the header text shown in txtInfo.
	 */
	boolean mIsWidget = false; //設定ファイル編集画面が、Widget用なのか、アプリ用なのか
	CfgData mData; //設定ファイル内容データ
	/**
	 * Built in showList over mData.mListFile itself, so list edits made through mData show once
	 * notifyDataSetChanged is called.
	 */
	TblFileAdapter4Cfg mAdapter = null;
	ListView mList = null;
	
	////////////////////////////////////////////////////////////////////
	//オーバーライド関連
	////////////////////////////////////////////////////////////////////
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfg_editor);
    	   
        AdView adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
        
        //Intentの取得
        Intent intent = getIntent();
        // getStringExtra yields null when the caller passes no file name, and that value goes
        // straight to LoadCfg.
        mCfgFile = intent.getStringExtra(PARAM_CFG_FILE);
        mIsWidget = intent.getBooleanExtra(CfgEditor.PARAM_FOR_WIDGET, false);
        mData = new CfgData();
        // A false result is treated as a new file: a toast is shown and the empty CfgData goes on
        // being edited, to be created on save.
        if(!mData.LoadCfg(mCfgFile,true)){
        	//設定ファイルは存在しない（新規設定ファイル）
        	Toast.makeText(this, getString(R.string.MSG_INFO_NEW_CFG_FILE), Toast.LENGTH_LONG).show();
        }
        
        TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
        // The same editor serves the app and the widget; only this message differs.
        txtInfo.setText(mIsWidget?R.string.MSG_CFGEDIT_FOR_WIDGET:R.string.MSG_CFGEDIT);
        
        //リストの生成		
		showList();
    }
    
    /**
     * Back is the save point, checked on key-down only. Returning true consumes the key and keeps
     * the activity open, so an empty list or a failed saveCfg blocks leaving. Otherwise super
     * handles Back and the activity closes with the data saved. mAdapter must already exist, which
     * showList in onCreate ensures.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_DOWN){
		    switch(event.getKeyCode()){
		    case KeyEvent.KEYCODE_BACK:
	        	if(mAdapter.getCount()==0){
	        		//最低一つのテーブルファイルを登録していないと保存できない
	        		Toast.makeText(this, getString(R.string.MSG_WERN_ADD_TBL_FILE), Toast.LENGTH_LONG).show();
	        		return true;
	        	}
	        	if(mData.saveCfg()==false){
	        		return true;
	        	}
		    }
		}
		return super.dispatchKeyEvent(event);
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a FileSelector result with RESULT_OK adds anything. Cancelled or other results fall
    	// through untouched.
    	switch(requestCode){
    	case REQ_FILE_SEL:
			if(resultCode==RESULT_OK){
				String sFile = data.getStringExtra(FileSelector.PARAM_FILE);
            	
            	//すでに同じファイルが登録されていないか確認(登録済みならエラー)
            	TblFileInfo infoAdd = new TblFileInfo(false, sFile, null);
            	// Duplicates are found by comparing the full-path strings, so the same file cannot
            	// be listed twice.
            	boolean bDuplication=false;
            	for(TblFileInfo info:mData.mListFile){
            		if(info.mFullPath.toString().equals(infoAdd.mFullPath.toString())){
            			bDuplication=true;
            			break;
            		}
            	}
            	if(bDuplication){
            		Toast.makeText(this, getString(R.string.MSG_FILE_DUPLICATE), Toast.LENGTH_LONG).show();
            	}else{
            		// The new entry goes in front of the selected one, or at the end when nothing
            		// is selected. Example: with 4 entries and index 2 selected, the file lands at
            		// index 2 and the old entry moves to 3. mCurSel is not changed, so index 2 now
            		// refers to the added file.
            		int nCurSel = mAdapter.mCurSel;
            		if(nCurSel!=-1){
            			mData.mListFile.add(nCurSel,infoAdd);
            		}else{            		
            			mData.mListFile.add(infoAdd);
            		}
	                mAdapter.notifyDataSetChanged();
            	}
			}
			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    //リスト関連の初期化
    private void showList() {
    	//リストを生成する
        mAdapter = new TblFileAdapter4Cfg(this, mData.mListFile ,15); //リスト用アダプタの生成
        mList = (ListView) findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);
        //リスト選択を追加
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            mAdapter.setCurSel(position);
	            mAdapter.notifyDataSetChanged();
			}
        });
        //リスト選択を追加
        mList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            mAdapter.setCurSel(position);
	            mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
    	mAdapter.notifyDataSetChanged();
    }
    
    ////////////////////////////////////////////////////////////////////
  	//内部メソッド
  	////////////////////////////////////////////////////////////////////
    
    public void clickAdd(View v){ 
    	// Browsing starts and is rooted at DataSetting.mBasePath, and only table files are
    	// offered. The chosen path comes back through onActivityResult under REQ_FILE_SEL.
    	Intent intent = new Intent(this, FileSelector.class);
    	intent.putExtra(FileSelector.PARAM_START_DIR, DataSetting.mBasePath);
    	intent.putExtra(FileSelector.PARAM_CUR_DIR,  DataSetting.mBasePath);
    	intent.putExtra(FileSelector.PARAM_TBL_ONLY, true);    	
    	startActivityForResult(intent, REQ_FILE_SEL);
    }
    
    /**
     * Deletes the selected entry after a confirmation dialog. With no selection a toast is shown
     * and nothing else happens.
     */
    public void clickDel(View v){ 
		//選択されたテーブルファイルを削除する       	
		int nCurSel = mAdapter.mCurSel;
       	TblFileInfo info=null;
       	if(nCurSel!=-1){
       		info = mAdapter.getItem(nCurSel);
       	}
       	if(info==null){
       		Toast.makeText(this, getString(R.string.MSG_INFO_NO_SEL_DELETEFILE), Toast.LENGTH_LONG).show();
       		return;
       	}
        //削除の確認ダイアログ
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("削除確認");
        dialog.setMessage(String.format("%sを削除します。よろしいですか？",info.mFile));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	// Removes by the index captured when the dialog was built, not by the entry
            	// object.
            	mData.mListFile.remove(nCurSel);
    	        mAdapter.notifyDataSetChanged();
            }
	    });
	    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface arg0, int arg1) {
	        }
	    });
	    dialog.show();		
    }
    
    public void clickUp(View v){ movUpDown(true); }
    public void clickDown(View v){ movUpDown(false); }    
    /**
     * Moves the selected entry one place by removing it and inserting it at the neighbouring
     * index, and moves the selection with it. Example: in [A,B,C] with B at 1 moving up, removal
     * gives [A,C], the index becomes 0 and insertion gives [B,A,C] with 0 selected. At the top
     * going up, or at the bottom going down, the list is left as it is.
     */
    void movUpDown(boolean bUp){ 
		int nCurSel = mAdapter.mCurSel;
       	TblFileInfo info=null;
       	if(nCurSel!=-1){
       		info = mAdapter.getItem(nCurSel);
       	}
       	if(info==null){
       		Toast.makeText(this, getString(R.string.MSG_INFO_NO_SEL_EDITFILE), Toast.LENGTH_LONG).show();
       	}else{
       		if(bUp && nCurSel>0){
       			mData.mListFile.remove(nCurSel);
       			nCurSel--;
       			mData.mListFile.add(nCurSel,info);
       			mAdapter.setCurSel(nCurSel);
       		}else if(bUp==false && nCurSel<mData.mListFile.size()-1){
       			mData.mListFile.remove(nCurSel);
       			nCurSel++;
       			mData.mListFile.add(nCurSel,info);
       			mAdapter.setCurSel(nCurSel);
       		}
   	        mAdapter.notifyDataSetChanged();
       	}
    }
    
    
       	   
    //優先設定ダイアログ表示メソッド（午前優先／午後優先／通常優先）
    public void clickOption(View v){
		// The upper bound check keeps getItem within the list if mCurSel is past the last entry.
		int nCurSel = mAdapter.mCurSel;
       	TblFileInfo info=null;
       	if(nCurSel!=-1 && nCurSel < mAdapter.getCount()){
       		info = mAdapter.getItem(nCurSel);
       	}
       	if(info==null){
       		Toast.makeText(this, getString(R.string.MSG_INFO_NO_SEL_EDITFILE), Toast.LENGTH_LONG).show();
       	}else{
       		// The label order must match the which values 0, 1 and 2 handled in the choice
       		// listener.
       		final String[] sItems = new String[]{"午前優先(AM>)","午後優先(PM>)","通常優先(Df>)"}; //表示ラベル名
       		final TblFileInfo editInfo = info;
       		// The type before editing, kept so Cancel and dismissal can restore it, because
       		// choices are applied at once.
       		byte typeCancel = info.mType;  //option編集ダイアログ開始時の属性値を retain
   	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			String sTitle = "優先設定:"+info.mFile.toString();
			dialog.setTitle(sTitle);
			//テーブル属性値による選択時checkの位置の決定
			int nCheckedItem = -1;
			// TYPE_TBL_AM, TYPE_TBL_PM and TYPE_TBL_DEF map to the three items. Any other type
			// leaves no item checked.
			if(editInfo.mType==TblFileInfo.TYPE_TBL_AM){nCheckedItem = 0;}
			else if(editInfo.mType==TblFileInfo.TYPE_TBL_PM){nCheckedItem = 1;}
			else if(editInfo.mType==TblFileInfo.TYPE_TBL_DEF){nCheckedItem = 2;}
			
			// Each tap writes the type to the entry right away and refreshes the list, so the
			// change shows before OK.
			dialog.setSingleChoiceItems(sItems, nCheckedItem, new DialogInterface.OnClickListener() {  //選択において選択された値によって属性値を変更する
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
    		    	case 0: editInfo.mType = TblFileInfo.TYPE_TBL_AM; break;    				    			
    		    	case 1: editInfo.mType = TblFileInfo.TYPE_TBL_PM; break;    				    					        
    				case 2: editInfo.mType = TblFileInfo.TYPE_TBL_DEF; break;    				    									
    				}
    				mAdapter.notifyDataSetChanged();
				}
			});
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { //OK押下時=>同じ優先設定の他ファイルの属性を解除する
    			public void onClick(DialogInterface arg0, int arg1) {
    				//全ての要素をループ
    				for(TblFileInfo info:mData.mListFile){
    					// On OK, other files with the same type are reset to TYPE_TBL, so each of
    					// the AM, PM and default types stays on a single file. Example: A is AM, B
    					// is set to AM and confirmed, so A becomes TYPE_TBL. Nothing is reset when
    					// the edited type is TYPE_TBL.
    					if(editInfo.mType != TblFileInfo.TYPE_TBL && info!=editInfo && info.mType==editInfo.mType){
    						info.mType=TblFileInfo.TYPE_TBL;
    					}
    				}
    				mAdapter.notifyDataSetChanged();
				}
			});
			// Cancel restores the saved type. Other entries were not touched, because the reset
			// only runs on OK.
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { //Cancel押下時
				public void onClick(DialogInterface dialog, int which) {
					editInfo.mType = typeCancel; //属性値を変更前に復元する
    				mAdapter.notifyDataSetChanged();					
				}
			});			
	    	// Runs when the dialog is closed without a button, such as by Back, and restores the
	    	// type the same way as Cancel.
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { //Cancel押下（戻るボタンによる強制終了）
	    		public void onCancel(DialogInterface dialog){
					editInfo.mType = typeCancel; //属性値を変更前に復元する
    				mAdapter.notifyDataSetChanged();			    			
	    		}
	    	});
	    	dialog.show();
       	}
    }	
       
}
