/*
 * Static helpers sharing one Resources reference. setResource must be called before
 * copyRawTxtFile, or mResource is still null. copyRawTxtFile reads a raw resource in chunks and
 * writes it as text in the requested encoding.
 */
package com.solvevan.juntaro.jntrain;

import android.content.res.Resources;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

//共通的なUtilityメソッドクラス
public class ComUtil {
	static Resources mResource = null;

	//リソース設定	
	public static void setResource(Resources Resource){
		mResource = Resource;
	}
	//Rawフォルダ内のテキストファイルを指定の場所にコピーする（書き込み時の文字コードを指定する）
	public static void copyRawTxtFile(int nRawID, String sDisFile,String sEncode) throws IOException, FileNotFoundException{
		InputStream st = mResource.openRawResource(nRawID);
		// The buffer size comes from available(). If that is 0, the first read returns 0, the loop
		// ends and an empty file is written.
		int len = st.available();
		byte[] buffer = new byte[len];
		String s = "";
		FileOutputStream fos = new FileOutputStream(sDisFile);
	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos,sEncode));
	    //ファイルを書き出す
	    int nRead;
	    while((nRead = st.read(buffer)) > 0){
	    	// Each chunk is decoded with the platform default charset and then encoded again as
	    	// sEncode by the writer.
	    	s=new String(buffer, 0, nRead);
	    	bw.write(s);
	    }
	    // Closing the writer flushes it and closes the output stream under it.
	    bw.close();
	    st.close();
	}
	
}
