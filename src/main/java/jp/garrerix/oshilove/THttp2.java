/*
 * Downloads a file from the server into the app's data directory in the background and resumes
 * from where an earlier partial copy ended. execute starts a Task with the server URL plus CGI
 * path, the local file name and the com value. The caller then polls tick each frame until it
 * returns false and reads getErrorStatus. The two classes share progress only through Task's
 * status and error fields, which tick reads and copies out. A new download can start only when no
 * task is held.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

//http通信用
public class THttp2 {
	/**
	 * Error codes reported by getErrorStatus: no error, server or size-mismatch error, file or
	 * network I/O error, and cancellation.
	 */
	static public final int StatusNoError = 0;
	static public final int StatusError = 1;
	static public final int StatusIOError = 2;
	static public final int StatusCancel = 3;

	private Context context;
	private Task task;
	private int errorStatus;
	private String fileLocal;
	private String fileServer;

	AlertDialog.Builder alertDialogBuilder = null;

	public THttp2(Context context, FrameLayout frameLayout) {
		this.context = context;

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
	}

	public void destroy() {
		if (task != null)
			task.cancel(true);
	}

	/**
	 * Ignored while a task is held, so calls made during a download do nothing. The paths are kept
	 * so that a retry in tick can start the same request again.
	 */
	public void execute(String fileLocal, String fileServer) {
		if (task == null) {
			errorStatus = StatusNoError;
			this.fileLocal = fileLocal;
			this.fileServer = fileServer;

			task = new Task(context);
			task.execute(((Avg) context).settings.serverURL
					+ ((Avg) context).settings.serverCgi, fileLocal, fileServer);
		}
	}

	/**
	 * Returns true while the download is running or a dialog awaits an answer, and false once
	 * nothing is pending. On STATUS_END the Task's error code is copied out before the task is
	 * dropped, so getErrorStatus still reports it afterwards.
	 */
	public boolean tick() {
		if (task != null) {
			switch (task.getHttpStatus()) {
			case Task.STATUS_NONE:
			case Task.STATUS_CONNECT:
			case Task.STATUS_DOWNLOAD:
				return true;

			case Task.STATUS_END:
				errorStatus = task.getErrorStatus();
				task = null;
				break;

			case Task.STATUS_DIALOGWAIT:
				return true;

			// Retry drops the finished task and calls execute with the stored paths. This tick
			// still returns false even though isBusy is true again.
			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder = null;
				task = null;
				execute(fileLocal, fileServer); // retry
				break;

			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder = null;
				task = null;
				break;
			}
		}
		return false;
	}

	public void cancel() {
		if (task != null)
			task.cancel(true);
	}

	public void clearErrorStatus() {
		errorStatus = StatusNoError;
	}
	
	public int getErrorStatus() {
		return errorStatus;
	}
	
	public boolean isBusy() {
		return task != null;
	}
	
	
	/**
	 * Status moves from STATUS_NONE to STATUS_CONNECT in onPreExecute, to STATUS_DOWNLOAD once the
	 * body is being read, and to STATUS_END on completion or cancellation. The dialog states are
	 * reached only through setHttpStatus.
	 */
	class Task extends AsyncTask<String, Void, Boolean> {
		static private final int STATUS_NONE = 0;
		static private final int STATUS_CONNECT = 1;
		static private final int STATUS_DOWNLOAD = 2;
		static private final int STATUS_END = 3;
		static private final int STATUS_DIALOGWAIT = 4;
		static private final int STATUS_DIALOGRETRY = 5;
		static private final int STATUS_DIALOGCANCEL = 6;

		private Context context;
		private int status;
		private long readsize;
		private long contentlength;
		private int errorStatus;

		public Task(Context context) {
			this.context = context;
			this.status = STATUS_NONE;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			byte[] buf = new byte[1024];

			HttpURLConnection http = null;
			URL url = null;
			InputStream in = null;
			FileOutputStream outputStream;

			String urlString = params[0];
			String strFile = params[1];
			String strCom = params[2];

			// params[1] is a file name relative to the storage data path, and the file's current
			// size becomes the resume offset.
			File savePath = new File(((Avg) context).tStorageBeta.getDataPath(),
					strFile);
			String saveFile = savePath.getAbsolutePath();

			LogUtil.log("savepath:" + saveFile);

			
			//存在チェック
			long length = 0;
			File fileCheck = new File(saveFile);
			if (fileCheck.exists()) {
				length = fileCheck.length();
			}

			try {
				// 出力
				outputStream = new FileOutputStream(saveFile, true); // 追記
			} catch (IOException e1) {
				errorStatus = StatusIOError;
				return false;
			}

			try {
				url = new URL(urlString);
				LogUtil.log("url:" + url.toString());

				http = (HttpURLConnection) url.openConnection();
				http.setReadTimeout(30000);
				http.setConnectTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);

				OutputStreamWriter writer = new OutputStreamWriter(
						http.getOutputStream(), "UTF-8");
				// Example: with 4096 bytes already saved, the body is
				// mode=get&os=a&com=<value>&offset=4096, so the server is asked only for the rest.
				String request = "mode=get&os=a&com=" + strCom + "&offset="
						+ length;
				writer.write(request);
				writer.flush();
				writer.close();

				// 待ち受け中でキャンセルされたか
				if (!isCancelled()) {
					http.connect();
				}

				// 待ち受け中でキャンセルされたか
				if (!isCancelled()) {
					in = http.getInputStream();
				}

				// 待ち受け中でキャンセルされたか
				if (!isCancelled()) {
					contentlength = http.getContentLength();
					LogUtil.log("http.getContentLength():" + contentlength);
				}

				status = STATUS_DOWNLOAD;

				// 待ち受け中でキャンセルされたか
				int read;
				// read returns -1 at end of stream, which ends the loop. The progress passed on is
				// the total file size so far: 4096 bytes saved plus 1000 read gives 5096.
				while (!isCancelled() && (read = in.read(buf)) > 0) {
					// ファイルに保存
					outputStream.write(buf, 0, read);

					// 進捗
					readsize += read;
					((Avg) context).tDownloadFilesBeta
							.setProgress((int) (readsize + length));
				}

				// サイズチェック
				if (readsize != contentlength) {
					// Only this response's bytes are compared with its Content-Length, not the
					// whole file.
					errorStatus = StatusError;
				}
				// 通信の切断
				in.close();
				http.disconnect();

			} catch (FileNotFoundException e) {
				errorStatus = StatusError;
				e.printStackTrace();

			} catch (IOException e) {
				errorStatus = StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (http != null) http.disconnect();
					if (in != null) in.close();
					outputStream.close();
				} catch (Exception e) {
				}
			}
			
			// A cancelled AsyncTask never gets onPostExecute, so STATUS_END is set here; otherwise
			// tick would keep returning true.
			if (isCancelled()) {
				status = STATUS_END;
				errorStatus = StatusCancel;
			}

			// onPostExecute ignores this value; the outcome travels in errorStatus.
			return true;
		}

		@Override
		protected void onPreExecute() {
			this.status = STATUS_CONNECT;
			this.readsize = 0;
			this.contentlength = 0;
			this.errorStatus = StatusNoError;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			status = STATUS_END;
		}

		// ---- getter/setter ----

		/* Progress */
		public long getContentLength() {
			return contentlength;
		}

		public int getErrorStatus() {
			return errorStatus;
		}

		/* Status */
		public int getHttpStatus() {
			return status;
		}

		public long getReadsize() {
			return readsize;
		}

		public void setHttpStatus(int httpStatus) {
			this.status = httpStatus;
		}
		
	}
};
