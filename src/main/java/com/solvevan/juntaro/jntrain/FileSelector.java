/*
 * Lets the user browse folders downward from a start folder and pick a timetable file, returning
 * its full path to the caller. The list shows subfolders and .tbl files, plus .cfg files unless
 * the caller asked for tables only. showList rebuilds the whole list from mCurDir each time.
 * Tapping a folder, the Up button and the menu actions change mCurDir or the disk and then call
 * showList again. A long press opens a menu to delete, move, recolour or make folders; deletes and
 * moves also rewrite each .cfg file under the data path that names the entry, and refresh the
 * widget that owns it. The chosen sort is saved in preferences when the activity stops.
 */
package com.solvevan.juntaro.jntrain;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.solvevan.juntaro.jntrain.nexttrain.CfgData;
import com.solvevan.juntaro.jntrain.nexttrain.TblFileInfo;
import com.solvevan.juntaro.jntrain.widget.JNT_Widget;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSelector extends ListActivity{
	/**
	 * Intent extra keys. PARAM_START_DIR is the top folder that Up cannot go above, PARAM_CUR_DIR
	 * is the folder shown first, and PARAM_TBL_ONLY hides .cfg files. PARAM_FILE carries the
	 * picked path back with RESULT_OK.
	 */
	public static final String PARAM_CUR_DIR = "cdir";
	public static final String PARAM_START_DIR = "sdir";
	public static final String PARAM_FILE = "tblFile";
	public static final String PARAM_TBL_ONLY = "TblOnly";
	
	
	/**
	 * One builder is shared by showList, the Up button, makeDir, moveFile and getDirList.
	 * Navigation resets it with setLength(0) and append, so every holder sees the same current
	 * folder.
	 */
	StringBuilder mCurDir = new StringBuilder();
	String mStartDir;
	TblFileAdapter mAdapter = null;
	ArrayList<TblFileInfo> mTblList=null;
	Comparator<Object> comparator;
	FileFilter mFilter;
	Spinner mSpnSort; 
	
	boolean mTblOnly=false;
	/**
	 * mSortType is 0 for file name, 1 for station title and 2 for line title. mSortDesc is 1 for
	 * descending. Both come from the spinner position.
	 */
	byte mSortType=0;
	byte mSortDesc=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_selecter);
		AdView adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
		
		Intent intent= getIntent();
		// Paths are taken without a trailing "/", as Up and the folder menu build them.
		mStartDir = new File(intent.getStringExtra(PARAM_START_DIR)).getPath();
		mCurDir.setLength(0);
		mCurDir.append(new File(intent.getStringExtra(PARAM_CUR_DIR)).getPath());
		mTblOnly = intent.getBooleanExtra(PARAM_TBL_ONLY, false);
		
		((TextView)findViewById(R.id.txtInfo)).setText(R.string.MSG_INFO_FILSEL_MSG);
		// The filter and comparator read mTblOnly, mSortType and mSortDesc each time they are
		// called, not when they are built, so a spinner change takes effect on the next showList.
		makeFileFilter();
		makeComparator();
		
		mSpnSort = (Spinner)findViewById(R.id.spnSort);
		if (mSpnSort != null){
			ArrayAdapter<String> spnItems 
	   			= new ArrayAdapter<String>(this,R.layout.my_spinner_item);
			spnItems.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
			// Items come in ascending/descending pairs per key. The listener depends on this order
			// to split a position into key and direction.
			spnItems.add("▲ファイル名");
			spnItems.add("▼ファイル名");
			spnItems.add("▲駅名");
			spnItems.add("▼駅名");
			spnItems.add("▲路線名");
			spnItems.add("▼路線名");
        	
    		mSpnSort.setAdapter(spnItems);
    		mSpnSort.setPromptId(R.string.SPN_PROMPT_SORT);
    		mSpnSort.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(
						AdapterView<?> parent, View view,int position, long id) {
					// For example, position 3 (descending station) gives mSortType 3/2 = 1 and
					// mSortDesc 3%2 = 1.
					mSortType = (byte)(position/2);
					mSortDesc = (byte)(position%2);
					showList();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		
		SharedPreferences pref
    		= PreferenceManager.getDefaultSharedPreferences(this);
		// Each list format keeps its own saved sort under its own key. The defaults are position 0
		// (file name ascending) or 2 (station ascending).
		int nSortDef=0;
		if (DataSetting.mFormatFilSel == 0)
			nSortDef = pref.getInt(getString(R.string.PREF_KEY_FLIST_SORT_FILENAME),0);
		else
			nSortDef = pref.getInt(getString(R.string.PREF_KEY_FLIST_SORT_STATIONNAME),2);
		
		mSpnSort.setSelection(nSortDef);
		
		showList();
	}

	@Override
	protected void onStop() {
		// Stores the spinner position under the key for the current format, so onCreate restores
		// it next time.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edt = pref.edit();
		if (DataSetting.mFormatFilSel == 0)
			edt.putInt(getString(R.string.PREF_KEY_FLIST_SORT_FILENAME),mSpnSort.getSelectedItemPosition());
		else
			edt.putInt(getString(R.string.PREF_KEY_FLIST_SORT_STATIONNAME),mSpnSort.getSelectedItemPosition());
		edt.commit();
		
		super.onStop();
	}

	/**
	 * Rebuilds the list for mCurDir: checks storage and folder, lists the entries through mFilter,
	 * sorts them with a new adapter, rebinds the click handlers and enables Up unless mCurDir is
	 * the start folder.
	 */
	public void showList(){
		if (DataSetting.mUseSDcard){
			String sExStr = Environment.getExternalStorageState();
			if (!sExStr.equals(Environment.MEDIA_MOUNTED))
				finish();
		}
		
		File file = new File(mCurDir.toString());
		if (!file.exists())
			finish();
		setTitle(mCurDir);
		
		// listFiles returns null when the path is not a readable directory; the null check below
		// leaves the list empty.
		File flist[] = file.listFiles(mFilter);
		if (mTblList == null)
			mTblList = new ArrayList<TblFileInfo>();
		mTblList.clear();
		
		if (flist != null){
			for (int ii=0;ii<flist.length;ii++){
				mTblList.add(new TblFileInfo(flist[ii].isDirectory(),flist[ii].getPath(),null));
			}
		}
		
		// A fresh adapter on every call keeps mAdapter in step with mTblList, which the click
		// handlers read by position.
		mAdapter = new TblFileAdapter(this,mTblList,DataSetting.mFontSizeTblFile);
		mAdapter.sort(comparator);
		mAdapter.notifyDataSetChanged();

		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is taken in the sorted adapter order, not the order of listFiles.
				TblFileInfo item = mAdapter.getItem(position);
				
				// A folder tap navigates in place; a file tap ends the activity with its path.
				if (item.mIsDir){
					mCurDir.setLength(0);
					mCurDir.append(item.mFullPath);
					showList();
				}
				else{
					Intent intent = new Intent();
					intent.putExtra(PARAM_FILE, item.mFullPath.toString());
					FileSelector.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				TblFileInfo info = mAdapter.getItem(position);
				if (info != null){
					dispOperationMenu(position);
				}
				// Returning true consumes the long click, so no item click follows it.
				return true;
			}
		});

		// This is a plain string comparison, which is why onCreate normalises both paths through
		// File.getPath.
		if (mCurDir.toString().equals(mStartDir))
			findViewById(R.id.btnUp).setEnabled(false);
		else
			findViewById(R.id.btnUp).setEnabled(true);
	}
	
	private void makeFileFilter(){
		mFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Names are matched case-insensitively at the end, so "A.TBL" passes. Directories
				// pass whatever their name, and hidden entries never pass.
				Pattern ptn = Pattern.compile((mTblOnly ? "\\.tbl$":"\\.tbl$|\\.cfg$"), Pattern.CASE_INSENSITIVE);
				Matcher mat = ptn.matcher(pathname.getName());
				return (((mat.find()) || pathname.isDirectory()) && !pathname.isHidden());
			}
		};
	}

	private void makeComparator(){
		comparator = new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				TblFileInfo file1 = (TblFileInfo)object1;
				TblFileInfo file2 = (TblFileInfo)object2;
				
				// Directories get -262144 and TYPE_CFG entries get -65536. These far outweigh the
				// usual small compareToIgnoreCase result, so directories come first, then TYPE_CFG,
				// then the rest. A directory against a plain file gives -262144 plus the name
				// difference, which is negative. The pads are not reversed for descending order,
				// so that grouping holds in both directions.
				int pad1 = 0,pad2 = 0;
				if (file1.mIsDir)
					pad1 = -256*1024;
				else if (file1.mType == TblFileInfo.TYPE_CFG)
					pad1 = -256*256;
				
				if (file2.mIsDir)
					pad2 = -256*1024;
				else if (file2.mType == TblFileInfo.TYPE_CFG)
					pad2 = -256*256;
				

				// Title data is loaded only when sorting by a title, and once per entry, since a
				// loaded entry has a non-null mTitleStation.
				if (mSortType > 0){
					if (file1.mTitleStation == null)
						file1.loadTitleData();
					if (file2.mTitleStation == null)
						file2.loadTitleData();
				}
				
				// These defaults hold for any entry below TYPE_TBL whatever the sort key. In case
				// 0 they are assigned again with the same value.
				String sStr1 = file1.mFile.toString();
				String sStr2 = file2.mFile.toString();
				switch(mSortType){
					// Only entries of TYPE_TBL or above sort by title; the others always sort by
					// file name.
					case 0:
						if (file1.mType >= TblFileInfo.TYPE_TBL)
							sStr1 = file1.mFile.toString();
						if (file2.mType >= TblFileInfo.TYPE_TBL)
							sStr2 = file2.mFile.toString();
						break;
					case 1:
						if (file1.mType >= TblFileInfo.TYPE_TBL)
							sStr1 = file1.mTitleStation;
						if (file2.mType >= TblFileInfo.TYPE_TBL)
							sStr2 = file2.mTitleStation;
						break;
					case 2:
						if (file1.mType >= TblFileInfo.TYPE_TBL)
							sStr1 = file1.mTitle4List;
						if (file2.mType >= TblFileInfo.TYPE_TBL)
							sStr2 = file2.mTitle4List;
						break;
				}
				// A missing title counts as an empty string, so such entries come first in
				// ascending order within their group.
				if (sStr1 == null)
					sStr1 = "";
				if (sStr2 == null)
					sStr2 = "";
					
				// Only the name part flips for descending order. For two plain .tbl files "a.tbl"
				// and "b.tbl" ascending gives 0-0-1 = -1, so "a.tbl" comes first; descending gives
				// +1. Two directories cancel pads, -262144 - -262144 = 0.
				return (mSortDesc == 0) ? (pad1-pad2+sStr1.compareToIgnoreCase(sStr2)) :
											(pad1-pad2+sStr2.compareToIgnoreCase(sStr1));
			}
		};
	}
	
	/**
	 * Drops the last "/name" segment, for example "/sd/jnt/sub" becomes "/sd/jnt". This needs
	 * mCurDir without a trailing slash. The button is disabled at the start folder, which keeps
	 * navigation inside it.
	 */
	public void upButtonClick(View view){
		String tmp = mCurDir.toString();
		mCurDir.setLength(0);
		mCurDir.append(tmp.substring(0,tmp.lastIndexOf("/")));
		showList();
	}

	
	/**
	 * Builds the long-press menu. lstCmd and lstStr are filled in step, so the index of a clicked
	 * label picks its command.
	 */
	void dispOperationMenu(int nIndex){
		final byte MENU_CMD_DELETE = 1;
		final byte MENU_CMD_RGB4line = 2;
		final byte MENU_CMD_MKDIR_PARENT = 3;
		final byte MENU_CMD_MKDIR_DIR = 4;
		final byte MENU_CMD_MOV_PARENT = 5;
		final byte MENU_CMD_MOV_DIR = 6;
		
		AlertDialog.Builder adbMenu = new AlertDialog.Builder(this);
		adbMenu.setTitle("File操作");
		
		final int position = nIndex;
		TblFileInfo info = mAdapter.getItem(nIndex);
		if (info != null){
			// sLine is the entry's line title, used to name folders. It is null for folders.
			final String sLine = (info.mIsDir) ? null : info.mTitleLine;
			final ArrayList<Byte> lstCmd = new ArrayList<Byte>();
			final ArrayList<String> lstStr = new ArrayList<String>();
			
			final TblFileInfo infoTmp = info;
			
			// Recolouring is offered only for TYPE_TBL entries.
			if (info.mType == TblFileInfo.TYPE_TBL){
				lstCmd.add(MENU_CMD_RGB4line);
				lstStr.add(String.format(getString(R.string.DLG_MENU_RGB),sLine));
			}
			
			lstCmd.add(MENU_CMD_DELETE);
			lstStr.add(String.format(getString(R.string.DLG_MENU_DEL),info.mFile));
			
			ArrayList<String> lstDir = getDirList();
			lstCmd.add(MENU_CMD_MKDIR_PARENT);
			lstStr.add(getString(R.string.DLG_MENU_MKDIR1));
			
			// For a file, offer to create a folder named after its line or, if one already exists,
			// to move the file into it. For example, if sLine is "X" and folder X exists, "move
			// into X" is listed second, after delete.
			if (!info.mIsDir){
				boolean bExist = false;
				for(String dirTmp:lstDir){
					if (dirTmp.equals(sLine)){
						bExist = true;
						break;
					}
				}
				if (!bExist){
					lstCmd.add(MENU_CMD_MKDIR_DIR);
					lstStr.add(String.format(getString(R.string.DLG_MENU_MKDIR2), sLine));
				}
				else{
					lstCmd.add(MENU_CMD_MOV_DIR);
					lstStr.add(String.format(getString(R.string.DLG_MENU_MOV_CHILD), sLine));
				}
			}
			
			
			if (!info.mIsDir){
				// The comparison adds "/" to mCurDir. Move to parent shows only when that string
				// differs from the data path.
				if (!DataSetting.InitDataPath(this).equals(mCurDir.toString()+"/")){
					lstCmd.add(MENU_CMD_MOV_PARENT);
					lstStr.add(getString(R.string.DLG_MENU_MOV_PARENT));
				}
					
				// Every other subfolder becomes a move target. The folder matching the line was
				// already listed above.
				for(int ii=0;ii<lstDir.size();ii++){
					if (!lstDir.get(ii).equals(sLine)){
						lstCmd.add(MENU_CMD_MOV_DIR);
						lstStr.add(String.format(getString(R.string.DLG_MENU_MOV_CHILD),lstDir.get(ii)));
					}
				}
			}
			
			final FileSelector selector = this;
			adbMenu.setItems(lstStr.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int nIdx) {
					switch(lstCmd.get(nIdx)){
						case MENU_CMD_DELETE:
							removeFile(infoTmp);
							break;
						case MENU_CMD_RGB4line:
							TblFileInfo info = mAdapter.getItem(position );
							if (info != null){
								// The first space-separated word of the list title is passed to
								// the colour dialog, together with mAdapter.
								String[] title = info.mTitle4List.split(" ");
								DialogRGB4Line dialogRgb = new DialogRGB4Line();
								dialogRgb.showDialog(selector,title[0],mAdapter);
							}
							break;
						case MENU_CMD_MKDIR_DIR:
							makeDir(sLine);
							break;
						case MENU_CMD_MKDIR_PARENT:
							makeDir(null);
							break;
						case MENU_CMD_MOV_PARENT:
							moveFile(infoTmp,null);
							break;
						case MENU_CMD_MOV_DIR:
							// The target folder is read back from the label as its second-to-last
							// space-separated word. This requires DLG_MENU_MOV_CHILD to end with
							// one word after the folder name, and the folder name to contain no
							// spaces.
							String[] strDir = lstStr.get(nIdx).split(" ");
							moveFile(infoTmp,strDir[strDir.length-2]);
							break;
						default:
							break;
					}
				}
			});
			adbMenu.show();
		}
	}
	
	/**
	 * Asks for a folder name to create inside mCurDir; sDir, when given, pre-fills the field. A
	 * folder that already exists counts as success.
	 */
	void makeDir(String sDir){
		AlertDialog.Builder dlgInput = new AlertDialog.Builder(this);
		dlgInput.setTitle(getString(R.string.DLG_MKDIR));
		final EditText editView = new EditText(this);
		if (sDir != null)
			editView.setText(sDir);
		
		dlgInput.setView(editView);
		
		final FileSelector selector = this;
		dlgInput.setPositiveButton("作成", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sDir = mCurDir+"/"+editView.getText().toString();
				File file = new File(sDir);
				if (file.exists() || file.mkdirs())
					showList();
				else
					dspMsgDialog(selector,R.string.ERR_MSG_MKDIR,editView.getText().toString());
			}
		});
		dlgInput.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		dlgInput.show();
	}
	
	/**
	 * Refuses the delete when some .cfg under the data path lists this entry as its only file, and
	 * names that .cfg instead. Otherwise it asks for confirmation.
	 */
	void removeFile(final TblFileInfo info){
		final ArrayList<String> lstCfgFile = getCfgFileList();
		
		String sError = null;
		CfgData cfgWork = new CfgData();
		for (String file:lstCfgFile){
			if (cfgWork.LoadCfg(file,true)){
				if ((cfgWork.findFile(info) != -1) && (cfgWork.mListFile.size() == 1)){
					sError = file;
					break;
				}
			}
		}
		if (sError != null){
			dspMsgDialog(this,R.string.ERR_MSG_DELETE_CFG,sError);
		}
		else{
			final TblFileInfo infoWork=info;
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("削除確認");
			dialog.setMessage(String.format("%sを削除します。よろしいですか？",info.mFile));
			final FileSelector selector=this;
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					//ファイル削除
					File delFile = new File(infoWork.mFullPath.toString());
					// File.delete removes a directory only when it is empty; otherwise the folder
					// error message is shown.
					if (delFile.exists() && delFile.delete()){		//エラーがなければ
						CfgData cfgWork = new CfgData();
						for (String file:lstCfgFile){
							if (cfgWork.LoadCfg(file,true)){
								int nIdx;
								// The loop removes every matching entry, including duplicates. It
								// saves and notifies the widget after each removal.
								while ((nIdx = cfgWork.findFile(infoWork)) != -1){
									cfgWork.mListFile.remove(nIdx);
									cfgWork.saveCfg();
									
									sendUpdate4Widget(file);
								}
							}
						}
						showList();
					}
					else{
						if (!infoWork.mIsDir)
							dspMsgDialog(selector,R.string.ERR_MSG_DELETE,infoWork.mFile.toString());
						else
							dspMsgDialog(selector,R.string.ERR_MSG_DELDIR,infoWork.mFile.toString());
					}
				}
			});
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {}
			});
			dialog.show();
		}
	}
	
	/**
	 * A null sDstDir means the parent of mCurDir; otherwise the target is the named subfolder. The
	 * move is a rename, so it fails across file systems. s is the new folder passed to modFile for
	 * each matching .cfg entry.
	 */
	void moveFile(final TblFileInfo info,String sDstDir){
		File file = new File(info.mFullPath.toString());
		File dstDir;
		String s;

		if (sDstDir == null){
			String tmp = mCurDir.toString();
			s = tmp.substring(0,tmp.lastIndexOf("/"));
		}
		else{
			s = mCurDir+"/"+sDstDir;
		}
		dstDir = new File(s);
		
		// 移動先のパスを指定して、ファイルを移動（実体はファイル名のリネーム）
		if(file.renameTo(new File(dstDir,file.getName()))){
			ArrayList<String> lstCfgFile = getCfgFileList();
			CfgData cfgWork = new CfgData();
			for (String cfgFile:lstCfgFile){
				if (cfgWork.LoadCfg(cfgFile,true)){
					int nIdx;
					while ((nIdx = cfgWork.findFile(info)) != -1){
						cfgWork.modFile(nIdx, s);
						cfgWork.saveCfg();
						
						sendUpdate4Widget(cfgFile);
					}
				}
			}
			showList();
		}
		else{
			dspMsgDialog(this,R.string.ERR_MSG_MOVE,null);
		}
	}
	
	/**
	 * Collects the paths of all .cfg files under the data path. Directories pass the filter so the
	 * recursion can descend into them.
	 */
	ArrayList<String> getCfgFileList(){
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				Pattern ptn = Pattern.compile("\\.cfg$", Pattern.CASE_INSENSITIVE);
				Matcher mat = ptn.matcher(pathname.getName());
				return mat.find() || pathname.isDirectory();
			}
		};
		ArrayList<String> cfgFiles = new ArrayList<String>();
		String strPath = DataSetting.InitDataPath(this);

		getFileList(strPath,filter,cfgFiles);
		return cfgFiles;
	}
	
	/**
	 * Depth-first walk that appends the paths of files only, never folders. A missing start path
	 * leaves the list unchanged.
	 */
	void getFileList(String strpath,FileFilter filter,ArrayList<String> list){
		File file = new File(strpath);
		if (file.exists()){
			File[] fList = file.listFiles(filter);
			for (int ii=0;ii<fList.length;ii++){
				if (fList[ii].isDirectory()){
					getFileList(fList[ii].getPath(),filter,list);
				}
				else{
					list.add(fList[ii].getPath());
				}
			}
		}
	}
	
	/**
	 * Returns the sorted names of the non-hidden subfolders of mCurDir, or an empty list if it
	 * does not exist.
	 */
	ArrayList<String> getDirList(){
		ArrayList<String> result = new ArrayList<String>();
		File file = new File(mCurDir.toString());
		if (file.exists()){
			File[] fList = file.listFiles();
			for (int ii=0;ii<fList.length;ii++){
				if (fList[ii].isDirectory()){
					if (!fList[ii].isHidden())
						result.add(fList[ii].getName());
				}
			}
			Collections.sort(result);
			return result;
		}
		return result;
	}
	

	/**
	 * A widget config is named base path + ".widget/widget" + id + ".cfg". For example,
	 * ".../.widget/widget12.cfg" gives the text "12" and id 12. If that id belongs to a live
	 * widget, its service is started with the update flag. Otherwise the .cfg file is deleted. A
	 * non-numeric id leaves -1 and nothing happens.
	 */
	void sendUpdate4Widget(String sCfgFile){
		String sWidgerFile = DataSetting.mBasePath + ".widget/widget";
		int nWidgetID = -1;
		if (sCfgFile.startsWith(sWidgerFile)){
			int nIdx = sCfgFile.indexOf(".cfg");
			if (nIdx != -1){
				String sNumber = sCfgFile.substring(sWidgerFile.length(),nIdx);
				try{
					nWidgetID = Integer.parseInt(sNumber);
				}catch(NumberFormatException e){}
			}
		}
		
		//Widget更新
		if (nWidgetID != -1){
			ArrayList<Integer> appWidgetIds = JNT_Widget.getWidgetIDs(this);
			boolean bExist=false;
			for(int nID:appWidgetIds){
	    		if (nID == nWidgetID){
					Intent intent = new Intent(this,JNT_Widget.WidgetService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
					intent.putExtra(JNT_Widget.PARAM_UPDATE, true);
					startService(intent);
					bExist = true;
	    		}
	    	}
			if (!bExist){
    			File del = new File(sCfgFile);
    			if (del != null){
    				if (del.exists()) 
    					del.delete();
    			}
			}
		}
	}
	
	
	/**
	 * When strSub is given, the string resource is used as a format with strSub as its argument.
	 * The context is used only to look up strings; the dialog always belongs to this activity.
	 */
	void dspMsgDialog(Context context,int nStrID,String strSub){
        String sMessage;

        if (strSub == null)
        	sMessage = context.getString(nStrID);
        else
        	sMessage = String.format(context.getString(nStrID),strSub);
        
        AlertDialog.Builder dlgErr = new AlertDialog.Builder(this);
		dlgErr.setMessage(sMessage);
    	dlgErr.setPositiveButton("確認", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
    	});
    	dlgErr.show();
	}
	
	/**
	 * Heights are known only after layout, so the Up button and the spinner are evened here, each
	 * time focus is gained. The shorter one is set to the taller one's height.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus){
			Button btnUp = (Button)findViewById(R.id.btnUp);
			int nHeight1 = btnUp.getHeight();
			int nHeight2 = mSpnSort.getHeight();
			if (nHeight1 > nHeight2)
				mSpnSort.getLayoutParams().height = nHeight1;
			else
				btnUp.getLayoutParams().height = nHeight2;
		}
	}
}
