/*
 * Checks a server for a newer build of the running app, then downloads and opens the new APK for
 * installation. checkUpdateVersion requests JSON from downloadPath, and VersionCheckHandler parses
 * it into the instance fields and compares version codes. If the server's code is higher, an
 * update dialog is shown. Its positive button creates the progress dialog and then starts
 * downloadApk, whose handler writes the bytes to external storage, updates progress and finally
 * installs the APK or reports failure. The nested listeners share the outer instance's fields, so
 * progress must exist before download callbacks fire, and download must be set before the back-key
 * listener can cancel it.
 */
package com.obtenia.appupdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 更新版本类
 */

public class NewVersion {
	private Context context;
	private String tag = "Config";

	/**
	 * Installed version code, read once at construction and compared against newVersionCode from
	 * the server.
	 */
	private int appVersion;
	private String newVersionName;
	private String apkinfo;
	private int newVersionCode;
	/**
	 * Serves both as the URL of the version JSON and as the prefix of the APK URL.
	 */
	private String downloadPath; // 下载路径
	// 更新app大小单位为kb
	private int apkSize;
	/**
	 * Set by ApkDownloadHandler when the APK is written and reset to null on a write error;
	 * onFinish treats null as failure.
	 */
	private File file;
	/**
	 * Created by UpdateClickListener right before downloading; the download callbacks dereference
	 * it.
	 */
	private ProgressDialog progress;
	private String newApkName;
	/**
	 * Handle of the APK request, kept so UpdateKeyListener can abort it.
	 */
	private RequestHandle download; // 下载请求

	public NewVersion(Context context, String downloadPath) {
		this.context = context;
		this.downloadPath = downloadPath;
		this.appVersion = CurrentVersion.getVersionCode(context);
	}

	/**
	 * 检测更新版本
	 */
	public void checkUpdateVersion() throws Exception {
		// With no usable network only a toast is shown and no request is made.
		if (isNetworkAvailable()) {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(downloadPath, new VersionCheckHandler(this));
		} else {

			Toast.makeText(context, "网络连接异常!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true only if all five keys parse. A missing key or wrong type returns false, but
	 * fields assigned before that key keep their new values: a missing "apkSize" still leaves
	 * newVersionName and apkinfo updated.
	 */
	private boolean getServerVersion(String response) {
		try {
			JSONObject json = new JSONObject(response);
			newVersionName = json.getString("versionName");
			apkinfo = json.getString("apkinfo");
			apkSize = json.getInt("apkSize");
			newVersionCode = json.getInt("versionCode");
			newApkName = json.getString("apkName");

			Log.i(tag, newApkName);

		} catch (JSONException e) {
			Log.e(tag, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 显示更新信息到对话框
	 */
	private void showUpdateDialog() {

		StringBuilder sb = new StringBuilder();
		sb.append("当前版本：");
		sb.append(CurrentVersion.getVersionName(context)).append("\n");
		sb.append("发现新版本：");
		sb.append(newVersionName).append("\n");
		sb.append("新版本大小：");
		// apkSize is shown exactly as the server sent it, taken to be KB with no conversion.
		sb.append(apkSize).append("KB\n\n");
		sb.append("更新内容：\n");
		sb.append(apkinfo);
		// Both buttons share one listener type, which branches on the button id.
		Dialog dialog = new AlertDialog.Builder(context).setTitle("软件升级")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new UpdateClickListener(this)).setNegativeButton("取消",
						new UpdateClickListener(this)).setOnKeyListener(new DialogKeyListener(this))
				.create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * 下载apk安装包
	 */
	private void downloadApk(String newApkName) {
		// Plain concatenation, so downloadPath must already end with whatever separator the server
		// expects before the APK name.
		String url = downloadPath + newApkName;
		AsyncHttpClient client = new AsyncHttpClient();
		download = client.get(url, new ApkDownloadHandler(this));
	 
	}

	/**
	 * AsyncTask处理下载结果
	 */
	class ApkUpdateTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result)// 判断是否下载成功
			{
				progress.cancel();
				installNewApk();
			}
			else {

				showIncompleteDialog();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 显示下载未完成的对话框
	 */
	private void showIncompleteDialog() {
		Dialog dialog = new AlertDialog.Builder(context).setMessage("下载没有完成")
				.setPositiveButton("确定", new DialogClickListener(this))
				.setOnKeyListener(new DialogKeyListener(this)).create();
		dialog.show();
	}

	/**
	 * 安装新的app
	 */
	private void installNewApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 字节转MB
	 */
	private float byteToMB(int size) {
		// Float division keeps fractions, so 1,572,864 bytes gives 1.5.
		return size / 1024f / 1024f;
	}

	/**
	 * 字节转KB
	 */
	private int byteToKB(int size) {
		// Integer division truncates, so 1,500 bytes becomes 1 KB.
		return size / 1024;
	}

	/**
	 * 检查网络是否连接
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		return (networkInfo == null) ? false : networkInfo.isAvailable();
	}

	/**
	 * 获取版本信息的HttpClient回调对象
	 */
	static class VersionCheckHandler extends AsyncHttpResponseHandler {
		VersionCheckHandler(NewVersion version){
			this.version=version;
		}
		final NewVersion version;
		@Override
		@Deprecated
		public void onSuccess(String response) {

			if (version.getServerVersion(response)) {
				// Only a strictly higher server code triggers the dialog; equal or lower codes do
				// nothing.
				if (version.newVersionCode > version.appVersion) {
					version.showUpdateDialog();
				}
			} else {
				// 提示获取信息错误
				Toast.makeText(version.context, "获取信息错误!", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * 点击下载或这取消按钮的监听器
	 */
	static class UpdateClickListener implements DialogInterface.OnClickListener {
		UpdateClickListener(NewVersion version){
			this.version=version;
		}
		final NewVersion version;


		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:// "更新"按钮开始下载
				version.progress = new ProgressDialog(version.context);
				version.progress.setTitle("正在下载");
				version.progress.setMessage("请稍候...");
				// Placeholder maximum until onProgress replaces it with the real size in KB.
				version.progress.setMax(100);
				version.progress.setOnKeyListener(new UpdateKeyListener(this));
				// 给下载设置返回监听
				version.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置可以显示进度
				version.progress.setCancelable(false);// 设置点击进度对话框外的区域对话框不消失
				version.progress.show();

				// The request starts only after the progress dialog is showing, so progress is
				// non-null when callbacks arrive.
				version.downloadApk(version.newApkName);
				break;
			case DialogInterface.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
				break;
			default:
				break;
			}
		}


	}

	/**
	 * 监听返回按钮，下载过程中取消
	 */
	static class UpdateKeyListener implements DialogInterface.OnKeyListener {
		UpdateKeyListener(UpdateClickListener listener){
			this.listener=listener;
		}
		final UpdateClickListener listener;


		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch (keyCode) {
			// 监听返回按键 及手机自带的返回键
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				if (event.getAction() == KeyEvent.ACTION_UP) {// 按下和抬起只处理一次
					// Closes the progress dialog, aborts the HTTP request through the saved
					// handle, then tells the user the download is incomplete.
					dialog.cancel();
					listener.version.download.cancel(true);
					listener.version.showIncompleteDialog();
				}
				break;
			}
			// Returning false leaves the key event unconsumed, so the dialog's own key handling
			// still runs.
			return false;
		}
	}

	/**
	 * 返回键取消对话框的监听器
	 */
	static class DialogKeyListener implements DialogInterface.OnKeyListener {
		DialogKeyListener(NewVersion version){
			this.version=version;
		}
		final NewVersion version;


		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				// Unlike UpdateKeyListener there is no action check, so cancel runs for both the
				// down and up events of one press.
				dialog.cancel();
				break;
			}
			return false;
		}
	}

	/**
	 * 更新下载的apk的回调
	 */
	static class ApkDownloadHandler extends AsyncHttpResponseHandler {
		ApkDownloadHandler(NewVersion version){
			this.version=version;
		}
		final NewVersion version;


		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] binaryData) {
			FileOutputStream fileOutputStream = null;
			try {
				// The APK is saved under its server name at the root of external storage;
				// FileOutputStream truncates any existing file of that name.
				version.file = new
						File(Environment.getExternalStorageDirectory(),
							version.newApkName);
				if (!version.file.exists()) {
					version.file.createNewFile();
				}
				fileOutputStream = new FileOutputStream(version.file);
				FileChannel channelOut = fileOutputStream.getChannel();
				// The whole response body is held in memory and written in a single call.
				channelOut.write(ByteBuffer.wrap(binaryData));
				channelOut.close();
			} catch (Exception e) {
				e.printStackTrace();
				version.file = null;// 写入失败，不安装
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}



		@SuppressLint("NewApi")
		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			// Maximum and progress are both converted to KB so the bar keeps the right proportion:
			// 2,048,000 total bytes gives a maximum of 2000, and 1,024,000 written gives 1000.
			version.progress.setMax(version.byteToKB(totalSize));
			version.progress.setProgress(version.byteToKB(bytesWritten));
			// 更新进度条

		}

		@Override
		public void onFinish() {
			// Install is attempted only when file is non-null, otherwise the incomplete-download
			// dialog is shown.
			version.progress.cancel();
			// 取消对话框，下载成功则安装apk，否则提示下载没有完成
			if (version.file != null) {
				version.installNewApk();
			} else {
				version.showIncompleteDialog();
			}
			super.onFinish();
		}
	}

	/**
	 * 下载未完成对话框的按钮监听器
	 */
	static class DialogClickListener implements DialogInterface.OnClickListener {
		DialogClickListener(NewVersion version){
			this.version=version;
		}
		final NewVersion version;


		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Either button just dismisses the incomplete-download dialog.
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			}
		}
	}

}
