/*
 * Shows the help page in a WebView loaded from a fixed web address, an ad banner, and a line with
 * the app name and installed version name.
 */
package com.solvevan.juntaro.jntrain;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * @brief ヘルプ表示用クラス
 * @note
 */
public class HelpActivity extends Activity {

	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.loadUrl("http://docs.example/JNTrainMANForAndroid.htm");

		AdView adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);



		// Builds text from the app name, the word Version and the package's versionName; if the
		// package lookup fails, the stack trace is printed and the version line keeps its layout
		// text.
		try{
			String packegeName = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			String sVersion = getString(R.string.app_name) + " Version " + packageInfo.versionName;
			TextView txt = (TextView)findViewById(R.id.txtVersion);
			txt.setText(sVersion);
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

	}
}
