/*
 * A message window layout that stacks a background image, a name box, a body text canvas and a
 * wait marker, and draws its text a little on each tick. setText() loads the formatter and sets
 * the status to Busy. Each tick() advances the window's fade and places the wait marker. Once the
 * fade is done, a Busy window draws the name and body, and the body canvas returns the next
 * status. show() and hide() start linear alpha fades that fadeTick() advances. clearWait() moves a
 * stopped status on, and getSaveData()/setSaveData() round-trip the text, waitId and visibility.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージウィンドウ処理
 */
class TMessageWindow extends TMessageLayout {

    /**
     * Values of tickStatus; tick() draws only while the status is Busy, and the body canvas's tick
     * returns one of these.
     */
    static final int None=0;
    static final int Busy=1;              // すぐに送れる
    static final int Wait=2;              // [l]で停止中
    static final int WaitAfterFinish=3;         // 文章送り終わり後、待機中
    static final int Finish=4;            // 文章送り終了中、または、終了後

    /**
     * Text formatter whose mesItem and nameItem are handed to the two canvases, so the canvases
     * draw whatever setText() places here.
     */
    TMessageFormat message;
    private ImageView bgView;
    private TMessageNameView nameView;
    private TMessageCanvasView mesCanvasView;
    private TMessageCanvasView nameCanvasView;
    private TMessageWaitView waitView;
    private TMessageConfig.Config config;
    private int tickStatus;
    /**
     * Negative means no wait once the text ends: tick() then goes to None instead of
     * WaitAfterFinish, and shows marker 0 for a [l] stop.
     */
    private int waitId;

    // 透明
    private Fade fade=new Fade();
    /**
     * Linear alpha fade state set by show()/hide() and advanced by fadeTick(); alpha starts at 0,
     * so a new window is transparent.
     */
    class Fade{
        boolean active=false;
        float begin;
        float end;
        int nowTime;
        int totalTime;
        float alpha=0;
    }

    /**
     * コンストラクタ
     */
    TMessageWindow(Avg avg, TMessageConfig.Config config) {
        super(avg);

        this.config=config;
        tickStatus=None;
        waitId=0;

        message=new TMessageFormat(avg);
        message.setConfig(config);

        // Default size, replaced by the background image's scaled size when the image loads.
        int width=getScaled(avg.tScreenStatus.canvasWidth);
        int height=getScaled(avg.tScreenStatus.canvasWidth);

        Bitmap bitmap=avg.tStorageBeta.loadImage(config.mes.image_file);
        if(bitmap!=null) {
            width=getScaled(bitmap.getWidth());
            height=getScaled(bitmap.getHeight());
            bgView=new ImageView(avg);
            bgView.setImageBitmap(bitmap);
            addView(bgView);
        }

        {
            // The window sits at the screen's left/top offset plus the scaled image_x/image_y.
            FrameLayout.LayoutParams flp=new MakeFLP(
                    avg.tScreenStatus.left+getScaled(config.mes.image_x),
                    avg.tScreenStatus.top+getScaled(config.mes.image_y),
                    width,
                    height
            );
            setLayoutParams(flp);
        }
        if(avg.tDebugConfig.messagelayout){
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(2, Color.RED);	// 境界線: 太さ2, 赤
            setBackground(gd);
        }

        nameView=new TMessageNameView(avg,config);
        addView(nameView);

        mesCanvasView=new TMessageCanvasView(avg,config.mes,message.mesItem,config.vertical);
        addView(mesCanvasView);

        // The name canvas is a child of nameView rather than of the window, so hiding nameView
        // hides the name text too.
        nameCanvasView=new TMessageCanvasView(avg,config.name,message.nameItem,config.vertical);
        nameView.addView(nameCanvasView);
        nameView.setVisibility(View.INVISIBLE);

        waitView=new TMessageWaitView(avg,config);
        addView(waitView);

        setVisibility(View.VISIBLE);
        // Visible but at alpha 0, the window stays unseen until show() fades it in.
        setAlpha(fade.alpha);
    }

    /**
     * 後始末
     */
    void remove(){
        // Child views are detached first; then the name view and both canvases are released and
        // their fields cleared.
        removeAllViews();

        if(bgView!=null) {
            bgView=null;
        }

        if(nameView!=null) {
            nameView.release();
            nameView=null;
        }

        if(mesCanvasView!=null){
            mesCanvasView.release();
            mesCanvasView =null;
        }

        if(nameCanvasView!=null){
            nameCanvasView.release();
            nameCanvasView=null;
        }
    }

    /**
     * Fades to alpha 1 over time and returns true if a fade was started. For example, at alpha 0,
     * show(250) fades from 0 to 1 and returns true. At alpha 1 with no fade running it does
     * nothing and returns false. time 0 cancels any fade and sets alpha 1 at once.
     */
    boolean show(int time){
        boolean busy=false;

        if(time != 0) {
            // A running fade restarts from its current alpha, so a fade-out stopped at 0.4 fades
            // back up from 0.4.
            if(fade.active || fade.alpha!=1){
                busy=true;
                fade.active = true;
                fade.nowTime = 0;
                fade.totalTime = time;
                fade.begin = fade.alpha;
                fade.end = 1;
            }
        }else{
            fade.active = false;
            fade.alpha=1;
            fade.end=1;
        }

        setAlpha(fade.alpha);
        return busy;
    }

    /**
     * Mirror of show(), with target alpha 0.
     */
    boolean hide(int time){
        boolean busy=false;

        if(time != 0) {
            if(fade.active || fade.alpha!=0){
                busy=true;
                fade.active = true;
                fade.nowTime = 0;
                fade.totalTime = time;
                fade.begin = fade.alpha;
                fade.end = 0;
            }
        }else{
            fade.active = false;
            fade.alpha=0;
            fade.end=0;
        }

        setAlpha(fade.alpha);
        return busy;
    }

    /**
     * True during any fade that has not reached 0, including a fade-out still under way.
     */
    boolean isShow(){
        return fade.alpha!=0;
    }

    /**
     * テキストの表示をクリアする
     */
    void clear(){
        message.clearText();
        mesCanvasView.clear();
        nameCanvasView.clear();
        nameView.setVisibility(INVISIBLE);
    }

    /**
     * テキストを表示する
     */
    void setText(List<String> inText,String inScriptName,boolean inAppend,int inWaitId){
        // With inAppend true the last drawn character is kept, so the wait marker stays placed after
        // the existing text.
        message.setText(inText,inScriptName,inAppend);

        if(!inAppend) {
            mesCanvasView.clearLastChr();
            nameCanvasView.clearLastChr();
        }


        // Busy makes the next tick start drawing; waitId is kept for when the body finishes.
        tickStatus=Busy;
        waitId=inWaitId;
    }

    void setTextSize(int size){
        message.setTextSize(size);
    }

    void setRubyTextSize(int size){
        message.setRubySize(size);
    }

    void cr(){
        // A single "[r]" is appended to the current text with no name and no wait, so it breaks
        // the line once; the text already logged stays out of the next backlog entry.
        message.setText("[r]",null,true);
        mesCanvasView.clearLastChr();
        nameCanvasView.clearLastChr();
    }

    void locate(int x,int y){
        message.locate(x,y);
    }

    void locatex(int x){
        message.locatex(x);
    }

    void locatey(int y){
        message.locatey(y);
    }

    /**
     * Hides the marker; a [l] stop resumes drawing, a finished text ends as None, and other states
     * stay as they are.
     */
    void clearWait(){
        waitView.hide();

        if(tickStatus==Wait){
            tickStatus=Busy;
        }else if(tickStatus==WaitAfterFinish){
            tickStatus=None;
        }
    }

    void setVoice(String voiceFilename){
        message.setVoice(voiceFilename);
    }

    /**
     * テキストを描画する
     */
    void tick(int time,int mesSpeed,boolean init){

        //透明度制御
        fadeTick(time);

        // 待機中
        waitView.tick(
                    time,
                (int)mesCanvasView.lastX + mesCanvasView.lastPitch,
                (int)(mesCanvasView.lastY)
        );

        //透明度変化中は処理しない
        if(fade.active && (time!=0 || mesSpeed!=0)){
            // The fade and marker are updated on every call, but text is drawn only after the fade
            // ends; a call with time 0 completes the fade in fadeTick() first, so it goes on to
            // draw. The marker sits just past the last drawn character, at lastX plus lastPitch.
            return;
        }

        // 動作中でなければ何もしない
        if(tickStatus!=Busy){
            return;
        }

        // The name box is shown only when the formatter holds a name; it is redrawn and resized to
        // fit on each tick.
        if(!message.nameItem.items.isEmpty()){
            nameCanvasView.tick(time,mesSpeed,init);

            // 名前表示部調整
            nameView.resize(nameCanvasView);

            // 名前表示部表示
            nameView.setVisibility(VISIBLE);
        }else{
            // 名前表示部非表示
            nameView.setVisibility(INVISIBLE);
        }

        // 本文表示
        tickStatus=mesCanvasView.tick(time,mesSpeed,init);

        // For example, with waitId 2 the finished text waits with marker 2; with waitId -1 it ends
        // as None and no marker appears.
        if(tickStatus==Finish){
            if(waitId>=0){
                tickStatus=WaitAfterFinish;
            }else{
                tickStatus=None;
            }
        }

        // 待機中
        if(tickStatus==Wait || tickStatus==WaitAfterFinish){
            waitView.show(waitId>=0?waitId:0);
        }
    }

    /**
     * Interpolates alpha linearly. For example, with begin 0, end 1 and totalTime 250, a step of
     * 100 gives progress 0.4 and alpha 0.4. Once nowTime reaches 250 or more, alpha snaps to 1 and
     * the fade stops. time 0 jumps straight to the end.
     */
    private void fadeTick(int time){
        if(fade.active){

            if(time==0){
                fade.nowTime=fade.totalTime;
            }else{
                fade.nowTime+=time;
            }

            float progress=(float)fade.nowTime/(float)fade.totalTime;

            if(progress>=1){
                setAlpha(fade.alpha=fade.end);
                fade.active=false;
            }else{
                setAlpha(fade.alpha=fade.begin+((fade.end-fade.begin)*progress));
            }
        }
    }

    JSONObject getSaveData() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("message",message.getSaveData());
        jsonObject.put("waitId",waitId);
        // Records the fade target, not the current alpha, so a window still fading in is saved as
        // visible.
        jsonObject.put("visible",fade.end==1.0f);
        return jsonObject;
    }

    /**
     * A restored waitId of 0 or more makes the script wait for input again. A visible window fades
     * in over 250, and Busy redraws the restored text on the next tick.
     */
    void setSaveData(JSONObject jsonObject) throws JSONException {
        message.setSaveData(jsonObject.getJSONArray("message"));
        waitId=jsonObject.getInt("waitId");
        if(waitId>=0) {
            avg.tScript.mesWait=true;
        }

        if(jsonObject.getBoolean("visible")){
            show(250);
        }

        tickStatus=Busy;
    }

    int getTickStatus(){
        return tickStatus;
    }

    /**
     * If the text has already ended with no wait, the window switches to waiting with its current
     * waitId. Otherwise only the id is stored, to be used when the body finishes.
     */
    void setWait(int waitId){

        if(tickStatus==None){
            tickStatus=WaitAfterFinish;
        }else{
            this.waitId=waitId;
        }
    }

}
