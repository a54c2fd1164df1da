/*
 * Plays one movie file at a time in a SurfaceView added over a layout, driven by polling tick().
 * play() finds the file, tries the language path before the plain name, stops any current movie,
 * and adds a new TMovieView. tick() then walks the view's status: once the surface exists it
 * starts playback. When playback ends it calls stop(), which marks the view for removal, and on
 * the next tick it detaches the view and clears the field. isPlaying() treats a movie as playing
 * from its creation until playback ends.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 動画処理
 */
public class TMovie {

    /**
     * Extension appended to every movie name looked up under the data path.
     */
    private static final String MovieExt=".dat";

    private Context context;
    private FrameLayout layout;
    private TMovieView view;
    private String filename;
    private TScreenStatus tScreenStatus;
    private boolean isHttp;

    /**
     * コンストラクタ
     */
    public TMovie(Context context, FrameLayout layout, TScreenStatus tScreenStatus) {
        this.context=context;
        this.layout=layout;
        this.tScreenStatus=tScreenStatus;
        isHttp=false;
    }

    /**
     * 終了
     */
    public void destroy(){
        stop();
    }

    /**
     * 命令処理
     */
    public void play(String inFilename) {

        {
            // 指定ファイルを検索する
            filename=inFilename+((Avg)context).tLanguage.getPath()+MovieExt;
            // The language path is inserted between the name and the extension. If neither that
            // file nor the plain name exists, a toast is shown and the current movie is left
            // untouched.
            File file=new File(((Avg)context).tStorageBeta.getDataPath(),filename);

            if(!file.isFile()) {
                filename = inFilename+MovieExt;
                file=new File(((Avg)context).tStorageBeta.getDataPath(),filename);
                if (!file.isFile()) {
                    Toast.makeText(context, "file not found: " + inFilename, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // 停止させる
        stop();
        // The old view is taken off the layout here, as tick() would, before the field is reused.
        if(view!=null) layout.removeView(view);


        {
            // A new view starts at StatusNone and moves to StatusCreated when its surface is
            // created; tick() waits for that before playing.
            view = new TMovieView(context);

            // Sized to the surface and offset by the screen's left/top margins.
            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin=((Avg)context).tScreenStatus.left;
            lp.topMargin=((Avg)context).tScreenStatus.top;
            view.setLayoutParams(lp);

            layout.addView(view);
        }
    }

    /**
     * releases the player, which sets StatusPlayEnd, then overrides it with StatusToRemove so the
     * next tick() detaches the view; does nothing when no view exists.
     */
    public void stop() {
        if(view!=null) {
            view.stop();
            view.destroy();
            view.setToRemoveStatus();
            isHttp=false;
        }
    }

    /**
     * 表示する
     */
    public boolean tick(){
        // Returns true whenever a view exists, including the tick that removes it.
        boolean active = false;

        if(view!=null) {
            active = true;

            switch (view.getStatus()) {
                case TMovieView.StatusNone:   // 動画なし
                    break;
                // Playback is started here rather than in play() because it needs the surface,
                // which exists only once surfaceCreated has run.
                case TMovieView.StatusCreated:    // 作成完了

                    // 再生準備完了
                    view.play(filename);
                    break;
                case TMovieView.StatusPlayStart:  // 再生開始中
                    break;
                // Playback ended, either by completion or by a release; this tick marks the view
                // for removal and the next one detaches it, so the end takes two ticks.
                case TMovieView.StatusPlayEnd:    // 再生終了

                    stop();
                    break;
                case TMovieView.StatusToRemove:   // 終了

                    // 動画を削除
                    layout.removeView(view);
                    view = null;
                    break;
                // Status values outside the five defined ones report inactive.
                default:
                    active = false;
                    break;
            }
        }

        return active;
    }

    /**
     * The statuses None, Created and PlayStart all count as playing even before the player starts.
     * After that the answer comes from the player, which is false once it is released.
     */
    public boolean isPlaying(){
        if(view!=null){
            // 再生終了前は再生中とみなす
            return view.getStatus()<TMovieView.StatusPlayEnd || view.isPlaying();
        }
        return false;
    }

    /**
     * **********************************************************************************************
     * 内部クラス
     * **********************************************************************************************
     */
    public class TMovieView extends SurfaceView implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnVideoSizeChangedListener,
            SurfaceHolder.Callback{

        private Context context;
        private SurfaceHolder holder;
        /**
         * Exists only between play() and releaseMediaPlayer().
         */
        private MediaPlayer mediaPlayer;

        private int videoWidth;
        private int videoHeight;
        private boolean isVideoSizeKnown = false;
        private boolean isVideoReadyToBePlayed = false;
        /**
         * Moves from None to Created when the surface is made, to PlayStart in play(), to PlayEnd
         * on release, and to ToRemove from TMovie.stop().
         */
        private int status;

        // ステータス定義
        public static final int StatusNone=0;         // 動画なし
        public static final int StatusCreated=1;      // 作成完了
        public static final int StatusPlayStart=2;    // 再生開始中
        public static final int StatusPlayEnd=3;      // 再生終了
        public static final int StatusToRemove=4;     // 終了

        /**
         * コンストラクタ
         */
        public TMovieView(Context context) {
            super(context);

            this.context=context;

            // ステータス初期化
            status=StatusNone;

            // サーフェイス作成
            holder=getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void destroy(){
            releaseMediaPlayer();
        }

        public void surfaceCreated(SurfaceHolder holder) {
            LogUtil.log("TSurfaceView#surfaceCreated");

            // Tells TMovie.tick() to call play().
            status=StatusCreated;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtil.log("TSurfaceView#surfaceChanged");
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtil.log("TSurfaceView#surfaceDestroyed");
        }

        /**
         * 動画再生中か
         */
        public boolean isPlaying(){
            if(mediaPlayer!=null){
                return  mediaPlayer.isPlaying();
            }
            return false;
        }

        /**
         * 動画再生
         */
        public void play(String filename){
            LogUtil.log("TSurfaceView#playVideo");

            // A surface made again calls this again, so the player that still runs is released
            // first.
            releaseMediaPlayer();
            // Set after the release, which has just set StatusPlayEnd.
            status=StatusPlayStart;

            doCleanUp();
            try {
                String filepath=new File(((Avg)context).tStorageBeta.getDataPath(),filename).getAbsolutePath();
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filepath);
                mediaPlayer.setDisplay(holder);
                // prepare() loads synchronously; an IOException from any step here is only
                // printed.
                mediaPlayer.prepare();
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                float value=((Avg)context).globaldata.environment.getBGMVolume();
                // The stored BGM volume is on a 0–100 scale, so 80 becomes 0.8 on both channels.
                mediaPlayer.setVolume(value / 100f, value / 100f);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 再生停止
         */
        public void stop(){
            releaseMediaPlayer();
        }

        /**
         * ビデオサイズ変更
         */
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            LogUtil.log("TSurfaceView#onVideoSizeChanged");

            if (width == 0 || height == 0) {
                LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
                return;
            }
            isVideoSizeKnown = true;
            videoWidth = width;
            videoHeight = height;
            LogUtil.log("width:"+width+" height:"+height);

            // Playback starts only once the player is both prepared and sized, from whichever of
            // the two callbacks arrives second.
            if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                startVideoPlayback();
            }
        }

        /**
         * 準備完了
         */
        public void onPrepared(MediaPlayer mediaplayer) {
            LogUtil.log("TSurfaceView#onPrepared");

            isVideoReadyToBePlayed = true;
            if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                startVideoPlayback();
            }
        }

        /**
         * 再生終了
         */
        public void onCompletion(MediaPlayer mediaplayer) {
            LogUtil.log("TSurfaceView#onCompletion");

            // The release sets StatusPlayEnd, so TMovie.tick() then stops the view and removes it.
            releaseMediaPlayer();
        }

        public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
            LogUtil.log("TSurfaceView#onBufferingUpdate");
        }

        /**
         * 再生プレイヤー解除
         */
        private void releaseMediaPlayer() {
            LogUtil.log("TSurfaceView#releaseMediaPlayer");

            // The ready and size flags are reset first so neither callback can start playback; a
            // running player is stopped, then released.
            doCleanUp();
            if (mediaPlayer != null) {
                LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
                if (mediaPlayer.isPlaying()){
                    LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // サーフェイスもクリアする
            holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

            // 再生終了
            status=TMovieView.StatusPlayEnd;
        }

        /**
         * クリーンアップ
         */
        private void doCleanUp() {
            LogUtil.log("TSurfaceView#doCleanUp");

            videoWidth = 0;
            videoHeight = 0;
            isVideoReadyToBePlayed = false;
            isVideoSizeKnown = false;
        }

        /**
         * 再生開始
         */
        private void startVideoPlayback() {
            LogUtil.log("TSurfaceView#startVideoPlayback");

            // The surface buffer matches the video's pixel size.
            holder.setFixedSize(videoWidth, videoHeight);

            mediaPlayer.start();
        }

        public int getStatus(){
            return status;
        }

        public void setToRemoveStatus(){
            status=StatusToRemove;
        }
    }



}
