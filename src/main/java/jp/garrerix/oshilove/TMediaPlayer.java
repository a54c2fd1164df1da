/*
 * Plays background music, six sound-effect tracks and a voice track, each through its own
 * MediaPlayer, with volume levels taken from the settings held by the hosting Avg context. Callers
 * start and stop sounds through play, play2 and the stop methods. These either act at once or only
 * set a per-track status and a queued file. The fading, queued starts and loop repeats happen
 * inside tick(), so the owner must call tick() regularly. Completion callbacks only count down
 * loops or raise a repeat flag that the next tick() acts on, and non-BGM sounds are copied to
 * storage for playback and deleted by name when their track stops.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class TMediaPlayer {

    /**
     * Percentage applied to the BGM setting in getVolume and to every track in setVolume2; a
     * setting of 80 becomes 80*50/100 = 40, a player volume of 0.40.
     */
    public static final int BGM_MAX_VOLUME = 50;

    public static final int TrackBGM = 0;
    public static final int TrackSE0 = 1;
    public static final int TrackSE1 = 2;
    public static final int TrackSE2 = 3;
    public static final int TrackSE3 = 4;
    public static final int TrackSE4 = 5;
    public static final int TrackSE5 = 6;
    public static final int TrackVoice = 7;
    /**
     * Shares index 7 with TrackVoice, so both names address the same slot and the same player.
     */
    public static final int TrackBackVoice = 7;
    private static final int TrackMax = 8;
    /**
     * Per-track state: currentFile and currentLoopCount describe what is playing now, and the
     * next* fields hold a play request waiting for a fade-out to finish.
     */
    class MediaStatus{
        MediaPlayer mediaPlayer;
        String path;
        String currentFile,nextFile;
        /**
         * A loop count of 0 means endless looping; a positive count is the number of plays left,
         * counted down by CompletionListener.
         */
        int currentLoopCount,nextLoopCount;
        int nextVolume;
        /**
         * Kept on a 0..100 scale and divided by 100 before it reaches MediaPlayer.setVolume.
         */
        int volume;
        int status;
        byte[] soundBuffer;
        /**
         * Fade length in milliseconds and its start time from System.currentTimeMillis, read only
         * in the STATUS_FADEOUT_TIMESET branch of tick().
         */
        int fadetime;
        long fadestarttime;

        /**
         * Set by CompletionListener when more plays remain; tick() does the replay, so the
         * callback never restarts the player itself.
         */
        boolean repeatRequest;
    }

    private static final int STATUS_STOP = 0;
    private static final int STATUS_FADEIN = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_FADEOUT = 3;

    /**
     * A timed fade set by stop(track,fadetime), plus three mute states handled by tick();
     * STATUS_MUTE keeps repeating loops at volume zero.
     */
    private static final int STATUS_FADEOUT_TIMESET = 4;
    private static final int STATUS_MUTEON_FADE = 5;
    private static final int STATUS_MUTE = 6;
    private static final int STATUS_MUTEOFF = 7;


    /**
     * Must be the Avg activity, because settings, storage and stored volume levels are all reached
     * by casting it.
     */
    private Context context;

    private MediaStatus[]	mediaStatus;

    public TMediaPlayer(Context context) {

        this.context=context;

        // Players are created lazily in playsub, so every slot starts with a null player;
        // isPlaying and setVolume2 check for that.
        mediaStatus=new MediaStatus[TrackMax];
        for(int i=0;i<TrackMax;i++){
            mediaStatus[i]=new MediaStatus();
            mediaStatus[i].mediaPlayer=null;
            mediaStatus[i].currentFile=null;
            mediaStatus[i].nextFile=null;
            mediaStatus[i].path=null;
            mediaStatus[i].currentLoopCount=1;
            mediaStatus[i].nextLoopCount=1;
            // Reads stored settings through the Avg context, so its environment must already be
            // loaded when this constructor runs.
            mediaStatus[i].volume=getVolume(i);
            mediaStatus[i].status=STATUS_STOP;
            mediaStatus[i].soundBuffer=null;
            mediaStatus[i].repeatRequest=false;
            mediaStatus[i].fadetime =0;
            mediaStatus[i].fadestarttime =0;
        }

        disabledToast=false;
    }

    public void play(int track,String filename,boolean wait,int loopCount){
        play(track,filename,wait,loopCount,100);
    }

    /**
     * Replaying the file already on this track always restarts it at once, whatever wait says.
     * With wait and a different file the request is only queued: tick() fades the current sound
     * out and then starts it, or starts it on the next tick if the track is silent.
     */
    public void play(int track, String filename, boolean wait, int loopCount, int volume){
        // Calls equals on filename, so filename must not be null.
        if(filename.equals(mediaStatus[track].currentFile)==true){

            stop(track,false);
            playsub(track,filename,false,loopCount,volume);

        }else{
            if(wait==true){
                mediaStatus[track].nextFile=filename;
                mediaStatus[track].status=STATUS_FADEOUT;
                mediaStatus[track].nextLoopCount=loopCount;
                mediaStatus[track].nextVolume=volume;
            }else{
                stop(track,false);
                playsub(track,filename,false,loopCount,volume);
            }
        }
    }

    public void play2(int track,String filename,boolean wait,int loopCount){
        play2(track,filename,wait,loopCount,100);
    }

    /**
     * Unlike play there is no same-file check, so a waiting call fades out even the file it asks
     * for and then starts it again.
     */
    public void play2(int track, String filename, boolean wait, int loopCount, int volume){
        if(wait==true){
            mediaStatus[track].nextFile=filename;
            mediaStatus[track].status=STATUS_FADEOUT;
            mediaStatus[track].nextLoopCount=loopCount;
            mediaStatus[track].nextVolume=volume;
        }else{
            stop(track,false);
            playsub(track,filename,false,loopCount,volume);
        }
    }

    /**
     * Returns without playing when voice is turned off in settings. Otherwise it plays the file
     * once from the voice/ folder and cuts off any current line.
     */
    public void playVoice(String filename){
        if(((Avg)context).settings.voiceUse==false)return;
        play(TrackVoice,"voice/"+filename,false,1);
    }



    boolean disabledToast;

    /**
     * Resolves the file to a local path, sets the starting volume and status, and readies a clean
     * player before playsub2 loads it; volume is a percent of the track's configured level.
     */
    private void playsub(int track,String filename,boolean volume_fade_in,int loopCount,int volume){
        // Whatever starts now is no longer queued.
        mediaStatus[track].nextFile=null;
        // BGM is read straight from the data folder by its base name, so any directory part is
        // dropped first; other tracks get a path from copySound, which may be null.
        if(track==TrackBGM){

            int pos=filename.lastIndexOf('/');
            if(pos>=0){
                filename=filename.substring(pos+1);
            }
            File musicFile=new File(((Avg)context).tStorageBeta.getDataPath(),filename);
            mediaStatus[track].path=musicFile.getAbsolutePath();
        }else{
            mediaStatus[track].path=((Avg)context).tStorageBeta.copySound(filename);
        }

        if(volume_fade_in==true){
            mediaStatus[track].volume=0;
            mediaStatus[track].status=STATUS_FADEIN;
        }else{
            // Example: a BGM setting of 80 gives getVolume 40, and a requested volume of 50 gives
            // 40*50/100 = 20, a player volume of 0.20.
            mediaStatus[track].volume=getVolume(track) * volume / 100;
            mediaStatus[track].status=STATUS_PLAYING;


        }

        // A reused player has to be reset to the idle state before setDataSource can be called on
        // it again.
        if(mediaStatus[track].mediaPlayer!=null){
            if(mediaStatus[track].mediaPlayer.isPlaying()==true){
                mediaStatus[track].mediaPlayer.stop();
            }
            mediaStatus[track].mediaPlayer.reset();
        }else{
            mediaStatus[track].mediaPlayer=new MediaPlayer();
        }
        // Cleared so that a failed load leaves the track with no current file; playsub2 sets it
        // only after start succeeds.
        mediaStatus[track].currentFile=null;

        // A BGM path always comes from a File and is never null, so a missing BGM file surfaces as
        // an IOException in playsub2 instead.
        if(mediaStatus[track].path==null){
            fileNotFound(filename);
        }else{
            playsub2(track,filename,loopCount);
        }
    }

    /**
     * Loads, prepares synchronously and starts the file at the stored path. tick() also calls it
     * to replay a file for the next loop, so it takes the file and loop count as arguments.
     */
    private void playsub2(int track,String filename,int loopCount){
        try {
            // The stream lives only for setDataSource; prepare and playback run after it has been
            // closed.
            try (FileInputStream in = new FileInputStream(mediaStatus[track].path)) {
                mediaStatus[track].mediaPlayer.setDataSource(in.getFD());
            }
            mediaStatus[track].mediaPlayer.prepare();
            mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);


            mediaStatus[track].mediaPlayer.start();
            // Loop count 0 hands endless looping to MediaPlayer; any other count plays once per
            // start and relies on CompletionListener for repeats.
            mediaStatus[track].mediaPlayer.setLooping(loopCount==0?true:false);
            mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));

            // Recorded only on success, so after an exception currentFile keeps whatever value it
            // had before this call.
            mediaStatus[track].currentFile=filename;
            mediaStatus[track].currentLoopCount=loopCount;
            mediaStatus[track].repeatRequest=false;
        } catch (java.lang.IllegalArgumentException e) {
            e.printStackTrace();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            fileNotFound(filename);
        }
    }

    /**
     * Shows a short toast naming the file unless the owner has set disabledToast.
     */
    private void fileNotFound(String filename){
        if(disabledToast==false){
            Toast.makeText(context,"file not found: "+filename,Toast.LENGTH_SHORT).show();
        }
    }


    public void stopBGM(boolean wait){
        stop(TrackBGM,wait);
    }

    public void stopSE(boolean wait){
        for(int i=TrackSE0;i<=TrackSE5;i++)
            stop(i,wait);
    }

    public void stopVoice(boolean wait){
        stop(TrackVoice,wait);
    }

    /**
     * With wait, tick() lowers the volume by 5 each call and then stops the track; without it the
     * player stops now. Both drop any queued file.
     */
    public void stop(int track, boolean wait){
        if(wait==true){
            mediaStatus[track].nextFile=null;
            mediaStatus[track].status=STATUS_FADEOUT;
        }else{
            // A play still waiting behind a fade is dropped too, so tick() does not start it.
            mediaStatus[track].nextFile=null;
            mediaStatus[track].status=STATUS_STOP;
            stopsub(track);
        }
    }

    /**
     * Fades linearly over fadetime milliseconds, counted from this call; a zero or negative time
     * stops the track at once.
     */
    public void stop(int track,int fadetime){
        if (fadetime >0){
            mediaStatus[track].fadestarttime =System.currentTimeMillis();
            mediaStatus[track].fadetime =fadetime;
            mediaStatus[track].nextFile=null;
            mediaStatus[track].status=STATUS_FADEOUT_TIMESET;
        }else{
            stop(track,false);
        }
    }

    public void stopall(boolean wait){
        for(int i=0;i<TrackMax;i++){
            stop(i,wait);
        }
    }


    /**
     * Stops and resets the player but keeps it for reuse. On non-BGM tracks it then deletes the
     * copied sound by base name, adding .ogg when the name lacks it, so "voice/a01" becomes
     * "a01.ogg".
     */
    public void stopsub(int track){
        if(mediaStatus[track].mediaPlayer!=null){
            mediaStatus[track].mediaPlayer.stop();
            mediaStatus[track].mediaPlayer.reset();

            if (mediaStatus[track].currentFile != null){
                if(track!=TrackBGM){
                    String filename= mediaStatus[track].currentFile;
                    int pos=filename.lastIndexOf('/');
                    if(pos!=-1){
                        filename=filename.substring(pos+1);
                    }
                    if(filename.lastIndexOf(".ogg")==-1){
                        filename=filename+".ogg";
                    }
                    ((Avg)context).tStorageBeta.rmDataFolder(filename);
                }

                mediaStatus[track].currentFile = null;
            }
        }
    }




    /**
     * Saves the level as the BGM, voice or SE setting according to the track, then applies it to
     * the live player if there is one.
     */
    public void setVolume(int track,int volume){
        if(track==TrackBGM){
            ((Avg)context).globaldata.environment.setBGMVolume(volume);
        }else if(track==TrackVoice){
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        }else if(track>=TrackVoice){
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        }else{
            ((Avg)context).globaldata.environment.setSEVolume(volume);
        }
        setVolume2(track,volume);
    }

    /**
     * When send is false, only the live player changes and the stored setting stays as it was.
     */
    public void setVolumeBGM(int volume,boolean send){
        if(send==true){
            ((Avg)context).globaldata.environment.setBGMVolume(volume);
        }
        setVolume2(TrackBGM,volume);
    }

    public void setVolumeSE(int volume,boolean send){
        if(send==true){
            ((Avg)context).globaldata.environment.setSEVolume(volume);
        }
        for(int i=TrackSE0;i<=TrackSE5;i++){
            if(i<TrackVoice)setVolume2(i,volume);
        }
    }

    public void setVolumeVoice(int volume,boolean send){
        if(send==true){
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        }
        for(int i=TrackSE0;i<=TrackSE5;i++){
            if(i>=TrackVoice)setVolume2(i,volume);
        }
        setVolume2(TrackVoice,volume);
    }

    /**
     * Does nothing while the track has no player; the stored level then takes effect through
     * getVolume at the next play.
     */
    public void setVolume2(int track,int volume){
        if(mediaStatus[track].mediaPlayer!=null){
            // Every track is scaled by BGM_MAX_VOLUME here, so a level of 60 becomes 30, a player
            // volume of 0.30.
            mediaStatus[track].volume=volume*BGM_MAX_VOLUME/100;
            mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);
        }
    }

    /**
     * Returns the target level on the 0..100 scale: the BGM setting scaled by BGM_MAX_VOLUME, the
     * voice and SE settings as stored. A BGM setting of 100 gives 50.
     */
    private int getVolume(int track){
        if(track==TrackBGM){
            return ((Avg)context).globaldata.environment.getBGMVolume()*BGM_MAX_VOLUME/100;
        }else if(track==TrackVoice){
            return ((Avg)context).globaldata.environment.getVoiceVolume();
        }else if(track>=TrackVoice){
            return ((Avg)context).globaldata.environment.getVoiceVolume();
        }else{
            return ((Avg)context).globaldata.environment.getSEVolume();
        }
    }


    /**
     * Drives fades, queued starts and loop repeats; fade speed depends on how often the owner
     * calls it.
     */
    public void tick(){
        for(int i=0;i<TrackMax;i++){
            tick(i);
        }
    }

    private void tick(int track){
        switch(mediaStatus[track].status){
            // Rises by 2 per call until the configured level is reached, so reaching 40 takes 20
            // calls.
            case STATUS_FADEIN:{
                mediaStatus[track].volume+=2;
                if(mediaStatus[track].volume>=getVolume(track)){
                    mediaStatus[track].volume=getVolume(track);
                    mediaStatus[track].status=STATUS_PLAYING;
                }
                mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);
            }break;
            case STATUS_FADEOUT:{

                // A track that is already silent or has no player starts its queued file at once;
                // with nothing queued the status simply stays here.
                if(mediaStatus[track].mediaPlayer==null || mediaStatus[track].mediaPlayer.isPlaying()==false){
                    if(mediaStatus[track].nextFile!=null){
                        playsub(track,mediaStatus[track].nextFile,false,mediaStatus[track].nextLoopCount,mediaStatus[track].nextVolume);
                    }
                }else{
                    // Drops by 5 per call, so a volume of 40 reaches zero after 8 calls, then
                    // stops the track and starts any queued file.
                    mediaStatus[track].volume-=5;
                    if(mediaStatus[track].volume<=0){
                        mediaStatus[track].volume=0;
                        mediaStatus[track].status=STATUS_STOP;
                        stopsub(track);

                        if(mediaStatus[track].nextFile!=null){
                            playsub(track,mediaStatus[track].nextFile,false,mediaStatus[track].nextLoopCount,mediaStatus[track].nextVolume);
                        }
                    }else{
                        mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);
                    }
                }

            }break;
            case STATUS_FADEOUT_TIMESET:{
                if(mediaStatus[track].mediaPlayer==null || !mediaStatus[track].mediaPlayer.isPlaying()){
                    if(mediaStatus[track].nextFile!=null){
                        playsub(track,mediaStatus[track].nextFile,false,mediaStatus[track].nextLoopCount,mediaStatus[track].nextVolume);
                    }
                }else{
                    if(mediaStatus[track].volume>0){
                        long endtime =System.currentTimeMillis();
                        long diff =endtime - mediaStatus[track].fadestarttime;
                        // The fade is computed from the stored volume, which stays unchanged:
                        // starting at 40 with a 1000 ms fade, 250 ms in gives 40 - 40*0.25 = 30, a
                        // player volume of 0.30.
                        if(diff < mediaStatus[track].fadetime){
                            final int duration_time = mediaStatus[track].fadetime;
                            float percentage = (float)diff / (float)duration_time;
                            // the stored volume stays as the starting point of the fade
                            float faded = mediaStatus[track].volume - mediaStatus[track].volume * percentage;
                            mediaStatus[track].mediaPlayer.setVolume(faded /100f, faded /100f);
                        }else{
                            // Zero volume sends the next call into the branch below, which stops
                            // the track.
                            mediaStatus[track].volume=0;
                        }
                    }else{
                        mediaStatus[track].volume=0;
                        mediaStatus[track].status=STATUS_STOP;
                        stopsub(track);
                        if(mediaStatus[track].nextFile!=null){
                            playsub(track,mediaStatus[track].nextFile,false,mediaStatus[track].nextLoopCount,mediaStatus[track].nextVolume);
                        }
                    }
                }
            }break;
            // Replays the current file for its next loop when CompletionListener has asked for it;
            // playsub2 clears the flag on success.
            case STATUS_PLAYING:{

                if(mediaStatus[track].repeatRequest==true){
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track,mediaStatus[track].currentFile,mediaStatus[track].currentLoopCount);
                }
            }break;
            case STATUS_STOP:{
            }break;
            // Lowers the volume by 10 per call while sound plays, then holds the track in
            // STATUS_MUTE.
            case STATUS_MUTEON_FADE:{
                if(mediaStatus[track].mediaPlayer!=null && mediaStatus[track].mediaPlayer.isPlaying()==true){
                    mediaStatus[track].volume-=10;
                    if(mediaStatus[track].volume<=0){
                        mediaStatus[track].volume=0;
                        mediaStatus[track].status=STATUS_MUTE;
                    }
                    mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);
                }
            }break;
            // Keeps counting loops while muted; the replay starts silent because playsub2 applies
            // the stored volume of zero.
            case STATUS_MUTE:{
                if(mediaStatus[track].repeatRequest==true){
                    mediaStatus[track].volume=0;
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track,mediaStatus[track].currentFile,mediaStatus[track].currentLoopCount);
                }
            }break;
            // Jumps straight back to the configured level, with no fade, once the player is
            // playing.
            case STATUS_MUTEOFF:{
                if(mediaStatus[track].mediaPlayer!=null && mediaStatus[track].mediaPlayer.isPlaying()==true){
                    mediaStatus[track].status=STATUS_PLAYING;
                    mediaStatus[track].volume=getVolume(track);
                    mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100f,mediaStatus[track].volume/100f);
                }
            }break;
        }
    }


    /**
     * Bound to one track, it counts down that track's remaining plays each time the player reports
     * the end of the file.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        private int track;
        CompletionListener(int track){
            this.track=track;
        }
        public void onCompletion(MediaPlayer mp) {
            LogUtil.log("onCompletion");
            // Count 0 never reaches the stop branch. With 3 plays, the first end leaves 2 and
            // requests a repeat, the second leaves 1 and repeats, and the third reaches 0, then
            // stops and resets the player.
            if(mediaStatus[track].currentLoopCount!=0 && --mediaStatus[track].currentLoopCount<=0){
                mediaStatus[track].mediaPlayer.stop();
                mediaStatus[track].mediaPlayer.reset();
            }else{
                mediaStatus[track].repeatRequest=true;
            }
        }
    }


    /**
     * A file queued behind a fade takes precedence, so this reports what will be heard next rather
     * than what is fading out.
     */
    public String getFilenamePlayingBGM(){
        if(mediaStatus[TrackBGM].nextFile!=null){
            return mediaStatus[TrackBGM].nextFile;
        }
        return mediaStatus[TrackBGM].currentFile;
    }

    /**
     * Matches getFilenamePlayingBGM: the queued count while a file waits, otherwise the plays left
     * on the current file.
     */
    public int getCountPlayingBGM(){
        if(mediaStatus[TrackBGM].nextFile!=null){
            return mediaStatus[TrackBGM].nextLoopCount;
        }
        return mediaStatus[TrackBGM].currentLoopCount;
    }

    public boolean isPlayingBGM(){
        return isPlaying(TrackBGM);
    }

    public boolean isPlayingSE(){
        for(int i=TrackSE0;i<=TrackSE5;i++){
            if(isPlaying(i))return true;
        }
        return false;
    }

    public boolean isPlayingVoice(){
        return isPlaying(TrackVoice);
    }

    /**
     * Asks the player directly, so a track that was stopped, reset or never started reports false.
     */
    public boolean isPlaying(int track){
        if(mediaStatus[track].mediaPlayer!=null){
            return mediaStatus[track].mediaPlayer.isPlaying();
        }
        return false;
    }
}
