/*
 * Robolectric tests for movies: a full-screen #movie view that holds the script until BACK, and
 * the #movie2 layer, which can wait, loop, stop and hide. The first test writes small .dat files
 * under the data path so the movie files exist and installs a MediaPlayer create hook that posts
 * "prepared" and a 1280x720 size to the main looper. It then drives the surface callbacks by hand
 * and reads the view's private player by reflection, checking that re-creating the surface leaves
 * one live player. The second test pauses and resumes the activity before any video size arrives
 * and checks that the layer comes back visible with its save string intact.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Movies: #movie full screen until BACK, and the #movie2 layer. */
@RunWith(RobolectricTestRunner.class)
public class PlayMovieTest {

    /** As a device's player does right after prepare(): it reports "prepared" and the video size. */
    private static void deliverVideoEvents() {
        // The hook covers players created after this call; posting to the main looper delays the
        // events until the test runs the looper, rather than firing them inside prepare().
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    shadow.invokePreparedListener();
                    try {
                        // MediaPlayer keeps its size listener in a private field with no getter,
                        // so it is read by reflection; any reflection failure becomes an
                        // AssertionError and fails the test.
                        Field f = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
                        f.setAccessible(true);
                        ((MediaPlayer.OnVideoSizeChangedListener) f.get(player)).onVideoSizeChanged(player, 1280, 720);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }));
    }

    /**
     * Returns null once the view has left the frame layout, which is how the end of #movie is
     * detected after BACK.
     */
    private static TMovie.TMovieView movieView(AppRunner r) {
        for (int i = 0; i < r.avg.frameLayout.getChildCount(); i++) {
            if (r.avg.frameLayout.getChildAt(i) instanceof TMovie.TMovieView) {
                return (TMovie.TMovieView) r.avg.frameLayout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void movieUntilBackThenMovieLayer() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        for (String name : new String[] { "play_mv.dat", "play_mv2.dat" }) {
            // The movie commands need the files to exist under the data path; the three bytes are
            // only content to write.
            try (FileOutputStream out = new FileOutputStream(new File(r.avg.tStorageBeta.getDataPath(), name))) {
                out.write(new byte[] { 1, 2, 3 });
            }
        }
        // Installed before play so the player that #movie creates receives the events.
        deliverVideoEvents();
        LocalData.Flags f = r.avg.localdata.flags;
        r.play("play_movie");

        TMovie.TMovieView view = movieView(r);      // full screen over the game
        assertEquals(r.avg.tScreenStatus.surfaceWidth, view.getLayoutParams().width);
        assertEquals(r.avg.tScreenStatus.surfaceHeight, view.getLayoutParams().height);
        // The fake surface holder never creates a surface itself, so each registered callback is
        // told by hand that the surface exists.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());     // the device's surface is ready
        }
        r.run(100);
        assertTrue(view.isPlaying());
        assertNull(f.getLocalFlag("f1"));            // the game waits for the movie
        // The player field is private; the first instance is kept so its state can be checked
        // after the surface is made again.
        Field player = TMovie.TMovieView.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(view);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());     // the surface is made again
        }
        r.run(100);
        // END means release() was called on the first player when the second surface arrived.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());   // one player at a time
        assertTrue(view.isPlaying());

        // The activity's key handlers are called directly, down then up, as a BACK press.
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.avg.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        r.run(50);
        assertFalse(view.isPlaying());
        assertNull(movieView(r));
        assertEquals(1, f.getLocalFlag(1));

        TMovie2 layer = r.avg.tmovie2;               // #movie2 start, #movie2 wait until it ends
        // After #movie ends the script reaches #movie2 wait, so the phase is the movie wait and f2
        // stays unset until the layer finishes.
        assertEquals(TStatus.PMovieWait, r.avg.getPhase());
        assertTrue(layer.isPlaying());
        assertEquals(View.VISIBLE, layer.getVisibility());
        r.runClock(500);
        assertNull(f.getLocalFlag("f2"));
        r.runUntil(() -> f.getLocalFlag("f2") != null, 1000);

        // 1500 ms more shows the looping start keeps playing until the tap.
        r.run(1500);                                  // #movie2 start … loop, #keywait
        assertTrue(layer.isPlaying());
        r.tap(640, 360);                              // #movie2 stop, #movie2 hide
        assertFalse(layer.isPlaying());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertEquals(1, f.getLocalFlag(3));
    }

    @Test
    public void movieLayerNotYetStartedComesBackAfterAPause() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        // This test installs no create hook, so the player never reports a video size before the
        // pause.
        new File(r.avg.tStorageBeta.getDataPath(), "play_mv2.dat").createNewFile();
        r.play("movie_layer");                       // the device reports no video size yet
        r.controller.pause();
        r.controller.resume();
        r.run(100);
        assertEquals(View.VISIBLE, r.avg.tmovie2.getVisibility());
        // The save string still begins with the prefix naming play_mv2, so the pause and resume
        // did not drop the layer's state.
        assertTrue(r.avg.tmovie2.getSaveString().startsWith("0,1,play_mv2,"));
    }
}
