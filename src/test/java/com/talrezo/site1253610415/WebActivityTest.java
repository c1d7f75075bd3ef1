/*
 * Robolectric tests that launch WebActivity from the package's launcher intent and drive it
 * through the WebView's shadowed clients, the toolbar image buttons, the back key, alert dialogs
 * and toasts. A local HTTP server, started once for the class, supplies the page URLs: paths under
 * /moved answer 302 and every other path answers 200. The helpers start() and page() are the usual
 * order of calls: start the screen, fire onPageStarted, wait for the activity's own threads, then
 * idle the main looper so that posted work records the page. The private history list is then read
 * by reflection and checked against what the toolbar did.
 */
package com.talrezo.site1253610415;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * Base URL of the local server, ending in "/", so tests build page URLs by appending a path
	 * such as "a".
	 */
	private static String site;
	private ActivityController<WebActivity> controller;
	private WebActivity activity;
	private WebView web;

	@BeforeClass
	public static void serve() throws Exception {
		// Pages under /moved answer 302 (to /a), all others 200.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean moved = ex.getRequestURI().getPath().startsWith("/moved");
			ex.getResponseHeaders().add("Location", "/a");
			// A length of -1 sends no body. The Location header is added to every reply but only
			// takes effect with the 302.
			ex.sendResponseHeaders(moved ? 302 : 200, -1);
			ex.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void reset() {
		// weburl is static, so a value set by one test would otherwise carry into the next test's
		// start().
		WebActivity.weburl = null;
	}

	/** Starts the screen as the launcher does. */
	private void start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry is not WebActivity.
		assertEquals(WebActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(WebActivity.class, launch).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.web);
	}

	/** Starts a page and waits for its recording thread. */
	private void started(String url) throws InterruptedException {
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// Joins only threads whose class name starts with WebActivity's name, such as its inner
		// classes. The 5000 ms limit keeps a stuck lookup from hanging the test.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(WebActivity.class.getName())) {
				t.join(5000);
			}
		}
	}

	/** ... and lets the UI thread record it. */
	private void page(String url) throws InterruptedException {
		started(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private List<String> history() throws Exception {
		// The list is private; reflection hands back the activity's live list, so each call shows
		// its current contents.
		Field f = WebActivity.class.getDeclaredField("history");
		f.setAccessible(true);
		return (List<String>) f.get(activity);
	}

	private String lastLoaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private int backIcon() {
		// getCreatedFromResId returns the drawable's resource id, so tests can compare it with
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(R.id.iback)).getDrawable())
				.getCreatedFromResId();
	}

	private void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean backKey() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int colour(int drawable) {
		return ((BitmapDrawable) activity.getDrawable(drawable)).getBitmap().getPixel(0, 0);
	}

	@Test
	public void startLoadsHomePageWithVersionedUserAgent() {
		start();
		// With weburl still null, the home page comes from the web_url string resource.
		assertEquals(activity.getString(R.string.web_url), lastLoaded());
		assertTrue(web.getSettings().getUserAgentString().endsWith("; jianzhanApp/1.0"));
		for (int id : new int[] {R.id.iback, R.id.iforward, R.id.ihome, R.id.ifresh}) {
			assertTrue(activity.findViewById(id).isShown());
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		// Compares pixel (0,0) of the two back icons, so the enabled and disabled icons must look
		// different.
		assertNotEquals(colour(R.drawable.ic_toolbar_back), colour(R.drawable.ic_toolbar_back_disable));
		controller.pause();

		WebActivity.weburl = site + "start";
		start();
		assertEquals(site + "start", lastLoaded());
	}

	@Test
	public void recordsPagesButNotRepeatsRedirectsOrClickHosts() throws Exception {
		int closed;
		// Binding port 0 and then closing the socket leaves a port with no listener. The request
		// fails, the URL is not taken for a redirect, and it is recorded.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closed + "/";
		start();
		// The recording thread leaves the list to the UI thread.
		started(site + "a");
		assertTrue(history().isEmpty());
		page(site + "a");
		page(site + "moved");
		page("http://s.click.taobao.com/t?e=1");
		page(unreachable);
		assertEquals(Arrays.asList(site + "a", unreachable), history());
	}

	@Test
	public void backButtonAndKeyWalkTheHistory() throws Exception {
		start();
		page(site + "a");
		page(site + "b");
		page(site + "c");
		// History a, b, c: the back click loads b. The key then loads a and trims the list to [a].
		click(activity.findViewById(R.id.iback));
		assertEquals(site + "b", lastLoaded());
		assertEquals(R.drawable.ic_toolbar_back, backIcon());

		assertTrue(backKey());
		assertEquals(site + "a", lastLoaded());
		assertEquals(Arrays.asList(site + "a"), history());
		assertFalse(activity.isFinishing());

		// With a single entry, back leaves a loaded and switches to the disabled icon.
		click(activity.findViewById(R.id.iback));
		assertEquals(site + "a", lastLoaded());
		assertEquals(R.drawable.ic_toolbar_back_disable, backIcon());
	}

	@Test
	public void forwardReloads() {
		start();
		click(activity.findViewById(R.id.iforward));
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void homeLoadsWeburlOrWebUrl() {
		start();
		// Loads another page first, so the home click's load is visible in lastLoaded().
		web.loadUrl(site + "elsewhere");
		click(activity.findViewById(R.id.ihome));
		assertEquals(activity.getString(R.string.web_url), lastLoaded());
		WebActivity.weburl = site + "home";
		click(activity.findViewById(R.id.ihome));
		assertEquals(site + "home", lastLoaded());
	}

	@Test
	public void exitDialogCancelsOrFinishes() throws Exception {
		start();
		page(site + "a");
		click(activity.findViewById(R.id.ifresh));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_exit), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.exit_info_message1), shadowOf(dialog).getMessage());
		// The positive button only dismisses the dialog. The negative button, below, clears the
		// history and finishes the activity.
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		click(activity.findViewById(R.id.ifresh));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(history().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyExitsOnlyOnASecondPressWithin2000ms() throws Exception {
		start();
		assertTrue(backKey());
		assertEquals(activity.getString(R.string.exit_info_message), ShadowToast.getTextOfLatestToast());
		// The code reads the real clock.
		Thread.sleep(2100);
		assertTrue(backKey());
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		assertTrue(backKey());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void followingALinkShowsTheBarAndLoadsIt() {
		start();
		ProgressBar pb = activity.findViewById(R.id.pb);
		// Hides the bar first, so VISIBLE proves that shouldOverrideUrlLoading showed it.
		pb.setVisibility(View.GONE);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "link");
		assertEquals(View.VISIBLE, pb.getVisibility());
		assertEquals(site + "link", lastLoaded());
	}

	@Test
	public void progressMovesTheBarHidesItAt100AndUpdatesBack() throws Exception {
		start();
		ProgressBar pb = activity.findViewById(R.id.pb);
		page(site + "a");
		page(site + "b");
		// With two pages recorded, a progress change shows the bar and keeps the enabled back
		// icon. At 100 the bar is hidden.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertEquals(50, pb.getProgress());
		assertEquals(View.VISIBLE, pb.getVisibility());
		assertEquals(R.drawable.ic_toolbar_back, backIcon());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, pb.getVisibility());
	}
}
