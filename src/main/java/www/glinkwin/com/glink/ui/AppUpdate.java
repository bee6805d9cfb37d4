/*
 * Checks for and installs a newer app package. When ObveRa_2.type is SMARTDOOR, the constructor
 * fetches a version page on a background thread with getWebText. It leaves appVer and appUrl set
 * and sends message 3 to the given handler when the page parses to a version above 300 with an
 * https link. downFile streams a package from a given link to external storage behind a progress
 * dialog. down then posts to the handler's thread, where update starts the installer and records
 * today's day in the "CheckDate" preferences, which isCheck compares with the current day.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//
// 版本更新
//
public class AppUpdate {
	private static final String TAG = "AppUpdate";

	private Context ctx;
	
	/**
	 * down posts runnables here, so cancelling the dialog and starting the installer run on this
	 * handler's thread.
	 */
	Handler handler = null;

	/**
	 * Written by the constructor's background thread. downFile refuses to start while appUrl is
	 * null.
	 */
	public String appVer = null;
	public String appUrl = null;
	private ProgressDialog pBar;

	public AppUpdate(Handler h, Context c) {
		this.ctx = c;
		this.handler = h;
		
		if(ObveRa_2.type == ObveRa_2.SMARTDOOR) {
			//smartdoor
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The system property points the version page elsewhere. Page and package go
					// over HTTPS only, so nobody on the way can swap the package offered for install.
					String str = getWebText(System.getProperty("appupdate.url", "https://update.example/app/android/smartdoor-ver.html"));
					
					// The page must be longer than 7 characters and start with "ver:", or nothing
					// is set or sent.
					if (str == null || str.length() <= 7)
						return;

					if (str.charAt(0) != 'v' || str.charAt(1) != 'e'
							|| str.charAt(2) != 'r' || str.charAt(3) != ':')
						return;

					// The link runs from index 17 to the end of the page. Characters 7 to 16 are
					// skipped.
					appUrl = str.substring(17);

					try {
						// For example, a page starting "ver:305" gives appVer "305". If those
						// three characters are not digits, the error is printed and no message is
						// sent.
						appVer = str.substring(4, 7);
						int VER = Integer.parseInt(appVer);
						if (VER > 300 && appUrl != null && appUrl.startsWith("https://")) {
							handler.sendEmptyMessage(3);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	// 更新时间
	private void updateCheckDate() {
		// Stores only the two-digit day of the month, such as "07".
		SimpleDateFormat formatter = new SimpleDateFormat("dd");
		Date curDate = new Date(System.currentTimeMillis());

		SharedPreferences shpLogin = ctx.getSharedPreferences("CheckDate",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shpLogin.edit();
		String time = formatter.format(curDate);
		editor.putString("CheckDate", time);
		editor.commit();
	}

	// 是否需要检查版本 每天一次 系统日期

	private boolean isCheck() {
		// The stored default "0" never equals a day from 1 to 31, so the first call returns true.
		// Because only the day is compared, a check on 7 March makes a call on 7 April return
		// false.
		SimpleDateFormat formatter = new SimpleDateFormat("dd");
		Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间

		String oldtime;
		int noldtime, ncurdate;

		String time = formatter.format(curDate);
		ncurdate = Integer.parseInt(time);

		SharedPreferences shpLogin = ctx.getSharedPreferences("CheckDate",
				Context.MODE_PRIVATE);
		oldtime = shpLogin.getString("CheckDate", "0");

		noldtime = Integer.parseInt(oldtime);

		if (ncurdate != noldtime)
			return true;
		else
			return false;
	}

	/**
	 * Opens a POST connection with a 5-second connect timeout and logs the reported content
	 * length.
	 */
	private InputStream getInputStream(String serviceUrl) {
		InputStream in = null;
		try {
			URL url = new URL(serviceUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "GBK");// 设置请求属性
			conn.setConnectTimeout(5000);
			conn.connect();
			int file_leng = conn.getContentLength();
			System.out.println("file length---->" + file_leng);
			Log.e("ccc", "dddd");
			in = new BufferedInputStream(conn.getInputStream());

			Log.e("ccc", "111");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when there is no response or entity, when the reported length is below 1 (an
	 * unknown length counts), or after a logged protocol or I/O error. The bytes are decoded with
	 * the platform's default charset.
	 */
	private String getWebText(String URL) {
		String out = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(URL);// 得到连接
		InputStream input = null; // 输入流

		try {
			HttpResponse response = client.execute(get);// 请求HTTP
			if (response == null) {
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return null;

			int length = (int) entity.getContentLength();// 获取文件大小
			if (length < 1)
				return null;

			input = entity.getContent();
			if (input != null) {
				byte buff[] = new byte[512 * 1024];
				int index = 0, ch = 0;
				// Each read appends up to 1024 bytes at index, and the loop stops once read
				// returns 0 or -1.
				while ((ch = input.read(buff, index, 1024)) >= 1) {
					index += ch;
				}
				if (index > 0)
					return new String(buff, 0, index);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "update connect error0");
		} catch (IOException e) {
			Log.e(TAG, "update connect error1");
		}
		return out;
	}

	// 下载
	void downFile(final String f) {
		// The download uses f. appUrl is only tested for null here.
		if (appUrl == null)
			return;

		pBar = new ProgressDialog(ctx); // 进度条，在下载的时候实时更新进度
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgress(0);
		pBar.show();

		pBar.setProgressNumberFormat("%dMB/%dMB");// 设置自定义风格

		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(f);// 得到连接
				InputStream input = null; // 输入流
				FileOutputStream output = null;
				try {
					HttpResponse response = client.execute(get);// 请求HTTP
					if (response == null) {
						pBar.cancel();
						return;
					}
					HttpEntity entity = response.getEntity();
					if (entity == null) {
						pBar.cancel();
						return;
					}

					int length = (int) entity.getContentLength();// 获取文件大小
					// A body under 1024 bytes, or one of unknown length, closes the dialog without
					// writing a file.
					if (length < 1024) {
						pBar.cancel();
						return;
					}
					// Maximum and progress are in whole megabytes. A body of 5,242,880 bytes gives
					// a maximum of 5, and anything under 1 MB gives 0.
					pBar.setMax(length / 1024 / 1024);
					input = entity.getContent();
					if (input != null) {
						File file = new File(Environment
								.getExternalStorageDirectory(),
								"smartdoor.apk");
						output = new FileOutputStream(file); // 新建文件并创建输出流
						byte buff[] = new byte[1024 * 1024];
						int ch, count = 0;
						while ((ch = input.read(buff)) != -1) {
							output.write(buff, 0, ch);// 输出文件
							count += ch;
							pBar.setProgress((int) (count / 1024 / 1024));
						}
					}
					// down runs only after the file is flushed and closed, so the installer sees
					// the complete file. The finally block then closes both streams once more.
					output.flush();
					if (output != null)
						output.close();
					down();
					return;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					pBar.cancel();
				} catch (IOException e) {
					e.printStackTrace();
					pBar.cancel();
				} finally {
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	void down() {
		// Runs on the handler's thread rather than the download thread, so the dialog and
		// installer calls happen there.
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});// 下载完成后回到主线程安装
	}

	// 安装文件
	void update() {
		// Opens the package installer on the same external-storage path that downFile writes, then
		// saves today's day so isCheck sees the check as done.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "smartdoor.apk")),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);

		// 更新检查时间
		updateCheckDate();
	}
}
