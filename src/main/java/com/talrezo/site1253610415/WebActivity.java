/*
 * Shows one website in a full-screen WebView with a four-button toolbar for back, reload, home and
 * exit. The start address is the static weburl, or a string resource when weburl is empty. Each
 * started page is checked on a worker thread and, unless it redirects, appended on the UI thread
 * to an in-memory history that drives back navigation from both the toolbar and the device back
 * key. Leaving the screen takes a confirm dialog or a second back press.
 */
package com.talrezo.site1253610415;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WebActivity extends Activity {
	/**
	 * Static, so it can be set before this screen opens; null or empty means the string-resource
	 * address is used, both at start and by the home button.
	 */
	public static String weburl;
	private Context context;
	private ProgressBar pb;
	private WebView web;
	private ImageView iBack, iReload, iExit, iHome;
	private String sTitle;
	/**
	 * Visited URLs in order, newest last, with no two equal neighbours; the last entry is the page
	 * being shown.
	 */
	private ArrayList<String> history = new ArrayList<String>();

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at zero, so
	 * the first press always only warns.
	 */
	private long exitTime;
	protected Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session calls run only when the flag resource reads exactly "open"; onResume
		// uses the same test so the calls stay paired.
		if ("open".equals(getResources().getString(
				R.string.umeng_flag))) {
			MobclickAgent.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ("open".equals(getResources().getString(
				R.string.umeng_flag))) {
			MobclickAgent.onResume(this);
		}
	}

	private void initView() {
		pb = findViewById(R.id.pb);
		pb.setMax(100);

		web = findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new SiteWebViewClient());
		web.setWebChromeClient(new SiteWebChromeClient());
		DataLog.error("weburl:  "+weburl);
			if(weburl == null || weburl.equals("")) {
				web.loadUrl(getResources().getString(R.string.web_url));
			}else{
				web.loadUrl(weburl);
			}

		// Appends an app tag and the version name to the WebView's default user agent string.
		String ua = web.getSettings().getUserAgentString();
		web.getSettings().setUserAgentString(
				ua + "; jianzhanApp/"
						+ NetManager.getVersionName(this));

		iBack = findViewById(R.id.iback);
		iReload = findViewById(R.id.iforward);
		iHome = findViewById(R.id.ihome);
		iExit = findViewById(R.id.ifresh);

		iBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is set before goBack shrinks the history; resetToolbar then corrects it
				// for the new size.
				if (canGoBack()) {
					iBack.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_toolbar_back));
					goBack();
				} else {
					iBack.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_toolbar_back_disable));
				}
				resetToolbar();
			}
		});

		// The "forward" button reloads the current page
		iReload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetToolbar();
				web.reload();
			}
		});

		iHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetToolbar();
					if(weburl == null || weburl.equals("")) {
						web.loadUrl(getResources().getString(R.string.web_url));
					}else{
						web.loadUrl(weburl);
					}
			}
		});

		// The "refresh" button asks to leave the screen
		iExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});
		resetToolbar();
	}

	private void loadUrl(String url) {
		DataLog.info("loadUrl url " + url);
		web.loadUrl(url);
	}

	private void reloadUrl() {
		DataLog.info("reloadUrl url:::  "
				+ history.get(history.size() - 1));
		web.loadUrl(history.get(history.size() - 1));
	}

	private boolean canGoBack() {
		DataLog.info("canGoBack history.size() " + history.size());
		// Needs two entries: the current page plus at least one earlier page.
		return history.size() > 1;
	}

	private void goBack() {
		// Drops the current page and loads the one before it: [A, B, C] becomes [A, B] and B
		// loads. Because B now equals the last entry, its onPageStarted adds nothing. Callers
		// check canGoBack first.
		history.remove(history.size() - 1);
		web.loadUrl(history.get(history.size() - 1));
	}

	private class SiteWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			DataLog.info("onPageStarted " + url);
			// Pages under any of these five fixed prefixes are never recorded, so back navigation
			// skips them.
			if (!url.startsWith("http://i.click.taobao.com/")
					&& !url.startsWith("http://s.click.taobao.com/")
					&& !url.startsWith("http://s.click.tmall.com/")
					&& !url.startsWith("http://pass.tmall.com/")
					&& !url.startsWith("http://jump.taobao.com/")) {
				// Record the page in the history unless it redirects
				new Thread() {
					public void run() {
						// The redirect check runs on this worker thread, so onPageStarted returns
						// without waiting for it.
						if (!DataNetUtils.isRedirection(url)) {
							// Only the UI thread reads or changes the history.
							runOnUiThread(new Runnable() {
								public void run() {
									if (history.size() == 0) {
										history.add(url);
									} else if (!url.equals(history.get(history.size() - 1))) {
										history.add(url);
									}
								}
							});
						}
					};
				}.start();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DataLog.info("shouldOverrideUrlLoading" + "url " + url);
			// Shows the bar again, since onProgressChanged hides it once a load reaches 100.
			pb.setVisibility(View.VISIBLE);
			resetToolbar();
			// Links load in this same WebView, so they pass through onPageStarted into the
			// history.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private class SiteWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			pb.setProgress(newProgress);
			// The bar is hidden only at exactly 100, the max set in initView.
			if (newProgress == 100) {
				pb.setVisibility(View.GONE);
			}
			resetToolbar();
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			sTitle = title;
			super.onReceivedTitle(view, title);
		}

	}
	
	private void exit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_info_message1);
		builder.setTitle(R.string.title_exit);
		// The positive button only closes the dialog; the negative one clears the history and
		// closes the screen.
		builder.setPositiveButton(R.string.title_cancle,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.title_exit,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						history.clear();
						WebActivity.this.finish();
					}
				});
		builder.create().show();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history to return to, the back key navigates within the site and is consumed by the
		// final return.
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			goBack();
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
				// Exit needs two presses within 2000 ms: a press at 10000 with exitTime 0 warns
				// and stores 10000; a press at 11500 gives 1500, not over 2000, so the screen
				// closes.
				if((System.currentTimeMillis()-exitTime) > 2000){  
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_info_message), Toast.LENGTH_SHORT).show();                                
					exitTime = System.currentTimeMillis();   
				} else {
					 history.clear();
					 WebActivity.this.finish();
				}
			   return true; 
		} else {
			// Other keys keep their default handling.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void resetToolbar() {
		// Called after clicks, progress steps and link loads, because the history changes
		// asynchronously; invalidate forces the redraw.
		if (canGoBack()) {
			iBack.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_toolbar_back));
		}else{
			iBack.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_toolbar_back_disable));
		}
		iBack.invalidate();
	}

}
