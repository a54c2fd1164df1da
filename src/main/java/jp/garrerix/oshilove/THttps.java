/*
 * Runs an HTTPS request on a background task and turns the reply into app state through a phase
 * machine that the caller advances by calling tick each frame. A HttpsGetTask fetches the body as
 * newline-terminated lines and sets its finish flag. In PhaseWait or PhaseWait2, tick picks up the
 * result, drops the task and moves to PhaseCloseWait, which holds until the confirmation dialog is
 * closed. A progress spinner can cancel the task and switch to PhaseCancel, and destroy stops
 * everything and returns to PhaseNone.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class THttps {
    private Context context;
    private HttpsGetTask task;

    private static final int PhaseNone = 0;
    private static final int PhaseWait = 1;
    private static final int PhaseWait2 = 2;
    private static final int PhaseCloseWait = 3;
    private static final int PhaseCancel = 4;
    private static final int PhaseDebugWait = 100;

    /**
     * Used for both the connect and read timeouts, in milliseconds.
     */
    private static final int TimeOut = 30 * 1000;

    private int phase;
    /**
     * True while the confirmation dialog is on screen; PhaseCloseWait waits for it to turn false.
     */
    private boolean visible = false;
    /**
     * Holds the raw reply stored by PhaseWait2, or debugString after PhaseDebugWait, and is null
     * until then.
     */
    String resultString = null;
    /**
     * Start time in milliseconds for PhaseDebugWait, which waits until 5000 ms past it.
     */
    long time;
    String debugString;

    private ProgressDialog progressDialog;

    public THttps(Context context) {
        this.context = context;
        task = null;
        phase = PhaseNone;
        progressDialog = null;
    }

    public void destroy() {
        if (task != null) task.cancel(true);
        hideProgress();
        phase = PhaseNone;
    }

    public boolean authentication1() {
        return false;
    }


    /**
     * Returns true while the current phase still needs more frames. Returns false once the phase
     * has finished its work this tick, or when idle.
     */
    public boolean tick() {
        switch (phase) {
            case PhaseNone:
                break;
            case PhaseWait:
                //アクセス中
                if (task == null) return true;
                // finish is set by onPostExecute or onCancelled, both on the UI thread, so the
                // reply is read only after one of them has run.
                if (!task.finish) return true;
                //アクセス完了
                try {
                    // Example: a reply "id=7\npay=1\n" splits into two lines, and in debug mode
                    // they are shown joined as "id=7,pay=1".
                    String result[] = task.result.split("\n");
                    if (((Avg) context).debugFlag && (result.length > 0)) {
                        StringBuilder response = new StringBuilder();
                        response.append(result[0]);
                        for (int i = 1; i < result.length; i++) {
                            response.append(",");
                            response.append(result[i]);
                        }
                        Toast.makeText(context, response.toString(), Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < result.length; i++) {
                        // Any line containing pay counts. The value is the trimmed text after the
                        // first '=', or the whole line when there is no '='. So "pay = 1" gives
                        // "1", which marks the purchase, saves it and shows the dialog.
                        if (result[i].indexOf("pay") >= 0) {

                            try {
                                String value = result[i].substring(result[i].indexOf("=") + 1).trim();
                                if (value.equals("1")) {   //課金完了
                                    ((Avg) context).authentication.bought = true;
                                    ((Avg) context).authentication.save();
                                    showConfirmDialog();
                                }
                            } catch (IndexOutOfBoundsException ex) {
                            }
                        }
                    }
                }
                catch (NullPointerException ex) { }

                // Dropping the task and the spinner here leaves PhaseCloseWait waiting only on the
                // dialog.
                task = null;
                hideProgress();
                phase = PhaseCloseWait;
                break;

            case PhaseWait2:
                //アクセス中
                if (task == null) return true;
                if (!task.finish) return true;
                //アクセス完了
                try {
                    // PhaseWait2 keeps the reply unparsed for the caller and shows no dialog.
                    resultString = task.result;
                }
                catch (NullPointerException ex) { }

                task = null;
                phase = PhaseCloseWait;
                break;

                //停止までの時間を開ける
            case PhaseCloseWait:
                // Stays here while the confirmation dialog is open. If no dialog was shown,
                // visible is false and the machine goes idle at once.
                if (visible == false)
                    phase = PhaseNone;
                else
                    return true;
                break;

            // Reached from the spinner's cancel listener, and the cancelled task's reply is never
            // read.
            case PhaseCancel:
                phase = PhaseNone;
                break;

            case PhaseDebugWait:
                // Holds for five seconds after time, then hands back debugString as if it were the
                // server reply.
                if (time + 5000 > System.currentTimeMillis())
                    return true;
                resultString = debugString;
                phase = PhaseCloseWait;
                break;
        }

        return false;
    }

    /**
     * params[0] is the URL and params[1] goes in an imei_no request header. A params[2], if
     * present, is sent as a POST body; otherwise the connection's default GET is used.
     */
    private static final class HttpsGetTask extends AsyncTask<String, Void, String> {
        String result;
        boolean finish;

        public HttpsGetTask() {
            finish = false;
            // Starts as an empty string, so tick never sees null even if the task is cancelled
            // before a reply arrives.
            result = "";
        }

        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection con = null;
            StringBuilder result = new StringBuilder();

            URL url = null;
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;

            try {
                url = new URL(params[0]);
                con = makeOreOreHttpsURLConnection(url);
                con.setRequestProperty("imei_no", params[1]);
                con.setConnectTimeout(TimeOut);
                con.setReadTimeout(TimeOut);
                if (params.length > 2) {
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                    String request = params[2];
                    writer.write(request);
                    writer.flush();
                    writer.close();
                }
                con.connect();

                // Any status other than 200 yields an empty string, the same as a failure.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return result.toString();
                }

                is = con.getInputStream();
                // Falls back to UTF-8 when the response has no Content-Encoding header.
                String enc = con.getContentEncoding();
                if (null == enc) {
                    enc = "UTF-8";
                }

                isr = new InputStreamReader(is, enc);
                br = new BufferedReader(isr);

                String line;
                // readLine strips line endings, so each line gets "\n" back, and a non-empty
                // result always ends with one.
                while (null != (line = br.readLine())) {
                    result.append(line);
                    result.append("\n");
                }

            } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
                // Partial text is dropped, so any failure reaches tick as an empty reply.
                result.setLength(0);
            } finally {
                // Each close has its own try, so one failure does not skip the others.
                if (null != con) con.disconnect();
                if (null != isr) {
                    try {
                        isr.close();
                    } catch (IOException ex) {
                    }
                }
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            this.result = result;
            finish = true;
        }

        @Override
        protected void onCancelled() {
            // Cancellation also sets finish, so a waiting phase does not stall; result keeps its
            // earlier value.
            finish = true;
        }

        private HttpsURLConnection makeOreOreHttpsURLConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            // 証明書とホスト名は標準の検証を使う
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            return con;
        }
    } ;

    /**
     * The spinner is created only once, and further calls do nothing while it exists.
     */
    private void showProgress() {
        //アクセス中表示
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.thttps_authentication));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            //キャンセル
                            if (task != null)
                                task.cancel(true);
                            // Cancelling the spinner stops the task and sends tick to PhaseCancel.
                            phase = PhaseCancel;
                        }
                    });
            progressDialog.show();
        }

    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a later showProgress builds a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Both the close button and back-cancel clear visible, which releases PhaseCloseWait.
     */
    private void showConfirmDialog() {
        //確認ダイアログ表示

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(R.string.thttps_authentication);
        builder.setPositiveButton(R.string.dialog_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        visible = false;
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                visible = false;
            }
        });

        builder.setCancelable(true);
        builder.create().show();
        // Set after show, so tick holds in PhaseCloseWait until the user closes the dialog.
        visible = true;

        ((Avg) context).tCanvasDelta.setWipe("fade", 1000); //フェードイン
    }

    void authentication(String error) {
    }
}
