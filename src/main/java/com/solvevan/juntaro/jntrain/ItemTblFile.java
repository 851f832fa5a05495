/*
 * Plain holder for one list row: a directory flag, file name, full path, station name and
 * direction name, all set once by the constructor.
 */
package com.solvevan.juntaro.jntrain;

/**
 * @brief 順次表示・ファイルアイテム構造体
 * @note
 */
public class ItemTblFile {

	public boolean isDir;		/*!< ディレクトリか？ウィジットか？	*/
	public String fileName;	/*!< ファイル名～～～.txt			*/
	public String fullPath;	/*!< フルパス /sdcard/JNTrain/***.txt*/
	public String stationName;/*!< 駅名						*/
	public String directionName;/*!< 方向名						*/

	ItemTblFile(boolean id, String fn, String fp, String sn, String dn) {
		isDir	      = id;
		fileName      = fn;
		fullPath      = fp;
		stationName   = sn;
		directionName = dn;
	}
}
