/*
 * Tests NewVersion against a local HTTP server that plays the update server. The path "/update/"
 * returns the JSON in json, and any other path returns the APK bytes, optionally held back by a
 * latch. Each test runs checkUpdateVersion through check(), then waits for dialogs or toasts by
 * polling and idling the Robolectric main looper. It then inspects the dialogs, the toasts, the
 * requested paths and the install intent.
 */
package com.obtenia.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * 更新版本类的测试：本地HTTP服务器作为更新服务器
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {
	/**
	 * 5000 zero bytes served as the APK; answer also compares this exact array reference to decide
	 * which status to send.
	 */
	private static final byte[] APK = new byte[5000];
	private HttpServer server;
	private String downloadPath;
	private String json;
	/**
	 * Used only for APK responses, so a test can make the download fail while the version check
	 * still gets 200.
	 */
	private int apkStatus = 200;
	/**
	 * Handler threads append paths while the test thread reads them, hence a concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * A count of 0 lets APK answers go out at once; a test swaps in a count of 1 to keep a
	 * download open, and volatile makes the swap visible to handler threads.
	 */
	private volatile CountDownLatch apkAnswer = new CountDownLatch(0);
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		json = "{\"versionName\":\"2.0\",\"apkinfo\":\"修复问题\",\"apkSize\":5,"
				+ "\"versionCode\":2,\"apkName\":\"app.apk\"}";
		// Port 0 lets the system pick a free port, which is read back when building downloadPath.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update/", this::answer);
		server.start();
		downloadPath = "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting on the latch before the server is stopped.
		apkAnswer.countDown();
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		byte[] body = APK;
		if (path.equals("/update/")) {
			body = json.getBytes("UTF-8");
		} else {
			try {
				// Waits at most 10 s and then answers anyway, so a forgotten latch cannot hang the
				// handler for ever.
				apkAnswer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// The identity check gives the configurable status only to APK bodies; the JSON answer is
		// always 200.
		exchange.sendResponseHeaders(body == APK ? apkStatus : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Polls every 20 ms and idles the main looper each time, so callbacks posted by background
	 * work run on the test thread; returns the final check, so a timeout yields false.
	 */
	private boolean await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	private int shown() {
		return ShadowDialog.getShownDialogs().size();
	}

	/**
	 * Counts dialogs and toasts before the call and waits up to 5 s for either to grow; returns
	 * the newest alert dialog, or null when only a toast or nothing appeared.
	 */
	private AlertDialog check() throws Exception {
		int dialogs = shown();
		int toasts = ShadowToast.shownToastCount();
		new NewVersion(activity, downloadPath).checkUpdateVersion();
		// 请求不在调用线程上完成
		assertEquals(dialogs, shown());
		await(() -> shown() > dialogs || ShadowToast.shownToastCount() > toasts, 5000);
		return shown() > dialogs ? ShadowAlertDialog.getLatestAlertDialog() : null;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back(Dialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Peeking leaves the intent in place, so a later getNextStartedActivity still returns it.
	 */
	private boolean installStarted(long millis) throws InterruptedException {
		return await(() -> shadowOf(activity).peekNextStartedActivity() != null, millis);
	}

	/**
	 * The count is cumulative over the test: upgrade, progress and incomplete dialogs make 3; a
	 * second round makes 6. The exact equality also rules out any extra dialog.
	 */
	private void assertIncompleteShown(int dialogs) throws InterruptedException {
		assertTrue(await(() -> shown() >= dialogs, 10000));
		assertEquals(dialogs, shown());
		assertEquals("下载没有完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newerVersionShowsUpgradeDialog() throws Exception {
		AlertDialog dialog = check();

		assertTrue(dialog.isShowing());
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// apkSize 5 from the JSON appears as "5KB".
		assertTrue(message, message.startsWith("当前版本：1.0\n发现新版本：2.0\n新版本大小：5KB\n"));
		assertTrue(message, message.endsWith("更新内容：\n修复问题"));
		assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void updateDownloadsApkAndStartsInstaller() throws Exception {
		click(check(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载", shadowOf(progress).getTitle().toString());
		assertEquals("请稍候...", shadowOf(progress).getMessage().toString());

		assertTrue(installStarted(10000));
		Intent intent = shadowOf(activity).getNextStartedActivity();

		File file = new File(Environment.getExternalStorageDirectory(), "app.apk");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
		assertFalse(progress.isShowing());
		assertEquals(4, progress.getMax());
		assertEquals(4, progress.getProgress());
	}

	@Test
	public void cancelAndBackCloseUpgradeDialogWithoutDownload() throws Exception {
		AlertDialog dialog = check();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());

		dialog = check();
		back(dialog);
		assertFalse(dialog.isShowing());

		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(requests.contains("/update/app.apk"));
	}

	@Test
	public void backDuringDownloadShowsIncompleteDialog() throws Exception {
		// Holds the APK response so the download is still running when back is pressed.
		apkAnswer = new CountDownLatch(1);
		click(check(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

		back(progress);

		assertFalse(progress.isShowing());
		assertIncompleteShown(3);
		AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
		click(incomplete, DialogInterface.BUTTON_POSITIVE);
		assertFalse(incomplete.isShowing());
		// Releasing the download afterwards must still not launch the installer within 1 s.
		apkAnswer.countDown();
		assertFalse(installStarted(1000));
	}

	@Test
	public void failedDownloadOrWriteShowsIncompleteDialog() throws Exception {
		// A 404 for the APK makes the download fail on the first round.
		apkStatus = 404;
		click(check(), DialogInterface.BUTTON_POSITIVE);
		assertIncompleteShown(3);

		apkStatus = 200;
		// A directory at the APK's target path makes writing the file fail on the second round.
		new File(Environment.getExternalStorageDirectory(), "app.apk").mkdirs();
		click(check(), DialogInterface.BUTTON_POSITIVE);
		assertIncompleteShown(6);
		// A zero wait checks only once.
		assertFalse(installStarted(0));
	}

	@Test
	public void noNetworkShowsToastWithoutRequest() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection.
		shadowOf(manager).setActiveNetworkInfo(null);

		// No dialog is expected, only the toast, and no request may reach the server.
		assertNull(check());
		assertEquals("网络连接异常!", ShadowToast.getTextOfLatestToast());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void sameVersionOrBrokenAnswerShowsNoDialog() throws Exception {
		// With versionCode lowered to 1, the check must show neither a dialog nor a toast.
		json = json.replace("\"versionCode\":2", "\"versionCode\":1");
		assertNull(check());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Dropping apkName turns the answer into a broken one, which shows the error toast.
		json = json.replace(",\"apkName\":\"app.apk\"", "");
		assertNull(check());
		assertEquals("获取信息错误!", ShadowToast.getTextOfLatestToast());
	}
}
