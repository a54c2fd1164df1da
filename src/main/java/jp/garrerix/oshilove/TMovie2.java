/*
 * A SurfaceView that adds itself to a layout and plays one movie at a time, optionally looping,
 * while tracking a mode of None, Play, Pause or Restart. pause() snapshots the file, position and
 * flags into RestartStatus and releases the player. restart() only marks a restart as pending, and
 * tick() then reloads the movie. Save data is a comma string of mode, visibility, file name,
 * position, looping and playing. setSaveString() stores it, and loadRestart() parses it and
 * reloads the movie if it was playing.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

/**
 * 動画処理
 */
public class TMovie2 extends SurfaceView implements
        SurfaceHolder.Callback{

    private static final String MovieExt=".dat";

    /**
     * Snapshot taken by pause() and read by tick() and getSaveString().
     */
    class RestartStatus{
        private String filename;
        private int currentPosition;
        private boolean isLooping;
        private boolean isPlaying;
    }

    private Context context;
    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;

    private int videoWidth;
    private int videoHeight;
    private boolean isVideoSizeKnown = false;
    private boolean isVideoReadyToBePlayed = false;
    private int mode;

    private String filename;
    private boolean loop;
    private RestartStatus restartStatus;

    /**
     * Mode values; they are written in decimal into the first save field, so Play saves as 4 and
     * Pause as 6.
     */
    private static final int ModeNone=0x0,ModePlay=0x4,ModePause=0x6,ModeRestart=0x8;

    // ロード前ステートメント
    private String saveTemp;

    /**
     * コンストラクタ
     */
    public TMovie2(Context context, FrameLayout layout) {
        super(context);
        this.context = context;

        // サーフェイス作成
        holder=getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mode=ModeNone;
        {
            // Same placement as the movie view in TMovie: surface size at the screen's left/top
            // offset.
            TScreenStatus tScreenStatus=((Avg) context).tScreenStatus;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = tScreenStatus.left;
            lp.topMargin = tScreenStatus.top;
            setLayoutParams(lp);

            layout.addView(this);
        }
    }

    /**
     * Shows the view, drops any current player and builds a new one; mode becomes Play only when
     * startVideoPlayback() actually starts it.
     */
    public void load(String filename,boolean loop){
        setVisibility(VISIBLE);

        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }

        doCleanUp();
        try {
            this.filename=filename;
            this.loop=loop;
            // Resolves to dataPath/filename.dat, with no language lookup.
            String filepath=new File(((Avg)context).tStorageBeta.getDataPath(),filename+MovieExt).getAbsolutePath();
            float value=((Avg) context).globaldata.environment.getBGMVolume();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepare();
            // The BGM volume is on a 0–100 scale, so 50 becomes 0.5.
            mediaPlayer.setVolume(value / 100f, value / 100f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(loop);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // A looping player keeps going; otherwise it is released and the mode returns
                    // to None.
                    if(!mp.isLooping()) {
                        releaseMediaPlayer(mp);
                        mode=ModeNone;
                    }
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {

                    isVideoReadyToBePlayed = true;
                    if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                        startVideoPlayback();
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (width == 0 || height == 0) {
                        return;
                    }
                    isVideoSizeKnown = true;
                    videoWidth = width;
                    videoHeight = height;
                    if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                        startVideoPlayback();
                    }
                }
            });
        } catch (IOException e) {
            // A load that fails leaves no movie playing.
            mode=ModeNone;
            e.printStackTrace();
        }
    }

    public void stop(){
        mode=ModeNone;
        releaseMediaPlayer(mediaPlayer);
    }

    public void pause(){
        if(mediaPlayer!=null){
            // Saves the position and flags so restart() can reload the movie. tick() reloads it
            // from the start, using only the file name, looping and playing flags.
            restartStatus=new RestartStatus();
            restartStatus.filename=filename;
            restartStatus.currentPosition=mediaPlayer.getCurrentPosition();
            restartStatus.isLooping=mediaPlayer.isLooping();
            restartStatus.isPlaying=mediaPlayer.isPlaying();

            // Pause is set before the release, and the release leaves mode unchanged.
            mode=ModePause;
            releaseMediaPlayer(mediaPlayer);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void destroy(){
        filename=null;
        loop=false;
        mode=ModeNone;

        if(mediaPlayer!=null) {
            releaseMediaPlayer(mediaPlayer);
        }

        hide();
    }

    public void hide(){
        setVisibility(INVISIBLE);
    }

    /**
     * 再生プレイヤー解除
     */
    private void releaseMediaPlayer(MediaPlayer mp) {

        // Looping is turned off before stopping; the holder goes back to the normal type even when
        // no player exists.
        doCleanUp();
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // サーフェイスもクリアする
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    /**
     * 再生開始
     */
    private void startVideoPlayback() {
        holder.setFixedSize(videoWidth, videoHeight);

        // Guards against starting twice; ModePlay is set only here.
        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mode=ModePlay;
        }
    }

    public void tick(){
        // Polled each frame; a restart requested through restart() is carried out here.
        if(mode==ModeRestart){
            // Back to the mode the movie had before the pause; load() sets None if it fails.
            mode=restartStatus.isPlaying?ModePlay:ModeNone;
            load(restartStatus.filename,restartStatus.isLooping);
            restartStatus=null;
        }
    }

    public void loadRestart(){
        if(mediaPlayer!=null) {
            releaseMediaPlayer(mediaPlayer);
        }

        if(saveTemp!=null){
            // Example: "4,1,movie,12000,true,true" restores visibility and reloads "movie" looping
            // from the start. The position and playing fields are not used, and a saved Pause (6)
            // or None only sets visibility.
            String[] fields=saveTemp.split(",");
            // This local shadows the mode field.
            int mode=Integer.parseInt(fields[0]);
            boolean visible=Integer.parseInt(fields[1])==1?true:false;
            setVisibility(visible?VISIBLE:INVISIBLE);

            if(mode==ModePlay){
                String filename=fields[2];
                boolean isLooping=fields[4].equals("true");

                load(filename,isLooping);
            }
        }
    }

    public String getSaveString(){
        String filename=this.filename;
        int currentPosition=0;
        boolean isLooping=false;
        boolean isPlaying=false;

        // Play reads the live player and Pause reads the snapshot; other modes save position 0 and
        // false flags with the current filename.
        if(mode==ModePlay){
            if(mediaPlayer!=null){
                currentPosition=mediaPlayer.getCurrentPosition();
                isPlaying=mediaPlayer.isPlaying();
                isLooping=mediaPlayer.isLooping();
            }
        }else if(mode==ModePause && restartStatus!=null){
            filename=restartStatus.filename;
            currentPosition=restartStatus.currentPosition;
            isLooping =restartStatus.isLooping;
            isPlaying = restartStatus.isPlaying;
        }

        return mode+","+
                (getVisibility()==VISIBLE?1:0)+","+
                filename+","+
                currentPosition+","+
                isLooping+","+
                isPlaying;
    }

    public Bitmap getThumbnail(){
        // The thumbnail is the image named after the movie, loaded from "img", and only while the
        // view is visible with a movie loaded.
        if(getVisibility()==VISIBLE && mode!=ModeNone){
            return((Avg)context).tStorageBeta.loadImage("img",filename,false);
        }
        return null;
    }

    /**
     * Ends the movie wait on the center key, during skip, or once the movie has finished, then
     * restarts the script tick and clears key input.
     */
    public void wait(TKey tKey){
        if(tKey.getKeyCode()== KeyEvent.KEYCODE_DPAD_CENTER ||
                ((Avg)context).isSkip() ||
                mode==ModeNone) {

            stop();

            ((Avg) context).setInitScriptTick();
            ((Avg) context).tKey.clear();
            ((Avg) context).tKey.clearKeyCode();
        }
    }

    /**
     * クリーンアップ
     */
    private void doCleanUp() {

        videoWidth = 0;
        videoHeight = 0;
        isVideoReadyToBePlayed = false;
        isVideoSizeKnown = false;
    }

    public String getPlayingFilename(){
        if(mode==ModePlay) {
            return filename;
        }else{
            // Empty when no movie is in Play mode, including while paused.
            return "";
        }
    }

    public boolean isPlaying(){
        return mode==ModePlay;
    }

    /**
     * Only marks a pause for reloading; tick() does the reload.
     */
    public void restart(){
        if(mode==ModePause && restartStatus!=null){
            mode=ModeRestart;
        }
    }

    public void setSaveString(String temp){
        saveTemp=temp;
    }

}
