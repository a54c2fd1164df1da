/*
 * Tests the download flow against a ContentServer that serves the files of a temporary folder.
 * Each test writes files into the folder, points the app's _config at the server, starts the app
 * to the title and plays the dl_start script. It then answers the confirmation dialog and checks
 * what landed in the data path and in file_status. The server is stopped in a finally block so a
 * failed assertion does not leave it running.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Points the app at the server through its own _config (read in onCreate). */
    private static void configure(ContentServer server) throws IOException {
        // Must run before AppRunner starts the app. Files.write truncates, so any earlier _config,
        // such as one setting debug, is replaced by this single line.
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "_config");
        Files.write(config.toPath(), ("url_res=" + server.url() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Plays dl_start until the app asks whether to download the listed files. */
    private static void askToDownload(AppRunner r) {
        r.play("dl_start");
        // Only the dialog that carries the start-download message ends the wait, so the
        // connection-error dialog does not count.
        r.waitUntil(() -> dialogShows(r, R.string.tdownload_start_download), 10000);
    }

    private static boolean dialogShows(AppRunner r, int message) {
        // Only the most recently created alert dialog is examined, so an older dialog that is
        // still open never satisfies the check.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so the comparison fails instead of
        // throwing.
        return d != null && d.isShowing()
                && r.avg.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
    }

    @Test
    public void downloadStartFetchesCheckedFilesAndStartsAgain() throws IOException {
        // 5000 bytes that vary, so a short or reordered transfer shows up in assertArrayEquals.
        // For example, index 37 gives 259, which the byte cast wraps to 3.
        byte[] one = new byte[5000];
        for (int i = 0; i < one.length; i++) one[i] = (byte) (i * 7);
        byte[] two = "second file".getBytes(StandardCharsets.UTF_8);
        // The files are expected under the same names in the app's data path once they are
        // fetched.
        Files.write(tmp.getRoot().toPath().resolve("dl_one.dat"), one);
        Files.write(tmp.getRoot().toPath().resolve("dl_two.snd"), two);
        ContentServer server = new ContentServer(tmp.getRoot());
        try {
            configure(server);
            AppRunner r = AppRunner.startToTitle();
            askToDownload(r);
            // The positive button accepts the download of the listed files.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The download counts as finished once the script is back at the title tick.
            r.waitUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 10000);

            File data = r.avg.tStorageBeta.getDataPath();
            assertArrayEquals(one, Files.readAllBytes(new File(data, "dl_one.dat").toPath()));
            assertArrayEquals(two, Files.readAllBytes(new File(data, "dl_two.snd").toPath()));
            // file_status is kept in the internal files dir and must hold exactly one line per
            // fetched file.
            List<String> status = Files.readAllLines(new File(r.avg.getFilesDir(), "file_status").toPath());
            assertEquals(2, status.size());
            // Takes the field after the last comma. If a line has no comma, lastIndexOf gives -1
            // and the whole line is compared.
            for (String line : status) assertEquals(line, "true", line.substring(line.lastIndexOf(',') + 1));

            // the next start reads file_status, and a new list finds nothing left to fetch
            r.controller.pause().stop().destroy();
            // A fresh runner after destroying the first one stands for a restart, so file_status
            // has to be read back from disk.
            AppRunner r2 = AppRunner.startToTitle();
            r2.play("dl_start");
            r2.waitUntil(() -> r2.avg.getPhase() == TStatus.PTitleTick, 10000);
            // No download prompt may be left open, since every listed file is already marked
            // fetched.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPackIsListedOnlyOnceItsItemIsBought() throws Exception {
        Files.write(tmp.getRoot().toPath().resolve("dl_free.snd"), "free".getBytes(StandardCharsets.UTF_8));
        // Served next to a free file. The loop below expects it to be fetched only in the pass
        // after item 1 is bought.
        Files.write(tmp.getRoot().toPath().resolve("dl_paid.1.1.a.pack"), new byte[12]);   // a pack of pack 1, empty
        ContentServer server = new ContentServer(tmp.getRoot());
        try {
            configure(server);
            AppRunner r = AppRunner.startToTitle();
            File data = r.avg.tStorageBeta.getDataPath();
            // The first pass buys nothing and must fetch only dl_free.snd. The second pass buys
            // first and must also fetch the pack.
            for (int bought = 0; bought < 2; bought++) {
                if (bought == 1) {
                    r.tapTitleItem(494);             // Site: the store, where item 1 is bought
                    r.run(500);
                    r.reportPurchase("jp.garrerix.oshilove_full");
                    r.key(KeyEvent.KEYCODE_BACK);
                    // First wait for the title to be left because it reloads after the purchase.
                    // Without this, the next wait would pass at once on the old title.
                    r.runUntil(() -> r.avg.getPhase() != TStatus.PTitleTick, 100);
                    r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 20000);
                }
                askToDownload(r);
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                r.waitUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 10000);
                assertTrue(new File(data, "dl_free.snd").exists());
                // When bought is 1 the pack must exist; when it is 0 it must not.
                assertEquals(bought == 1, new File(data, "dl_paid.1.1.a.pack").exists());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFileThatNeverMatchesItsListAsksAfterThreeTries() throws IOException {
        // One file whose content changes between the listing and the transfer.
        Path served = tmp.getRoot().toPath().resolve("dl_one.dat");
        Files.write(served, "listed".getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(tmp.getRoot());
        try {
            configure(server);
            AppRunner r = AppRunner.startToTitle();
            askToDownload(r);
            // the file changes after the list was read, so no transfer matches its entry
            Files.write(served, "changed".getBytes(StandardCharsets.UTF_8));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After the failed transfers the app gives up with the connection-error dialog instead
            // of storing the file.
            r.waitUntil(() -> dialogShows(r, R.string.message_connection_error), 10000);
            // The mismatching transfer must not leave the file in the data path.
            assertFalse(new File(r.avg.tStorageBeta.getDataPath(), "dl_one.dat").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownShowsConnectionError() throws IOException {
        ContentServer server = new ContentServer(tmp.getRoot());
        // The server is stopped before the app starts, but url() still gives its address, so the
        // app targets a port that no longer answers.
        server.stop();
        configure(server);
        AppRunner r = AppRunner.startToTitle();
        r.play("dl_start");
        r.waitUntil(() -> dialogShows(r, R.string.message_connection_error), 10000);
        // "finish" gives up and the script goes on
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button the script carries on back to the title tick.
        r.waitUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 10000);
    }
}
