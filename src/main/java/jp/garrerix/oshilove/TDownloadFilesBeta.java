/*
 * Runs a download of content files that a server lists: the caller calls start, then calls tick
 * repeatedly until it returns false. tick fetches the list, compares each row's size and hash with
 * the status map saved in file_status, asks the user to confirm, then downloads each file that is
 * not ready through tHttp2. A file is marked ready and the status is saved only after its local
 * length and MD5 both match the list. Dialog and progress listeners write the shared phase field,
 * so while a dialog is open tick only returns true until a button moves phase on. getResult and
 * getPackList report on the ready entries, which the constructor loads from storage.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TDownloadFilesBeta {
    private Avg avg;

    /**
     * The list response is read back with loadTextCache under ListFileName; FileStatusName is the
     * file under getFilesDir that saveFileStatus and loadFileStatus use.
     */
    private static final String ListFileName = "list.txt";
    private static final String FileStatusName = "file_status";
    private int connectFontColor = Color.WHITE;

    /**
     * Values of phase, which tick switches on. PhaseNone makes tick return false at once, PhaseEnd
     * tears down the UI and drops to PhaseNone, and PhaseDialogWait has no case, so tick returns
     * true until a dialog listener assigns another phase.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseGetList = 1;
    private static final int PhaseGetListWait = 2;
    private static final int PhaseFileDownload = 3;
    private static final int PhaseFileDownloadWait = 4;
    private static final int PhaseEnd = 9;
    private static final int PhaseDialogWait = 99;  //処理とは関係なく入力待ち
    private int phase;
    /**
     * Phase that the re-execute button of showErrorDialog2 or showErrorDialog3 returns to:
     * PhaseGetList after a failed list request, PhaseFileDownload after a failed file.
     */
    private int retryPhase;

    /**
     * Set by setForceRetry and cleared by start; until the list is parsed in the current run it
     * makes isForceRetry true and getResult false.
     */
    private boolean forceRetry;

    private LinearLayout connectLayout;
    private ProgressDialog progressDialog;


    /**
     * Names still to download, rebuilt after each list parse in the key order of fileStatus;
     * fileIndex is the position of the file now being fetched.
     */
    private List<String> dlFiles = new ArrayList<>();
    /**
     * Keyed by the server file name; as a TreeMap it gives the download order and the order of
     * rows in file_status, both sorted by name.
     */
    private Map<String, FileStatus> fileStatus = new TreeMap<>();
    private boolean downloadList;  //リストファイルを取得できたらtrue
    private int fileIndex;
    /**
     * Counts only files that passed verification; setProgress adds it to the bytes of the file in
     * progress.
     */
    private long totalSize;  //これまでにダウンロードしたバイト数
    /**
     * Failed attempts in a row for the current file.
     */
    private int retry;

    /**
     * One row of status; ready is true only once the local file matched size and hash, or when
     * loaded that way from file_status.
     */
    class FileStatus {
        int contentId;
        String group;
        int size;
        String hash;
        boolean ready;

        FileStatus(int contentId, String group, int size, String hash, boolean ready) {
            this.contentId = contentId;
            this.group = group;
            this.size = size;
            this.hash = hash;
            this.ready = ready;
        }
    }

    /**
     * Parsed pack file name. compareTo orders by name, then cid, then version and ignores os, so
     * makePackList lists each group's versions in ascending order.
     */
    class PACK implements Comparable<PACK> {
        String name;
        int cid;
        int version;
        String os;

        PACK(String name, int cid, int version, String os) {
            this.name = name;
            this.cid = cid;
            this.version = version;
            this.os = os;
        }

        /**
         * Rebuilds the file name, e.g. name "grp", cid 12, version 3, os "a" gives
         * "grp.12.3.a.pack".
         */
        String get() {
            return name + "." + cid + "." + version + "." + os + ".pack";
        }

        @Override
        public int compareTo(PACK f) {
            int result = name.compareTo(f.name);
            if (result == 0) {
                result = Integer.compare(cid, f.cid);
                if (result == 0) {
                    result = Integer.compare(version, f.version);
                }
            }
            return result;
        }
    }

    //--------------------------------------------------------------
    //ファイルダウンロード開始
    //--------------------------------------------------------------
    void start(int connectFontColor) {
        // Both flags are reset even when downloads are disabled; phase is not set in that case, so
        // tick stays idle unless already running.
        forceRetry = false;
        downloadList = false;
        if (avg.tDebugConfig.downloadDisabled) return;

        this.connectFontColor = connectFontColor;  //ダウンロード中表示の色
        phase = PhaseGetList;
    }

    //--------------------------------------------------------------
    //ファイルダウンロード動作
    //--------------------------------------------------------------
    boolean tick() {
        // Idle: the caller can stop ticking.
        if (phase == PhaseNone) return false;
        switch (phase) {
            case PhaseGetList:  //最新のリストファイル取得開始
                showConnect();
                setVisibleConnect(true);
                avg.tStorageBeta.putCache(null, null);
                // Requests the list, sending the pack list from tBillingItem; the wait phase reads
                // the result with loadTextCache(ListFileName).
                avg.tHttp.executeCgi3(ListFileName,
                    "mode=list&os=a&com=" + avg.tBillingItem.getPackList(), false);
                phase = PhaseGetListWait;
                break;
            case PhaseGetListWait: {  //最新のリストファイル取得待ち
                // Still busy: stay in this phase and check again on the next tick.
                if (avg.tHttp.isBusy()) break;
                int status = avg.tHttp.getErrorStatus();
                // Cleared so a later request does not see this status.
                avg.tHttp.clearErrorStatus();

                if (status != THttp.StatusNoError) {
                    setVisibleConnect(false);
                    // If every known file is already ready from a previous session, a failed list
                    // request ends quietly; on a first run (empty map) or after setForceRetry the
                    // retry dialog is shown instead.
                    if (getResult()) {
                        phase = PhaseEnd;
                    }
                    else {
                        retryPhase = PhaseGetList;
                        showErrorDialog2();
                    }
                    break;
                }

                //ファイルステータスの更新
                for (String line: avg.tStorageBeta.loadTextCache(ListFileName)) {
                    // List rows have six columns: contentId, an unread column, group, file name,
                    // size, hash; rows with any other count are skipped.
                    String[] e = line.split(",");
                    if (e.length != 6) continue;
                    int contentId = Integer.parseInt(e[0]);
                    String group = e[2];
                    String fileName = e[3];
                    // Names whose local path would resolve outside the data directory are ignored.
                    if (!isInDataPath(fileName)) continue;
                    int size = Integer.parseInt(e[4]);
                    String hash = e[5];
                    if (fileStatus.containsKey(fileName)) {
                        FileStatus fs = fileStatus.get(fileName);
                        // Unchanged rows keep their ready flag unless the local file has
                        // disappeared.
                        if (fs.hash.equals(hash) && fs.size == size) {  //変更なし
                            if (!isExists(fileName)) fs.ready = false;  //ファイルなし
                            continue;
                        }
                        //ハッシュ値かサイズが変更
                        fs.ready = false;
                        fs.contentId = contentId;
                        fs.group = group;
                        fs.size = size;
                        fs.hash = hash;
                        deleteFile(fileName);
                    }
                    else {  //新規
                        // New names start not ready. Entries in fileStatus that the list no longer
                        // contains are left as they are.
                        fileStatus.put(fileName, new FileStatus(contentId, group, size, hash, false));
                    }
                }
                //ダウンロードファイルの決定
                dlFiles.clear();
                fileIndex = 0;
                totalSize = 0;
                long needSize = 0;
                // Example: a ready, b not ready with size 2048, c not ready with size 1024 gives
                // dlFiles [b, c] and needSize 3072.
                for (String fileName: fileStatus.keySet()) {
                    FileStatus fs = fileStatus.get(fileName);
                    if (!fs.ready) {
                        dlFiles.add(fileName);
                        needSize += fs.size;
                    }
                }
                if (dlFiles.size() > 0) {
                    // The confirm dialog sets PhaseDialogWait; its execute button moves on to
                    // PhaseFileDownload.
                    showDLConfirmDialog(needSize);
                }
                else {
                    phase = PhaseEnd;
                }
                // From here isForceRetry returns false for this run.
                downloadList = true;
            }
            break;
            case PhaseFileDownload: {  //ファイルの一括ダウンロード開始
                // fileIndex reaches dlFiles.size only after every listed file has been verified.
                if (fileIndex < dlFiles.size()) {
                    String fileName = dlFiles.get(fileIndex);
                    // The request carries the contentId and the server name; the data is written
                    // to the local name, where a trailing mp4 becomes dat.
                    String localName = getLocalName(fileName);

                    setVisibleConnect(true);
                    avg.tHttp2.execute(localName,
                        fileStatus.get(fileName).contentId + "," + fileName);
                    String message = avg.getString(R.string.tdownload_downloading);
                    if (avg.debugFlag) message += "\n" + fileName;
                    setProgressMessage(message);
                    phase = PhaseFileDownloadWait;
                }
                else {
                    // All files verified: initializePack on tStorageBeta, then finish.
                    avg.tStorageBeta.initializePack();
                    phase = PhaseEnd;
                }
            }
            break;
            case PhaseFileDownloadWait: {  //ファイルの一括ダウンロード中
                if (avg.tHttp2.isBusy()) break;
                int status = avg.tHttp2.getErrorStatus();
                avg.tHttp2.clearErrorStatus();

                // fileIndex is not advanced until success, so this names the file just attempted.
                String fileName = dlFiles.get(fileIndex);
                if (status == THttp2.StatusNoError) {
                    //ダウンロードしたファイルのチェック
                    FileStatus fs = fileStatus.get(fileName);
                    // A transfer counts only if both the local length and the MD5 match the list;
                    // a StatusNoError result that fails either check is handled as a failure.
                    if (getFileSize(fileName) == fs.size && checkMD5(fileName, fs.hash)) {
                        //ダウンロード成功
                        retry = 0;
                        fs.ready = true;
                        saveFileStatus();

                        // totalSize now includes this file, so setProgress(0) shows the finished
                        // files in KiB before the next one starts.
                        totalSize += fs.size;
                        setProgress(0);
                        fileIndex++;
                        phase = PhaseFileDownload;
                        break;
                    }
                }

                //(中途半端に)失敗したファイルを削除
                deleteFile(fileName);

                //エラーダイアログ
                setVisibleConnect(false);
                // Each file gets three attempts in a row before the user is asked; the counter
                // resets on any verified file and before asking.
                if (++retry < 3) {
                    // Tries the same fileIndex again on the next tick without asking the user.
                    phase = PhaseFileDownload;
                }
                else {
                    retry = 0;
                    retryPhase = PhaseFileDownload;
                    // StatusIOError gets the storage message; every other failure gets the connection
                    // message. Both retry from PhaseFileDownload with the same fileIndex.
                    if (status == THttp2.StatusIOError)
                        showErrorDialog3();  //ストレージエラー
                    else
                        showErrorDialog2();
                }
            }
            break;
            case PhaseEnd:
                // Both pieces of UI are removed before going idle; tick returns false only here
                // and for PhaseNone.
                hideConnect();
                hideProgress();
                phase = PhaseNone;
                return false;
        }
        return true;
    }

    //--------------------------------------------------------------
    //最終的にすべて取得できているか
    //--------------------------------------------------------------
    boolean getResult() {
        // Disabled downloads count as success; an empty status map counts as failure, as does any
        // entry not ready.
        if (avg.tDebugConfig.downloadDisabled) return true;
        if (isForceRetry()) return false;
        if (fileStatus.size() == 0) return false;
        for (FileStatus fs: fileStatus.values()) {
            if (!fs.ready) return false;
        }
        return true;
    }

    //--------------------------------------------------------------
    //取得済みのパックリストを取得
    //--------------------------------------------------------------
    Map<String, List<String>> getPackList() {
        // Only ready entries are grouped.
        List<String> packFiles = new ArrayList<>();

        for (String fileName: fileStatus.keySet()) {
            if (fileStatus.get(fileName).ready) packFiles.add(fileName);
        }
        return makePackList(packFiles);
    }

    Map<String, List<String>> makePackList(List<String> packFiles) {
        List<PACK> packList = new ArrayList<>();
        Map<String, List<String>> map = new HashMap<>();

        for (String fileName: packFiles) {
            // Five parts such as "grp.12.3.a.pack" give group "grp", cid 12, version 3, os "a";
            // six parts such as "grp.sub.12.3.a.pack" join the first two into group "grp.sub".
            String[] e = fileName.split("\\.");
            if (e.length > 4 && e[e.length - 1].equals("pack")) {
                String g = e[0];
                int i = 1;
                if (e.length > 5) {
                    g += "." + e[i++];
                }
                packList.add(new PACK(g, Integer.parseInt(e[i++]), Integer.parseInt(e[i++]), e[i]));
            }
        }
        // Sorting before grouping makes each group's list ascending by cid, then version.
        Collections.sort(packList);
        for (PACK p: packList) {
            List<String> l = map.get(p.name);
            if (l == null) {
                l = new ArrayList<>();
                map.put(p.name, l);
            }
            // The map key is the group name; each value holds the rebuilt file names.
            l.add(p.get());
        }
        return map;
    }

    //--------------------------------------------------------------
    //通信中表示処理
    //--------------------------------------------------------------
    private void showConnect() {
        // Only one overlay exists at a time; hideConnect clears the field so it can be built
        // again.
        if (connectLayout != null) return;
        // 24 units scaled by magnification, used as the spinner width and the text size in pixels.
        float msgHeight = 24 * avg.tScreenStatus.magnification;

        connectLayout = new LinearLayout(avg);
        connectLayout.setGravity(Gravity.END);

        // The overlay spans the surface width at the surface's left and top offsets; gravity END
        // puts the spinner and label on the right.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            avg.tScreenStatus.surfaceWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = avg.tScreenStatus.left;
        params.topMargin = avg.tScreenStatus.top;
        avg.frameLayout.addView(connectLayout, params);

        ProgressBar progressBar = new ProgressBar(avg);
        connectLayout.addView(progressBar, new LinearLayout.LayoutParams(
            (int) msgHeight,
            LinearLayout.LayoutParams.FILL_PARENT
        ));

        TextView message = new TextView(avg);
        message.setText("通信中");
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgHeight);
        message.setTextColor(connectFontColor);
        connectLayout.addView(message, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    private void hideConnect() {
        if (connectLayout == null) return;
        avg.frameLayout.removeView(connectLayout);
        connectLayout = null;
    }

    private void setVisibleConnect(boolean visible) {
        if (connectLayout != null) {
            // INVISIBLE keeps the view in the layout; nothing happens when no overlay exists.
            connectLayout.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
        }
    }

    //--------------------------------------------------------------
    //プログレスダイアログ処理
    //--------------------------------------------------------------
    private void showProgress() {
        // Only one progress dialog exists at a time.
        if (progressDialog != null) return;

        progressDialog = new ProgressDialog(avg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setProgressMessage("\n");
        setProgressMax(0);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Backing out of the progress dialog cancels a running transfer and ends; files verified
        // so far were already saved as ready.
        progressDialog.setOnCancelListener(dialog -> {
            if (avg.tHttp2.isBusy()) avg.tHttp2.cancel();
            phase = PhaseEnd;
        });
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog == null) return;
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void setProgressMessage(String message) {
        if (progressDialog != null) progressDialog.setMessage(message);
    }

    private void setProgressMax(long size) {
        if (progressDialog != null) {
            // Units are KiB, truncated: 3072 bytes gives max 3; a size of 0 becomes 1 before
            // dividing, which still truncates to 0.
            progressDialog.setMax((int) ((size == 0? 1: size) / 1024));
            progressDialog.setProgress(0);
        }
    }

    void setProgress(long downloadSize) {
        if (progressDialog != null) {
            // Example: totalSize 2048 plus 1500 bytes of the current file gives 3548 / 1024 = 3.
            progressDialog.setProgress((int) ((downloadSize + totalSize) / 1024));
        }
    }

    //--------------------------------------------------------------
    //ファイルステータスの読み込み/書き込み
    //--------------------------------------------------------------
    private void saveFileStatus() {
        // Rewrites the whole file after each verified download, one row per entry in the order
        // contentId, group, name, size, hash, ready; an IOException leaves the status unsaved.
        try (FileWriter fw = new FileWriter(avg.getFilesDir() + "/" + FileStatusName)) {
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(fw))) {
                for (String fileName: fileStatus.keySet()) {
                    FileStatus fs = fileStatus.get(fileName);
                    pw.println(fs.contentId + "," + fs.group + "," + fileName + "," +
                        fs.size + "," + fs.hash + "," + fs.ready);
                }
            }
        } catch (IOException ignored) {}
    }

    private void loadFileStatus() {
        // Cleared first, so a missing file leaves an empty map, since FileNotFoundException is an
        // IOException.
        fileStatus.clear();
        try (FileReader fr = new FileReader(avg.getFilesDir() + "/" + FileStatusName)) {
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;

                while ((line = br.readLine()) != null) {
                    String[] e = line.split(",");
                    // Column order differs from the list: group is e[1], the name e[2], and ready
                    // e[5].
                    if (e.length != 6) continue;
                    int contentId = Integer.parseInt(e[0]);
                    String group = e[1];
                    String fileName = e[2];
                    if (!isInDataPath(fileName)) continue;
                    int size = Integer.parseInt(e[3]);
                    String hash = e[4];
                    boolean ready = Boolean.parseBoolean(e[5]);
                    fileStatus.put(fileName, new FileStatus(contentId, group, size, hash, ready));
                }
            }
        } catch (IOException ignored) {}
    }

    //--------------------------------------------------------------
    //ファイル操作(*.pack)
    //--------------------------------------------------------------
    private String getLocalName(String fileName) {
        // Only a trailing "mp4" is replaced, e.g. "v/op.mp4" becomes "v/op.dat".
        return fileName.replaceAll("mp4$", "dat");
    }

    private boolean isInDataPath(String fileName) {
        try {
            // Canonical paths resolve ".." and links, so a name like "../x.pack" lands outside
            // base and is rejected; the appended separator stops a sibling folder sharing the
            // prefix from matching.
            String base = new File(avg.tStorageBeta.getDataPath(), ".").getCanonicalPath();
            String path = new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isExists(String fileName) {
        return new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).exists();
    }

    private void deleteFile(String fileName) {
        new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).delete();
    }

    /**
     * Removes every tracked local file and the status file and empties the map, so getResult
     * returns false until files are downloaded again.
     */
    void deleteFiles() {
        for (String fileName: fileStatus.keySet()) {
            deleteFile(fileName);
        }
        new File(avg.getFilesDir(), FileStatusName).delete();
        fileStatus.clear();
    }

    /**
     * File.length gives 0 for a missing file, so a missing file fails the size check unless the
     * listed size is 0.
     */
    private long getFileSize(String fileName) {
        return new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)).length();
    }

    /**
     * Streams the local file through MD5 in 4 KiB blocks; if the file cannot be opened md stays
     * null and false is returned.
     */
    private boolean checkMD5(String fileName, String checkHash) {
        MessageDigest md = null;

        try (InputStream is = new FileInputStream(
            new File(avg.tStorageBeta.getDataPath(), getLocalName(fileName)));
        ) {
            int len;
            byte[] buf = new byte[4096];

            md = MessageDigest.getInstance("MD5");
            while ((len = is.read(buf, 0, buf.length)) >= 0) {
                md.update(buf, 0, len);
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {}

        if (md != null) {
            byte[] data = md.digest();

            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte; equals is case-sensitive, so the listed hash must
            // be lowercase hex to match.
            for (byte b: data) {
                sb.append(String.format("%02x", b));
            }
            String md5hash = sb.toString();
            return md5hash.equals(checkHash);
        }
        return false;
    }

    //--------------------------------------------------------------
    //エラーダイアログ表示
    //--------------------------------------------------------------
    private void showErrorDialog1() {
        new AlertDialog.Builder(avg)
            .setMessage(R.string.message_connection_error)
            .setPositiveButton(
                R.string.dialog_close,
                (dialog, which) -> phase = PhaseEnd)
            .setOnCancelListener(dialog -> phase = PhaseEnd)
            .setCancelable(true)
            .create()
            .show();
        phase = PhaseDialogWait;
    }

    /**
     * Re-execute returns to retryPhase; finish or back ends; a touch outside does not close it.
     */
    private void showErrorDialog2() {
        AlertDialog alertDialog = new AlertDialog.Builder(avg)
            .setMessage(R.string.message_connection_error)
            .setPositiveButton(
                R.string.dialog_reexecute,
                (dialog, which) -> phase = retryPhase)
            .setNegativeButton(
                R.string.dialog_finish,
                (dialog, which) -> phase = PhaseEnd)
            .setOnCancelListener(dialog -> phase = PhaseEnd)
            .setCancelable(true)
            .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        phase = PhaseDialogWait;
    }

    /**
     * Same choices as showErrorDialog2, with the storage message.
     */
    private void showErrorDialog3() {
        AlertDialog alertDialog = new AlertDialog.Builder(avg)
            .setMessage(R.string.tdownload_storage_error)
            .setPositiveButton(
                R.string.dialog_reexecute,
                (dialog, which) -> phase = retryPhase)
            .setNegativeButton(
                R.string.dialog_finish,
                (dialog, which) -> phase = PhaseEnd)
            .setOnCancelListener(dialog -> phase = PhaseEnd)
            .setCancelable(true)
            .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        phase = PhaseDialogWait;
    }

    /**
     * Execute opens the progress dialog with needSize as its max and starts at the fileIndex reset
     * during the list phase; finish or back ends without downloading.
     */
    private void showDLConfirmDialog(long needSize) {
        AlertDialog alertDialog = new AlertDialog.Builder(avg)
            .setMessage(R.string.tdownload_start_download)
            .setPositiveButton(
                R.string.dialog_execute,
                (dialog, which) -> {
                    showProgress();
                    setProgressMax(needSize);
                    retry = 0;
                    phase = PhaseFileDownload;
                }
            )
            .setNegativeButton(
                R.string.dialog_finish,
                (dialog, which) -> phase = PhaseEnd)
            .setOnCancelListener(dialog -> phase = PhaseEnd)
            .setCancelable(true)
            .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        phase = PhaseDialogWait;
    }

    //--------------------------------------------------------------
    //他
    //--------------------------------------------------------------
    boolean isForceRetry() {
        // True only between setForceRetry and a successful list parse in the same run.
        return forceRetry && !downloadList;
    }

    void setForceRetry() {
        forceRetry = true;
    }

    //--------------------------------------------------------------
    //コンストラクタ
    //--------------------------------------------------------------
    TDownloadFilesBeta(Avg avg) {
        this.avg = avg;

        // The saved status is loaded at construction, so getResult and getPackList work before any
        // start.
        loadFileStatus();
        getPackList();
    }
}
