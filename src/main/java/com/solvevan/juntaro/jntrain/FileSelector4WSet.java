/*
 * Lets the user pick a widget-setting (.wst) file to import, or a path to export to, by browsing
 * folders below a start directory passed in the launching intent. onCreate reads the start
 * directory, the current directory and the read mode. It builds the filter and the comparator,
 * then calls showList, which needs both to fill and sort the list. Tapping a folder or the up
 * button rewrites mCurDir in place and calls showList again. Tapping a file or a built-in theme
 * fills the name box. The set button ends the activity through resultOK, which returns either a
 * file path or a built-in resource ID.
 */
package com.solvevan.juntaro.jntrain;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Widget設定ファイルセレクトクラス
 * @note
 */
public class FileSelector4WSet extends ListActivity {
	/** 拡張子 */
	static final String EXT_NAME = ".wst";
	/** デフォルト名称 */
	static final String DEF_NAME = "WidgetSet";
	/** パスJKey */
	public static final String PARAM_CUR_DIR = "cdir";
	/** 開始パスKey */
	public static final String PARAM_START_DIR = "sdir";
	/** ファイルKey */
	public static final String PARAM_FILE = "resFile";
	/** ファイルIDKey */
	public static final String PARAM_FILE_ID = "resFileID";
	/** 読み込みモードKey */
	public static final String PARAM_READ_MODE = "readMode";

	/**
	 * Top of the browsable tree; showList turns off the up button when mCurDir equals it, so
	 * browsing cannot climb above it.
	 */
	String mStartDir;
	/**
	 * Directory now listed, kept as one mutable builder so the item click handler, the up button
	 * and moveFile all rewrite the same path before calling showList.
	 */
	StringBuilder mCurDir = new StringBuilder();

	/** インポートかエクスポートか */
	boolean mIsImport;

	/** ファイルフィルタ */
	FileFilter mFilter;
	/** コンパレータ */
	Comparator<Object> comparator;

	/**
	 * Rebuilt over mFileList on every showList call; the click and long-press handlers read
	 * entries back from it by position.
	 */
	FileAdapter4WSet mAdapter = null; /* リストビューのアダプター */
	/**
	 * Holds the built-in entries (import mode only) and the filtered directory contents; each
	 * showList clears and refills it.
	 */
	ArrayList<SettingFile> mFileList = new ArrayList<SettingFile>();

	/** テキストボックス */
	EditText mEdtTxt = null;

	/** 選択したファイルのID */
	int mSelFileID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_selecter_wset);

		// Requests an ad for the banner in the layout each time the activity is created.
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		//スタート・パスを取得する
		Intent intent = getIntent();
		// Paths are taken without a trailing "/", as the up button builds them.
		mStartDir = new File(intent.getStringExtra(PARAM_START_DIR)).getPath();

		//カレント・パスを取得する
		mCurDir.setLength(0);
		mCurDir.append(new File(intent.getStringExtra(PARAM_CUR_DIR)).getPath());

		// A missing extra means export mode, where the button reads save and the name box gets a
		// free default name.
		mIsImport = intent.getBooleanExtra(PARAM_READ_MODE, false);

		TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
		txtInfo.setText((mIsImport) ? R.string.MSG_INFO_IMPORT : R.string.MSG_INFO_EXPORT);

		Button btnSet = (Button) findViewById(R.id.btnSet);
		btnSet.setText((mIsImport) ? R.string.BTNCAP_LOAD : R.string.BTNCAP_SAVE);

		// フィルタ作成
		makeFileFilter();
		// コンパレータ作成
		makeComparator();
		// 一覧作成
		showList();

		//ファイル名表示欄
		mEdtTxt = (EditText) findViewById(R.id.edtFileName);
		// Tries WidgetSet(1).wst through WidgetSet(98).wst and takes the first name not in the
		// current listing; if (1) and (2) exist it stops at WidgetSet(3).wst. If all 98 are taken,
		// the loop runs out and the box keeps WidgetSet(98).wst. It must run after showList
		// because it reads mFileList.
		if (!mIsImport) {
			//エクスポートなら
			StringBuffer sDefName = new StringBuffer(20);
			for (int ii = 1; ii < 99; ii++) {
				sDefName.setLength(0);
				sDefName.append(DEF_NAME);
				sDefName.append("(");
				sDefName.append(ii);
				sDefName.append(")");
				sDefName.append(EXT_NAME);
				String sTmp = sDefName.toString();

				//このファイル名は存在するか？
				boolean bExist = false;
				// Built-in entries have no file and are skipped; only names in the current folder
				// count, not names in subfolders.
				for (int jj = 0; jj < mFileList.size(); jj++) {
					if (mFileList.get(jj).mFile != null) {
						String sFname = mFileList.get(jj).mFile.getName();
						if (sFname.equals(sTmp)) {
							bExist = true;
						}
					}
				}

				//無い名前に決定
				if (!bExist)
					break;
			}

			//暫定的にいれておく
			mEdtTxt.setText(sDefName);
		} else {
			// In import mode the name can only come from tapping a list entry.
			mEdtTxt.setEnabled(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * @brief カレント・パスのファイル一覧を表示する
	 *
	 * @note
	 */
	public void showList() {
		// SD カード存在のチェック
		if ((DataSetting.mUseSDcard) && (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			// Asks the activity to close when SD card use is set and the card is not mounted.
			finish();
		}

		File file = new File(mCurDir.toString());

		//有効なパスか？
		if (!file.exists()){
			// A current directory that no longer exists closes the activity; this path sets no
			// result.
			finish();
			return;
		}

		setTitle(mCurDir);

		mFileList.clear();
		// Built-in themes exist only in import mode; the comparator lists them after the folders
		// and files. They carry a resource ID and a null file.
		if (mIsImport) {
			mFileList.add(new SettingFile(R.raw.thema_black));
			mFileList.add(new SettingFile(R.raw.thema_white));
			mFileList.add(new SettingFile(R.raw.thema_red));
			mFileList.add(new SettingFile(R.raw.thema_blue));
			mFileList.add(new SettingFile(R.raw.thema_green));
		}
		// Non-hidden folders and .wst files; the comparator puts folders first.
		File[] flist = file.listFiles(mFilter);
		for (int ii = 0; ii < flist.length; ii++) {
			mFileList.add(new SettingFile(flist[ii]));
		}

		// A new adapter is made over the same list each time and sorted in place with the
		// comparator before it is attached.
		mAdapter = new FileAdapter4WSet(this, mFileList);
		mAdapter.sort(comparator);
		mAdapter.notifyDataSetChanged();

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An entry is either a built-in theme, with a null file and a resource ID, or a
				// real file or folder.
				File item = mAdapter.getItem(position).mFile;
				int fileId = mAdapter.getItem(position).mFileID;

				if (item == null){
					//選択したのは内蔵Widget設定
					mSelFileID = fileId;
					//表示するファイル名を取得
					String sFileName = SettingFile.getThemaName(mSelFileID);
					// Shows only the theme's display name; while mSelFileID is not -1, onBtnSet
					// returns the ID and not this text.
					mEdtTxt.setText(sFileName);
				} else if (item.isDirectory()){
					// Entering a folder replaces the path and re-lists it; the name box and
					// mSelFileID keep their values.
					mCurDir.setLength(0);
					mCurDir.append(item.getPath());
					showList();
				} else {
					mEdtTxt.setText(item.getName());
					// Picking a real file clears any built-in choice, so onBtnSet uses the name in
					// the box.
					mSelFileID = -1;
				}
			}
		});
		// Long press opens the file menu except on built-in entries. Returning true consumes the
		// event, so no item click follows it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				File info = mAdapter.getItem(position).mFile;
				if(info==null){
					//avoid を選択している
				}else{
					dispOperationMenu(position);
				}
				return true;
			}
		});

		// Enables the up button only below the start directory; the test is a plain text match, so
		// it depends on both paths having the slash-free form set up in onCreate.
		if (mCurDir.toString().equals(mStartDir))
			findViewById(R.id.btnUpDir).setEnabled(false);
		else
			findViewById(R.id.btnUpDir).setEnabled(true);
	}

	/**
	 * @brief ファイルフィルタ作成
	 *
	 * @note
	 */
	private void makeFileFilter(){
		mFilter = new FileFilter(){
			public boolean accept(File pathname){
				// The pattern is compiled on each call and ignores case, so both Sets.WST and
				// sets.wst pass.
				Pattern ptn = Pattern.compile("\\.wst$", Pattern.CASE_INSENSITIVE);
				Matcher mat = ptn.matcher(pathname.getName());

				// 拡張子「.wst」のファイルとフォルダを、隠しファイル以外表示する
				return ((mat.find() || pathname.isDirectory()) && !pathname.isHidden());
			}
		};
	}

	/**
	 * @brief コンパレータ作成
	 *
	 * @note
	 */
	private void makeComparator(){
		comparator = new Comparator<Object>(){
			public int compare(Object object1, Object object2){
				int i = 0;

				File file1 = ((SettingFile)object1).mFile;
				File file2 = ((SettingFile)object2).mFile;

				if(file1 != null && file2 != null){
					// ディレクトリが上に来るようにする
					int pad1 = file1.isDirectory() ? -65536 : 0;
					int pad2 = file2.isDirectory() ? -65536 : 0;
					// A folder adds -65536, which outweighs any single character difference (at
					// most 65535), so folders sort first: folder b against file a gives -65536 - 0
					// + 1 = -65535. With two folders or two files the padding cancels and names
					// decide, ignoring case.
					i = pad1 - pad2 + file1.getName().compareToIgnoreCase(file2.getName());
				} else if(file2 != null){
					// Only the second entry has a file, so the built-in first entry sorts after
					// it; two built-ins compare equal.
					i = 1;
				} else if(file1 != null){
					i = -1;
				}
				return i;
			}
		};
	}



	/* ボタンイベント */
	/**
	 * @brief ディレクトリ移動ボタン
	 *
	 * @note
	 */
	public void onBtnUpDir(View view){
		// Cuts the path at its last slash, so /a/b/c becomes /a/b; showList turns the button off
		// at the start directory, which keeps this from going above it.
		String tmp = mCurDir.toString();
		mCurDir.setLength(0);
		mCurDir.append(tmp.substring(0, tmp.lastIndexOf("/")));
		showList();
	}


	/**
	 * @brief セットボタン
	 *
	 * @note
	 */
	public void onBtnSet(View view){

		String sFileNameTmp = mEdtTxt.getText().toString();
		// Adds the extension when it is missing, so typing mySet gives mySet.wst and the path
		// <current folder>/mySet.wst.
		if (!sFileNameTmp.endsWith(EXT_NAME))
			sFileNameTmp += EXT_NAME;
		final String sFileName = sFileNameTmp;
		final String sFilePath = mCurDir + "/" + sFileName;

		boolean bExist = false;
		if (sFileName.length() > 0) {
			File existCheck = new File(sFilePath);
			bExist = existCheck.exists();
		}

		if (mIsImport) {
			//インポートなら

			if (mSelFileID != -1) {
				// A built-in theme choice takes priority over the name box and is returned by its
				// resource ID.
				resultOK(mSelFileID);
				return;
			}

			// Importing a typed file needs that file to exist; otherwise an error dialog appears
			// and the activity stays open.
			if ((sFileName.length() != 0) && (bExist)) {
				resultOK(sFilePath);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(FileSelector4WSet.this);
				dialog.setTitle("インポート");
				dialog.setMessage("ファイル名が指定されていないか、" +
						"指定されたファイルが存在しません。");
				dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		} else {
			//エクスポートなら

			if (bExist) {

				  // An existing file is overwritten only after the user confirms; Cancel leaves
				  // the activity open with the name unchanged.
				  AlertDialog.Builder dialog = new AlertDialog.Builder(FileSelector4WSet.this);
				  dialog.setTitle("インポート");
				  dialog.setMessage(String.format("%sは既に存在します。上書きしますか？", sFileName));
				  dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog, int which){
						  //上書きOK
						  resultOK(sFilePath);
					  }
				  });
				  dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog, int which){
					  }
				  });
				  dialog.show();
			} else {
				//newFile
				resultOK(sFilePath);
			}
		}
  	}

	/**
	 * @brief OK結果を返す
	 *
	 * @param
	 * @note
	 */
	void resultOK(String sFile) {
		// The caller reads the path under PARAM_FILE, while the int overload uses PARAM_FILE_ID,
		// so the extra that is present tells a file import from a built-in one.
		Intent intent = new Intent();
		intent.putExtra(PARAM_FILE, sFile);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * @brief OK結果を返す
	 *
	 * @param
	 * @note
	 */
	void resultOK(int nFile) {
		Intent intent = new Intent();
		intent.putExtra(PARAM_FILE_ID, nFile);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * @brief ファイル操作メニュー表示
	 *
	 * @param
	 * @note
	 */
	void dispOperationMenu(int nIndex) {

	    // Builds a menu from two parallel lists, command codes and labels, so the tapped index
	    // nIdx selects both; here it holds one delete entry for the long-pressed item.
	    AlertDialog.Builder adbMenu = new AlertDialog.Builder(this);

	    final File info = mAdapter.getItem(nIndex).mFile;

	    adbMenu.setTitle("File操作");
	    if(info != null){
			final ArrayList<Byte> lstCmd = new ArrayList<Byte>();
			final ArrayList<String> lstStr = new ArrayList<String>();

			//削除を追加
			lstCmd.add((byte)1);
			// The delete label comes from DLG_MENU_DEL with the item's name put in its format
			// slot.
			lstStr.add(String.format(getString(R.string.DLG_MENU_DEL), info.getName()));

			adbMenu.setItems(lstStr.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int nIdx) {
					switch (lstCmd.get(nIdx)) {
					case 1: //削除
						removeFile(info); //削除
						break;
					case 3: //ディレクトリ作成
						makeDir(null);
						break;
					case 5: //移動
						moveFile(info, null);
						break;
					case 6: //ファイル移動
						{
							/* TODO:　未使用 */
							String[] strDir = lstStr.get(nIdx).split(" ");
							moveFile(info, strDir[strDir.length - 2]);
						}
						break;
					}
				}
			});
			adbMenu.show();
		}
	}

	/**
	 * @brief ディレクトリ作成
	 *
	 * @param
	 * @note
	 */
	void makeDir(String sDir) {
	    // Asks for a folder name and creates it under mCurDir with mkdirs, so a nested name like
	    // x/y also works; a folder that already exists just refreshes the list.
	    AlertDialog.Builder dlgInput = new AlertDialog.Builder(this);
	    dlgInput.setTitle(getString(R.string.DLG_MKDIR));
	    final EditText editView = new EditText(this);

	    if (sDir != null)
	    	editView.setText(sDir);

	    dlgInput.setView(editView);

	    final FileSelector4WSet set = this;

	    dlgInput.setPositiveButton("作成", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	String sDir = mCurDir + "/" + editView.getText().toString();
	        	File file=new File(sDir);
	        	if (!file.exists() && !file.mkdirs()){
	        		dspMsgDialog(set, R.string.ERR_MSG_MKDIR, editView.getText().toString());
	        	} else {
	        		showList();
	        	}
	        }
	    });

	    dlgInput.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
	    });

	    dlgInput.show();
	}

  	/**
	 * @brief ファイル削除
	 *
	 * @param
	 * @note
	 */
	void removeFile(File info){

		AlertDialog.Builder dialog = new AlertDialog.Builder(FileSelector4WSet.this);
	    dialog.setTitle("削除確認");
	    dialog.setMessage(String.format("%sを削除します。よろしいですか？", info.getName()));

	    final File infoWork = info;
	    final FileSelector4WSet set = this;

	    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	  File delFile = new File(infoWork.getPath());
	    	  // File.delete removes only empty folders, so a folder with contents ends in the
	    	  // ERR_MSG_DELDIR branch; a file that vanished in the meantime gets ERR_MSG_DELETE.
	    	  if (delFile.exists() && delFile.delete()) {
	    		  showList();
	    	  } else if (!infoWork.isDirectory()) {
	    		  dspMsgDialog(set, R.string.ERR_MSG_DELETE, infoWork.getName());
	    	  } else {
	    		  dspMsgDialog(set, R.string.ERR_MSG_DELDIR, infoWork.getName());
	    	  }
	      }
    	});

	    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

	      public void onClick(DialogInterface dialog, int which) {
	      }
	    });

	    dialog.show();
	}

  	/**
	 * @brief ファイル名変更
	 *
	 * @param
	 * @note
	 */
	void moveFile(File info, String sDstDir){
		//ソースファイルオブジェクトの作成
		File file = new File(info.getPath());
		//移動先ディレクトリオブジェクトの作成
	  	File dstDir;

	  	// A null target moves the item up into the parent of the current folder, for example from
	  	// /a/b into /a; a name moves it into that subfolder of the current folder.
	  	if (sDstDir == null) {
	  		String tmp = mCurDir.toString();
	  		sDstDir = tmp.substring(0, tmp.lastIndexOf("/"));
	  	} else {
	  		sDstDir = mCurDir + "/" + sDstDir;
	  	}
		dstDir = new File(sDstDir);

		// リネーム
		if (!file.renameTo(new File(dstDir, file.getName()))) {
	  		// When renameTo returns false, ERR_MSG_MOVE is shown with no name filled in; on
	  		// success the list is rebuilt.
	  		dspMsgDialog(this, R.string.ERR_MSG_MOVE, null);
	  	} else
	  		showList();
	}

  	/**
	 * @brief ファイルリストを取得
	 *
	 * @param strpath 抽出パス
	 * @param filter ファイルフィルタ
	 * @param list 結果を格納
	 * @note
	 */
	void getFileList(String strpath, FileFilter filter, ArrayList<String> list){
		// Walks strpath depth first, descending into each folder the filter accepts and adding the
		// full path of each other accepted entry to list; a missing path adds nothing.
		File file = new File(strpath);
		if (!file.exists())
			return;

		File[] fList = file.listFiles(filter);

		for(int ii  = 0;  ii < fList.length; ii++) {
			if (fList[ii].isDirectory())
				getFileList(fList[ii].getPath(), filter, list);
			else
				list.add(fList[ii].getPath());
		}
	}

	/**
	 * @brief 一覧リストを取得
	 *
	 * @note
	 * @return
	 */
	ArrayList<String> getDirList() {
		// Returns the names of non-hidden subfolders of mCurDir, sorted case-sensitively by
		// Collections.sort; it is empty when the folder does not exist.
		ArrayList<String> result = new ArrayList<String>();

		File file = new File(mCurDir.toString());
		if (!file.exists())
			return result;

		File[] fList = file.listFiles();

		for (int ii = 0; ii < fList.length; ii++) {
			if (fList[ii].isDirectory() && !fList[ii].isHidden()) {
				result.add(fList[ii].getName());
			}
		}
		Collections.sort(result);

		return  result;
	}

	/**
	 * @brief エラーダイアログの表示
	 *
	 * @param context int errID
	 * @note
	 */
	void dspMsgDialog(Context context, int nStrID, String strSub) {
		// With strSub given, the resource string is used as a format with strSub in its slot;
		// otherwise it is shown as is. The dialog is always built on this activity, whatever
		// context is passed.
		final String sMessage;
		if (strSub == null) {
			sMessage = context.getString(nStrID);
		} else {
			sMessage = String.format(context.getString(nStrID), strSub);
		}

		AlertDialog.Builder dlgErr = new AlertDialog.Builder(this);

		dlgErr.setMessage(sMessage);
		dlgErr.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgErr.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
