/*
 * Runs one HTTP POST at a time on an AsyncTask and stores the response body in the storage cache
 * under a given name. executeCgi3 starts a Task against the server URL joined with the CGI path.
 * tick() reports busy until the Task reaches STATUS_END, then copies its error code and drops it.
 * getErrorStatus then tells the caller whether the cached data can be used. cancel and destroy
 * stop a running request, which also ends at STATUS_END with StatusCancel.
 */
package jp.garrerix.oshilove;

import android.os.AsyncTask;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

//http通信用 (CGIの応答をキャッシュへ取得)
public class THttp {
	static public final int StatusNoError = 0;
	static public final int StatusError = 1;
	static public final int StatusIOError = 2;
	static public final int StatusCancel = 3;

	private Avg avg;
	private Task task;
	private int errorStatus;

	THttp(Avg avg, FrameLayout frameLayout) {
		this.avg = avg;
	}

	void destroy() {
		cancel(true);
	}

	// postBodyをPOSTし、応答をnameでキャッシュへ置く(flagの意味は不明、使わない)
	void executeCgi3(String name, String postBody, boolean flag) {
		// A call made while a request is running is ignored, so its name and body are dropped.
		if (task == null) {
			errorStatus = StatusNoError;

			task = new Task(name);
			task.execute(avg.settings.serverURL + avg.settings.serverCgi, postBody);
		}
	}

	boolean tick(int phase) {
		if (task != null) {
			// STATUS_NONE also counts as busy, covering the gap before onPreExecute runs.
			switch (task.getHttpStatus()) {
			case Task.STATUS_NONE:
			case Task.STATUS_CONNECT:
			case Task.STATUS_DOWNLOAD:
				return true;

			case Task.STATUS_END:
				errorStatus = task.getErrorStatus();
				// Clearing the task makes isBusy false and lets the next executeCgi3 start.
				task = null;
				break;
			}
		}
		return false;
	}

	void cancel(boolean mayInterrupt) {
		if (task != null)
			task.cancel(mayInterrupt);
	}

	void clearErrorStatus() {
		errorStatus = StatusNoError;
	}

	int getErrorStatus() {
		return errorStatus;
	}

	boolean isBusy() {
		return task != null;
	}


	class Task extends AsyncTask<String, Void, Boolean> {
		static private final int STATUS_NONE = 0;
		static private final int STATUS_CONNECT = 1;
		static private final int STATUS_DOWNLOAD = 2;
		static private final int STATUS_END = 3;

		private String name;
		private int status;
		private int errorStatus;
		private byte[] data;

		public Task(String name) {
			this.name = name;
			this.status = STATUS_NONE;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			byte[] buf = new byte[1024];

			HttpURLConnection http = null;
			InputStream in = null;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			try {
				URL url = new URL(params[0]);
				LogUtil.log("url:" + url.toString());

				http = (HttpURLConnection) url.openConnection();
				// A timeout while connecting or reading throws an IOException subclass and so ends
				// as StatusIOError.
				http.setReadTimeout(30000);
				http.setConnectTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);

				// The body is sent as UTF-8 text exactly as given.
				OutputStreamWriter writer = new OutputStreamWriter(
						http.getOutputStream(), "UTF-8");
				writer.write(params[1]);
				writer.flush();
				writer.close();

				in = http.getInputStream();
				long contentlength = http.getContentLength();

				status = STATUS_DOWNLOAD;

				// 待ち受け中でキャンセルされたか
				int read;
				// The cancel check comes before each read, so a cancel stops the copy between 1 KB
				// chunks.
				while (!isCancelled() && (read = in.read(buf)) > 0) {
					outputStream.write(buf, 0, read);
				}

				// サイズチェック
				if (outputStream.size() != contentlength) {
					errorStatus = StatusError;
				} else {
					data = outputStream.toByteArray();
				}

			} catch (FileNotFoundException e) {
				errorStatus = StatusError;
				e.printStackTrace();

			} catch (IOException e) {
				errorStatus = StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				errorStatus = StatusError;
				e.printStackTrace();
			} finally {
				try {
					if (http != null) http.disconnect();
					if (in != null) in.close();
				} catch (Exception e) {
				}
			}

			// A cancel during the transfer overrides any other code.
			if (isCancelled()) {
				errorStatus = StatusCancel;
			}

			return true;
		}

		@Override
		protected void onPreExecute() {
			this.status = STATUS_CONNECT;
			this.errorStatus = StatusNoError;
		}

		// 開始前のキャンセルでも終了させる
		@Override
		protected void onCancelled() {
			errorStatus = StatusCancel;
			// AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled request
			// never reaches the cache.
			status = STATUS_END;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure, the cache entry for name is left as it was.
			if (errorStatus == StatusNoError) {
				avg.tStorageBeta.putCache(name, data);
			}
			status = STATUS_END;
		}

		// ---- getter/setter ----

		public int getErrorStatus() {
			return errorStatus;
		}

		/* Status */
		public int getHttpStatus() {
			return status;
		}
	}
}
