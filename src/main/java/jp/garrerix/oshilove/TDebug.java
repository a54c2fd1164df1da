/*
 * Builds an in-game debug overlay on a host FrameLayout: a main list of twelve actions, sub-lists
 * or grids for viewing and editing flags, a grid of scripts to jump into, and three optional text
 * overlays for status output. An integer mode field drives it all: the click handlers and
 * ListAdapter.getView switch on it, makeMainMenu and makeFlagMenu set it, and back() walks it back
 * toward ModeHidden. The Context passed in is cast to Avg throughout, and every flag read and
 * write goes through its globaldata or localdata objects. show() must run before the script grid
 * or script sub-menu is used, because it builds ScriptMenuID.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

//デバッグメニュー

public class TDebug {

    //メインメニュー
    private static final int MainMenuIDGlobalFlag = 0;
    private static final int MainMenuIDTitleFlag = 1;
    private static final int MainMenuIDAlbumFlag = 2;
    private static final int MainMenuIDMemoryFlag = 3;
    private static final int MainMenuIDSelectFlag = 4;
    private static final int MainMenuIDLocalFlag = 5;
    private static final int MainMenuIDScript = 6;
    private static final int MainMenuIDStatus = 7;
    private static final int MainMenuIDOrder = 8;
    private static final int MainMenuIDDelay = 9;
    private static final int MainMenuIDAlbumAllOn = 10;
    private static final int MainMenuIDEx = 11;

    /**
     * Captions for the main list. makeMainMenu adds them in the same order as the MainMenuID
     * constants above, which is what lets a clicked row index double as a menu ID.
     */
    private static final String DebugMenuCaptionGlobalFlag    = "global flag";
    private static final String DebugMenuCaptionTitleFlag     = "title flag";
    private static final String DebugMenuCaptionAlbumFlag     = "album flag";
    private static final String DebugMenuCaptionMemoryFlag    = "memory flag";
    private static final String DebugMenuCaptionSelectFlag    = "select flag";
    private static final String DebugMenuCaptionLocalFlag     = "local flag";
    private static final String DebugMenuCaptionScript        = "script jump";
    private static final String DebugMenuCaptionStatus        = "status on/off";
    private static final String DebugMenuCaptionOrder         = "order on/off";
    private static final String DebugMenuCaptionDelay         = "delay on/off";
    private static final String DebugMenuCaptionAlbumAllOn    = "album all on";
    private static final String DebugMenuCaptionEx            = "save load on/off";

    //フラグメニューのモード
    private static final int ModeHidden = 0;
    /**
     * ModeMainMenu through ModeScriptMenu mark which list or grid is showing. ModeScriptHidden is
     * set only just before back() after a script jump, so that back() tears the whole menu down
     * instead of returning to the main list.
     */
    private static final int ModeMainMenu = 1;
    private static final int ModeGlobalFlagMenu = 2;
    private static final int ModeTitleFlagMenu = 3;
    private static final int ModeAlbumFlagMenu = 4;
    private static final int ModeMemoryFlagMenu = 5;
    private static final int ModeSelectFlagMenu = 6;
    private static final int ModeLocalFlagMenu = 7;
    private static final int ModeScriptMenu = 8;
    private static final int ModeScriptHidden = 9;

    /**
     * ARGB colors: the overlay background is black with alpha 0xC0 so the game stays faintly
     * visible, and the pressed-row cursor is half-transparent gray.
     */
    private static final int BackgroundColor = 0xC0000000;
    private static final int SelectCursorColor = 0x80808080;

    private static final int FontSize = 24;
    private static final int FlagFontSize = 18;
    /**
     * Column counts for the flag grids and the script grid. ScriptJumpColumn also sets the row
     * width that show() uses when it pads the script list with blank cells.
     */
    private static final int FlagColumn = 2;
    private static final int ScriptJumpColumn = 5;
    private static final int ScriptJumpFontSize = 18;

    private Context context;
    private FrameLayout frameLayout;
    private  LinearLayout layout;
    private ListView listView;
    private ListAdapter listAdapter;

    /**
     * Row of the main list last tapped. showFlagMenuDialog labels its dialog with this row, and
     * its OK handler writes the entered number to this index.
     */
    private int lastPosition;
    /**
     * Cell of the global or local flag grid last tapped. That grid's OK handler reads it later to
     * pick the key.
     */
    private int selectedPosition;

    private TextView textView;
    private TextView textView2;
    private TextView textView3;

    /**
     * Current menu state, one of the Mode constants; it starts at ModeHidden.
     */
    private int mode;
    /**
     * Script names in grid order, rebuilt by each show() with empty strings as spacer cells
     * between name groups.
     */
    private String[] ScriptMenuID;

    //キーボード入力用
    private long intFlagMenu;
    /**
     * intFlagMenu above is a long so that ClickListener can see a value past the int range and
     * clamp it before the dialog casts it to int. stringFlagMenu is the label text shown above
     * that number.
     */
    private String stringFlagMenu;
    private TextView tvFlagMenu;
    /**
     * Flag keys sorted by makeFlagMenu, so list rows, grid cells and getFlagName all index the
     * same order. back() sets both to null when leaving a sub-menu.
     */
    private String[] globalKeys;
    private String[] localKeys;

    private String buildDate;
    /**
     * True when the canvas is wider than 16:9. The text overlays then use right-aligned layout
     * params instead of filling the frame.
     */
    private boolean w16over;

    /**
     * Supplies the script jump grid from ScriptMenuID, one TextView per name, reusing a recycled
     * view when the grid passes one in.
     */
    private class GridAdapter extends BaseAdapter{
        private Context context;
        GridAdapter(Context context) {
            this.context= context;
        }
        @Override
        public int getCount() {
            return ScriptMenuID.length;
        }

        @Override
        public Object getItem(int position) {
            return ScriptMenuID[position];

        }

        @Override
        public boolean isEnabled(int position){
            // Empty spacer entries report as disabled, so the grid treats them as not clickable
            // and only real script names open the line-number dialog.
            if(ScriptMenuID[position].equals("")){
                return false;
            }else{
                return true;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(this.context);
                tv.setTextSize(ScriptJumpFontSize);
            } else {
                tv = (TextView) convertView;
            }
            String name = ScriptMenuID[position];
            tv.setText(name);
            return tv;
        }
    }

    private GridAdapter gridAdapter;
    private GridView gridView;

    /**
     * Shows each global flag as key:value in the two-column grid. The value is read fresh from
     * globaldata whenever a cell is drawn, so notifyDataSetChanged picks up edits.
     */
    private class GridAdapterGlobalFlag extends BaseAdapter{
        private Context context;
        GridAdapterGlobalFlag(Context context) {
            this.context= context;
        }
        @Override
        public int getCount() {
            return globalKeys.length;
        }

        @Override
        public Object getItem(int position) {
            // Keys come from globalKeys, so this adapter relies on makeFlagMenu having filled and
            // sorted that array first.
            return String.format(Locale.JAPANESE,"%s:%s",globalKeys[position],((Avg)context).globaldata.flags.getGlobalFlag(globalKeys[position]));

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(this.context);
                tv.setTextSize(FlagFontSize);
            } else {
                tv = (TextView) convertView;
            }
            tv.setText((String) getItem(position));
            return tv;
        }
    }

    private GridAdapterGlobalFlag gridAdapterGlobalFlag;
    private GridView gridViewGlobalFlag;

    //ローカルフラグ
    private class GridAdapterLocalFlag extends BaseAdapter{
        private Context context;
        GridAdapterLocalFlag(Context context) {
            this.context= context;
        }
        @Override
        public int getCount() {
            return localKeys.length;
        }

        @Override
        public Object getItem(int position) {
            // Same key:value form as the global grid, with keys from localKeys and values from
            // localdata.
            return String.format(Locale.JAPANESE,"%s:%s",localKeys[position],((Avg)context).localdata.flags.getLocalFlag(localKeys[position]));

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(this.context);
                tv.setTextSize(FlagFontSize);
            } else {
                tv = (TextView) convertView;
            }
            tv.setText((String) getItem(position));
            return tv;
        }
    }

    //local
    private GridAdapterLocalFlag gridAdapterLocalFlag;
    private GridView gridViewLocalFlag;

    //コンストラクタ
    TDebug(Context context, FrameLayout frameLayout){
        // Builds the full-screen translucent list once; show() is what attaches it to the frame,
        // and the menu starts hidden.
        this.context = context;
        this.frameLayout = frameLayout;
        layout = new LinearLayout(this.context);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(BackgroundColor);

        //選択色
        StateListDrawable Selected_Pressed = new StateListDrawable();
        // Only the pressed state gets a drawable, so the selector shows the gray cursor while a
        // row is being touched and nothing otherwise.
        GradientDrawable Holo_Blue = new GradientDrawable();
        Holo_Blue.setShape(GradientDrawable.RECTANGLE);
        Holo_Blue.setColor(SelectCursorColor);
        Selected_Pressed.addState(new int[]{android.R.attr.state_pressed}, Holo_Blue);

        //リストアダプタ初期化
        listAdapter = new ListAdapter(context);

        //リスト作成
        listView = new ListView(context);
        listView.setAdapter(this.listAdapter);
        this.listAdapter.notifyDataSetChanged();

        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        // A transparent cache color hint keeps the list from painting an opaque background while
        // scrolling over the translucent layout.
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(Selected_Pressed);

        listView.setMinimumHeight(48);

        layout.addView(listView);

        //モード
        mode = ModeHidden;

        //16:9より横長の場合は処理をかえる
        Avg avg = (Avg)context;
        // Width divided by one ninth of the height gives the width in 16:9 units. For 2400x1080
        // that is 2400/120 = 20 > 16, so w16over is set, while 1920x1080 gives exactly 16 and it
        // stays false.
        if(avg.tCanvasDelta.getWidth() / (avg.tCanvasDelta.getHeight() / 9f) > 16f){
            w16over = true;
        }
        // If the save/load extension was left on in tDebugConfig, its button is shown again as
        // soon as the debug menu is created.
        if(avg.tDebugConfig.saveload2){
            showEx();
        }

    }

    //表示
    public void show(){

        // Does nothing unless the menu is hidden, so repeated calls do not add the layout twice or
        // rebuild the script list mid-use.
        if(mode == ModeHidden) {
            //メインメニュー作成
            makeMainMenu();

            //追加
            frameLayout.addView(layout);
            //スクリプトリスト用意

            List<String> list = new ArrayList<String>();
            // Script names are grouped by their first two characters, and a name of two characters
            // or fewer is its own group key. Grouping follows the order getScriptList returns, so
            // a prefix that reappears after another one starts a new group.
            String currentBandName = "";
            String bandName;
            for(String scriptName: ((Avg)context).tStorageBeta.getScriptList()){
                if(scriptName.length()>2) {
                    bandName = scriptName.substring(0, 2);
                }else{
                    bandName = scriptName;
                }

                // On each new group the list is padded to finish the current grid row and then add
                // one fully blank row. With 7 names so far, 7 % 5 = 2, so 10 - 2 = 8 blanks are
                // added, giving 15. With 0 or 10 names the remainder is 0, restGrid stays 5, and 5
                // blanks make one empty row, so a non-empty first name starts after a blank row.
                if(!currentBandName.equals(bandName)){
                    //バンド名が異なったら区切る
                    int restGrid = ScriptJumpColumn;
                    if((list.size() % ScriptJumpColumn) != 0) {
                        restGrid = list.size() % ScriptJumpColumn;
                    }


                    for(int i = 0; i< 10-restGrid;i++){
                        list.add("");
                    }

                    currentBandName = bandName;

                }

                list.add(scriptName);

            }

            // The grid adapter, makeFlagMenu and getFlagName all index this array, so it is
            // rebuilt on each show() to reflect the current script list.
            ScriptMenuID = new String[list.size()];
            for(int i = 0; i < ScriptMenuID.length; i++){
                ScriptMenuID[i] = list.get(i);
            }

            listAdapter.notifyDataSetChanged();

        }
    }

    //戻る
    public void back(){
        // Steps one level out according to mode. From any sub-menu, all three grids are removed
        // whichever was open, and the main list is rebuilt. From ModeScriptHidden, set after a
        // script jump, the grid, the layout and the title menu are removed and the menu ends
        // hidden.
        switch(mode) {
            case ModeHidden:
                break;
            case ModeMainMenu:
                // Leaving the main menu detaches the overlay and hides the navigation bar again,
                // undoing the showNavigationBar call in makeMainMenu.
                frameLayout.removeView(layout);
                mode = ModeHidden;
                ((Avg)this.context).hideNavigationBar();
                break;
            case ModeGlobalFlagMenu:
            case ModeTitleFlagMenu:
            case ModeAlbumFlagMenu:
            case ModeMemoryFlagMenu:
            case ModeSelectFlagMenu:
            case ModeScriptMenu:
            case ModeLocalFlagMenu:
                hideScriptJump();
                hideGlobalFlag();
                hideLocalFlag();
                listView.setVisibility(View.VISIBLE);
                makeMainMenu();
                // Keys are dropped so the next visit to a flag sub-menu reads a fresh, re-sorted
                // key set.
                globalKeys = null;
                localKeys = null;
                break;
            case ModeScriptHidden:
                hideScriptJump();
                listView.setVisibility(View.VISIBLE);

                frameLayout.removeView(layout);
                //タイトルメニューを非表示
                ((Avg)this.context).ttitlemenu.hide();
                mode = ModeHidden;
                ((Avg)this.context).hideNavigationBar();
                break;
        }

    }

    /**
     * Adds the status overlay once; a second call while it exists does nothing. In wide layouts
     * the view is as wide as the canvas minus the screen's left offset and is pinned right;
     * otherwise it fills the frame. Its text sits at the bottom.
     */
    public void showTextView(){

        if(textView == null){
            textView = new TextView(context);
            if(w16over) {
                textView.setLayoutParams(new FrameLayout.LayoutParams(((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left, AbsListView.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            } else {
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            textView.setGravity(Gravity.BOTTOM);
            textView.setShadowLayer(1,2,2,0xFF202020);

            frameLayout.addView(textView);

        }

    }

    /**
     * Order overlay: like showTextView, but top-aligned, smaller and in translucent gray.
     */
    public void showTextView2(){

        if(textView2 == null){
            textView2 = new TextView(context);
            if(w16over) {
                textView2.setLayoutParams(new FrameLayout.LayoutParams(((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left, AbsListView.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            }else{
                textView2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            textView2.setGravity(Gravity.TOP);
            textView2.setShadowLayer(1,2,2,0x80202020);
            textView2.setTextColor(0x80C0C0C0);
            textView2.setTextSize(16);
            frameLayout.addView(textView2);

        }
    }

    /**
     * Delay overlay: bottom-aligned like the status view, but smaller and in a lighter, more
     * opaque color than the order overlay.
     */
    public void showTextView3(){

        if(textView3 == null){
            textView3 = new TextView(context);
            if(w16over) {
                textView3.setLayoutParams(new FrameLayout.LayoutParams(((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left, AbsListView.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            }else{
                textView3.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            textView3.setGravity(Gravity.BOTTOM);
            textView3.setShadowLayer(1,2,2,0xC0202020);
            textView3.setTextColor(0xC0E0E0E0);
            textView3.setTextSize(16);
            frameLayout.addView(textView3);

        }
    }

    /**
     * Removing a view also nulls its field. That null is how the main-menu toggles and
     * statusRender tell whether an overlay is on.
     */
    private void hideTextView(){
        if(textView != null){
            frameLayout.removeView(textView);
            textView = null;
        }
    }

    private void hideTextView2(){
        if(textView2 != null){
            frameLayout.removeView(textView2);
            textView2 = null;
        }
    }
    private void hideTextView3(){
        if(textView3 != null){
            frameLayout.removeView(textView3);
            textView3 = null;
        }
    }

    //リストアイテムの選択
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
            // The row is saved before dispatch so showFlagMenuDialog and its OK handler know which
            // flag was picked.
            lastPosition = position;
            switch(mode) {
                case ModeHidden:
                    break;
                case ModeMainMenu:
                    // In the main menu the row index is compared with the MainMenuID constants,
                    // which match the order of makeMainMenu. Global, local and script items hide
                    // the list and show a grid in its place, while title, album, memory and select
                    // reuse the list itself.
                    switch(position){
                        case MainMenuIDGlobalFlag:
                            makeFlagMenu(ModeGlobalFlagMenu);
                            listView.setVisibility(View.INVISIBLE);
                            showGlobalFlag();
                            break;
                        case MainMenuIDTitleFlag:
                            makeFlagMenu(ModeTitleFlagMenu);
                            break;
                        case MainMenuIDAlbumFlag:
                            makeFlagMenu(ModeAlbumFlagMenu);
                            break;
                        case MainMenuIDMemoryFlag:
                            makeFlagMenu(ModeMemoryFlagMenu);
                            break;
                        case MainMenuIDSelectFlag:
                            makeFlagMenu(ModeSelectFlagMenu);
                            break;
                        case MainMenuIDLocalFlag:
                            makeFlagMenu(ModeLocalFlagMenu);
                            listView.setVisibility(View.INVISIBLE);
                            showLocalFlag();
                            break;
                        case MainMenuIDScript:
                            makeFlagMenu(ModeScriptMenu);
                            listView.setVisibility(View.INVISIBLE);
                            showScriptJump();

                            break;
                        // The status, order and delay items each toggle their overlay, with a null
                        // field meaning the overlay is off.
                        case MainMenuIDStatus:

                            //status表示

                            if(textView == null) {
                                showTextView();
                            }else{
                                hideTextView();
                            }

                            break;
                        case MainMenuIDOrder:
                            if(textView2 == null) {
                                showTextView2();
                            }else{
                                hideTextView2();
                            }
                            break;
                        case MainMenuIDDelay:
                            if(textView3 == null) {
                                showTextView3();
                            }else{
                                hideTextView3();
                            }
                            break;
                        case MainMenuIDAlbumAllOn:
                            // Album flags are numbered consecutively across all titles, so this
                            // walks every file of every title and sets the running index. Titles
                            // with 3 and 2 files set flags 0 through 4.
                            int titleCount = ((Avg)context).albumdata.getAlbumItemCount();
                            int albumIndex = 0;
                            for(int t = 0;t< titleCount ;t++){
                                int itemCount = ((Avg)context).albumdata.getAlbumFileCount(t);
                                for(int m = 0;m<itemCount;m++){
                                    ((Avg)context).globaldata.flags.setAlbumFlag(albumIndex , true);
                                    albumIndex++;
                                }
                            }
                            break;
                        case MainMenuIDEx:
                            // The stored saveload2 setting decides which way the toggle goes, so
                            // it stays in step with the state restored in the constructor.
                            if(!((Avg)context).tDebugConfig.saveload2){
                                showEx();
                            }else{
                                hideEx();
                            }
                            break;
                    }
                    break;
                // Global, select and local rows open the numeric keypad dialog. Title, album and
                // memory rows are booleans that flip on a tap, after which the list redraws to
                // show the new value.
                case ModeGlobalFlagMenu:
                    showFlagMenuDialog();
                    break;
                case ModeTitleFlagMenu:
                    ((Avg)context).globaldata.flags.setTitleMenuFlag(position, !((Avg)context).globaldata.flags.getTitleMenuFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;
                case ModeAlbumFlagMenu:
                    ((Avg)context).globaldata.flags.setAlbumFlag(position, !((Avg)context).globaldata.flags.getAlbumFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;
                case ModeMemoryFlagMenu:
                    ((Avg)context).globaldata.flags.setMemoryFlag(position, !((Avg)context).globaldata.flags.getMemoryFlag(position));
                    listAdapter.notifyDataSetChanged();
                    break;
                case ModeSelectFlagMenu:

                    showFlagMenuDialog();
                    break;
                case ModeLocalFlagMenu:

                    showFlagMenuDialog();
                    break;
                // Script rows in the list are not acted on here; script jumps go through the
                // script grid's own click listener.
                case ModeScriptMenu:

                        break;

            }
        }
    };

    //リストアイテムの選択（長押し）
    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long arg3) {

            // Returning true consumes long presses, so they do nothing and do not also fire a
            // normal click.
            return true;
        }
    };

    //メインメニュー作成
    private void makeMainMenu(){
        //リスト表示
        listAdapter.clearItem();

        // Order matters: each row's index must equal its MainMenuID constant for onItemClick to
        // dispatch correctly.
        listAdapter.addItem(DebugMenuCaptionGlobalFlag);
        listAdapter.addItem(DebugMenuCaptionTitleFlag);
        listAdapter.addItem(DebugMenuCaptionAlbumFlag);
        listAdapter.addItem(DebugMenuCaptionMemoryFlag);
        listAdapter.addItem(DebugMenuCaptionSelectFlag);
        listAdapter.addItem(DebugMenuCaptionLocalFlag);
        listAdapter.addItem(DebugMenuCaptionScript);
        listAdapter.addItem(DebugMenuCaptionStatus);
        listAdapter.addItem(DebugMenuCaptionOrder);
        listAdapter.addItem(DebugMenuCaptionDelay);
        listAdapter.addItem(DebugMenuCaptionAlbumAllOn);
        listAdapter.addItem(DebugMenuCaptionEx);

        listAdapter.notifyDataSetChanged();

        // Setting the mode here is also how back() turns any sub-menu back into the main menu.
        mode = ModeMainMenu;

        ((Avg)this.context).showNavigationBar();
    }
    //アダプタ
    private class ListAdapter extends BaseAdapter {
        /**
         * Backs the shared list. In the main menu each Status holds a caption. In sub-menus the
         * items are null placeholders whose only role is the row count, and getFlagName builds the
         * text.
         */
        private Context context;
        private List<Status> list;
        public ListAdapter(Context c) {
            context = c;
            list = new ArrayList<Status>();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position){
            return true;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            View v = cv;
            ViewHolder holder;
            Status status = (Status) getItem(position);
            // A new row is a centered TextView inside a LinearLayout. The holder is kept as the
            // view's tag, so a recycled row reuses its TextView without searching the hierarchy.
            if (v == null ) {
                holder = new ViewHolder();
                holder.tvCaption = new TextView(this.context);
                holder.tvCaption.setPadding(0,4,0,4);
                holder.tvCaption.setTextSize(FontSize);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout llv = new LinearLayout(context);
                llv.setGravity(Gravity.CENTER_HORIZONTAL);
                llv.addView(holder.tvCaption);
                v = llv;
                v.setTag(holder);
            }else{
                holder = (ViewHolder)v.getTag();
            }
            // The same row view shows either the stored caption or the flag text, chosen by the
            // mode at draw time.
            switch(mode){
                case ModeMainMenu:
                    holder.tvCaption.setText(status.getCaption());
                    break;
                case ModeGlobalFlagMenu:
                case ModeTitleFlagMenu:
                case ModeAlbumFlagMenu:
                case ModeMemoryFlagMenu:
                case ModeSelectFlagMenu:
                case ModeScriptMenu:
                case ModeLocalFlagMenu:
                    holder.tvCaption.setText(getFlagName(position));
            }

            return v;
        }

        public void addItem(String caption) {
            list.add(new Status(caption));
        }

        public void clearItem() {
            list.clear();
        }

    }

    //リストのアイテムを操作するViewHolder
    private class ViewHolder {
        TextView tvCaption;
    }

    //リストのアイテム
    private class Status {
        private String caption;
        public Status(String c) {
            caption = c;
        }
        public String getCaption() {
            return caption;
        }
    }

    //サブメニュー作成
    private void makeFlagMenu(int menuID){

        // Switches the shared list to a sub-menu by filling it with one null row per entry. The
        // counts come from the sorted key arrays, the settings sizes, the title menu buffer count,
        // or ScriptMenuID, which show() must have built first.
        listAdapter.clearItem();

        switch(menuID){
            case ModeGlobalFlagMenu:
                globalKeys = ((Avg)context).globaldata.flags.getGlobalKeys();
                // Sorting here fixes the order that getFlagName, the grid adapter and both OK
                // handlers index into.
                Arrays.sort(globalKeys);
                for(int i = 0; i < globalKeys.length;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeTitleFlagMenu:
                // The title menu exposes a fixed count of MenuBufferCount (19) flags.
                for(int i = 0; i < TTitleMenu.MenuBufferCount ;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeAlbumFlagMenu:
                for(int i = 0; i < ((Avg)context).settings.albumFlagSize ;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeMemoryFlagMenu:
                for(int i = 0; i < ((Avg)context).settings.memoryFlagSize ;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeSelectFlagMenu:
                for(int i = 0; i < ((Avg)context).settings.selectFlagSize ;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeLocalFlagMenu:
                localKeys = ((Avg)context).localdata.flags.getLocalKeys();
                Arrays.sort(localKeys);
                for(int i = 0; i < localKeys.length;i++){
                    listAdapter.addItem(null);
                }
                break;
            case ModeScriptMenu:
                for(int i = 0; i < ScriptMenuID.length ;i++){
                    listAdapter.addItem(null);
                }
                break;
        }

        listAdapter.notifyDataSetChanged();
        // The Mode constants double as sub-menu IDs, so the requested ID becomes the mode
        // directly.
        mode = menuID;
    }

    //リストのフラグの内容表示
    private String getFlagName(int position){
        // Builds one row of text for the current sub-menu. Booleans are left-justified in five
        // characters, so album row 5 reads "CG005 true " and memory row 3 reads "Memory03 false".
        // Select flags print as integers, and global and local rows show the key and then its
        // value. Modes without a case return null.
        switch(mode){
            case ModeGlobalFlagMenu:
                return String.format(Locale.JAPANESE,"%s %s",globalKeys[position],((Avg)context).globaldata.flags.getGlobalFlag(globalKeys[position]));

            case ModeTitleFlagMenu:
                // The title name is right-aligned in ten characters and followed by its two-digit
                // index, for example t03.
                return String.format(Locale.JAPANESE,"%10s(t%02d) %-5s",((Avg)context).ttitlemenu.getFlagName(position),position,((Avg)context).globaldata.flags.getTitleMenuFlag(position));

            case ModeAlbumFlagMenu:
                return String.format(Locale.JAPANESE,"CG%03d %-5s",position,((Avg)context).globaldata.flags.getAlbumFlag(position));

            case ModeMemoryFlagMenu:
                return String.format(Locale.JAPANESE,"Memory%02d %-5s",position,((Avg)context).globaldata.flags.getMemoryFlag(position));

            case ModeSelectFlagMenu:
                return String.format(Locale.JAPANESE,"Select%02d %d",position,((Avg)context).globaldata.flags.getSelectFlag(position));

            case ModeScriptMenu:
                return ScriptMenuID[position];

            case ModeLocalFlagMenu:
                return String.format(Locale.JAPANESE,"%s %s",localKeys[position],((Avg)context).localdata.flags.getLocalFlag(localKeys[position]));
            default:
        }
        return null;
    }

    //選択時の処理のOnClickListener用クラス
    class ClickListener implements View.OnClickListener {

        //タグ 0～9:数字, 10:符号反転, 11:クリア
        @Override
        public void onClick(View v) {
            // Tags arrive as Integer objects and are turned back into ints through their string
            // form. Digits are appended away from zero: 12 then 3 gives 123, and -12 then 3 gives
            // -123. Results beyond the int range are clamped, which the long type makes possible
            // to detect.
            int id = Integer.parseInt(v.getTag() + "");
            if(id<=9) {
                if (intFlagMenu>=0) {
                    intFlagMenu = intFlagMenu * 10 + id;
                    if(intFlagMenu > Integer.MAX_VALUE){
                        intFlagMenu = Integer.MAX_VALUE;
                    }
                }
                else {
                    intFlagMenu = intFlagMenu * 10 - id;
                    if(intFlagMenu < Integer.MIN_VALUE){
                        intFlagMenu = Integer.MIN_VALUE;
                    }
                }
            }
            else if(id == 10){
                // Negation flips the sign, but zero stays zero, so a negative value needs its
                // digits typed before the minus key is pressed. Negating -2147483648 gives
                // 2147483648, which is clamped back to the int maximum.
                intFlagMenu *= -1;
                if(intFlagMenu > Integer.MAX_VALUE){
                    intFlagMenu = Integer.MAX_VALUE;
                }
            }
            else if(id == 11){
                intFlagMenu = 0;
            }
            tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        }
    }

    //ダイアログの表示
    private void showFlagMenuDialog(){


        // Builds a keypad dialog with three rows: the label and current value with the minus and
        // clear keys on top, then digits 0 to 4, then 5 to 9. Each opening resets the value to 0
        // rather than loading the flag's current value.
        LinearLayout upllv = new LinearLayout(context); // ボタンを配置
        LinearLayout downllv = new LinearLayout(context);
        LinearLayout downrllv = new LinearLayout(context);
        upllv.setOrientation(LinearLayout.HORIZONTAL);
        downllv.setOrientation(LinearLayout.HORIZONTAL);
        downrllv.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout llv = new LinearLayout(context);
        llv.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llv3 = new LinearLayout(context);
        llv3.setOrientation(LinearLayout.HORIZONTAL);
        llv3.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams llv3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llv3Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        llv3.setLayoutParams(llv3Params);

        tvFlagMenu = new TextView(context);
        // The label is the text the tapped row shows, taken from lastPosition, so it includes the
        // flag's value at the moment the dialog opened.
        stringFlagMenu = getFlagName(lastPosition) + "\n\n";
        intFlagMenu = 0;
        tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        tvFlagMenu.setPadding(8,4,0,4);

        ClickListener onClick = new ClickListener();//クリック処理

        // Each button's tag is its ClickListener code: 0 to 9 for digits, 10 for sign change, 11
        // for clear.
        Button btn0 = new Button(context); // ボタン作成、登録
        btn0.setText(" ０ ");
        btn0.setTag(0);
        btn0.setOnClickListener(onClick);//クリック処理を登録

        Button btn1 = new Button(context); // ボタン作成、登録
        btn1.setText(" １ ");
        btn1.setTag(1);
        btn1.setOnClickListener(onClick);//クリック処理を登録

        Button btn2 = new Button(context); // ボタン作成、登録
        btn2.setText(" ２ ");
        btn2.setTag(2);
        btn2.setOnClickListener(onClick);//クリック処理を登録

        Button btn3 = new Button(context); // ボタン作成、登録
        btn3.setText(" ３ ");
        btn3.setTag(3);
        btn3.setOnClickListener(onClick);//クリック処理を登録

        Button btn4 = new Button(context); // ボタン作成、登録
        btn4.setText(" ４ ");
        btn4.setTag(4);
        btn4.setOnClickListener(onClick);//クリック処理を登録

        Button btn5 = new Button(context); // ボタン作成、登録
        btn5.setText(" ５ ");
        btn5.setTag(5);
        btn5.setOnClickListener(onClick);//クリック処理を登録

        Button btn6 = new Button(context); // ボタン作成、登録
        btn6.setText(" ６ ");
        btn6.setTag(6);
        btn6.setOnClickListener(onClick);//クリック処理を登録

        Button btn7 = new Button(context); // ボタン作成、登録
        btn7.setText(" ７ ");
        btn7.setTag(7);
        btn7.setOnClickListener(onClick);//クリック処理を登録

        Button btn8 = new Button(context); // ボタン作成、登録
        btn8.setText(" ８ ");
        btn8.setTag(8);
        btn8.setOnClickListener(onClick);//クリック処理を登録

        Button btn9 = new Button(context); // ボタン作成、登録
        btn9.setText(" ９ ");
        btn9.setTag(9);
        btn9.setOnClickListener(onClick);//クリック処理を登録

        Button btnMinus = new Button(context); // ボタン作成、登録
        btnMinus.setText(" \uff0d ");
        btnMinus.setTag(10);
        btnMinus.setOnClickListener(onClick);//クリック処理を登録

        Button btnClear = new Button(context); // ボタン作成、登録
        btnClear.setText(" Ｃ ");
        btnClear.setTag(11);
        btnClear.setOnClickListener(onClick);//クリック処理を登録

        llv3.addView(btnMinus);
        llv3.addView(btnClear);
        upllv.addView(tvFlagMenu);
        upllv.addView(llv3);

        downllv.addView(btn0);
        downllv.addView(btn1);
        downllv.addView(btn2);
        downllv.addView(btn3);
        downllv.addView(btn4);
        downrllv.addView(btn5);
        downrllv.addView(btn6);
        downrllv.addView(btn7);
        downrllv.addView(btn8);
        downrllv.addView(btn9);




        llv.addView(upllv);
        llv.addView(downllv);
        llv.addView(downrllv);

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        b.setView(llv);
        b.setPositiveButton("決定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The typed value is cast to int and written by row index to the store that
                // matches the current mode, and the list then redraws from the new values.
                if(ModeGlobalFlagMenu == mode){
                    ((Avg)context).globaldata.flags.setGlobalFlag(lastPosition,(int)intFlagMenu);
                }else if(ModeSelectFlagMenu == mode){
                    ((Avg)context).globaldata.flags.setSelectFlag(lastPosition,(int)intFlagMenu);
                }else if(ModeLocalFlagMenu == mode){
                    ((Avg)context).localdata.flags.setLocalFlag(lastPosition,(int)intFlagMenu);
                }

                listAdapter.notifyDataSetChanged();
            }
        });
        // Cancel and dismissal both leave the flags untouched.
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog){

            }
        });
        b.setCancelable(true);

        b.create().show();

    }

    /**
     * Copies debug text into whichever overlays exist and skips the null ones, so callers need not
     * check which overlays are on. The status line is a newline, the current script name, the
     * counter over the source size (a counter of 12 in a 340-line source shows 12/340), then the
     * label and free debug text.
     */
    void statusRender(){
        if(textView != null){
            String str = "\n" +
                    ((Avg)context).localdata.script.getStatus().getName() + ": " +
                    ((Avg)context).tScript.getScriptCounter() + "/" + ((Avg)context).tScript.getScriptSourceSize() +
                    debugScriptLabel + debugString;

            textView.setText(str);
        }
        if(textView2 != null){
            textView2.setText(debugStatusText);
        }
        if(textView3 != null){
            textView3.setText(debugDelayText);
        }
    }

    /**
     * Package-visible text that statusRender copies into the overlays; each starts empty.
     */
    String debugString = "";
    String debugStatusText = "";
    String debugDelayText = "";
    String debugScriptLabel = "";
    /**
     * Places the script grid over the game surface in five columns, sized to surfaceWidth by
     * surfaceHeight and offset by the screen's left and top margins.
     */
    private void showScriptJump(){
        // GridViewの設定

        gridAdapter = new GridAdapter(context);
        gridView = new GridView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
        layoutParams.leftMargin = ((Avg)context).tScreenStatus.left;
        layoutParams.topMargin = ((Avg)context).tScreenStatus.top;
        gridView.setLayoutParams(layoutParams);
        gridView.setNumColumns(ScriptJumpColumn);
        gridView.setVerticalSpacing(10);
        gridView.setCacheColorHint(0x00000000);
        gridView.setAdapter(gridAdapter);
        frameLayout.addView(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a script asks for a line number. The field starts at 1 with its text
                // selected, so typing replaces it.
                final EditText editView = new EditText(context);
                editView.setText("1");
                editView.selectAll();

                final String name = ScriptMenuID[i];
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("行番号")
                        .setView(editView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Line numbers are entered 1-based and stored 0-based; "1" gives 0
                                // and anything below 1, or input that is not an integer, gives 0.
                                int lineNumber;
                                try {
                                    lineNumber = Integer.parseInt(editView.getText().toString()) - 1;
                                } catch (NumberFormatException e) {
                                    lineNumber = 0;
                                }
                                if(lineNumber < 0){
                                    lineNumber = 0;
                                }
                                ((Avg)context).cleanScript();
                                ((Avg)context).tMessageGamma.initialize();
                                ((Avg)context).tScript.nextScript(name, lineNumber);

                                ((Avg)context).tCanvasDelta.setWipe("fade",1000);

                                // By this point the running script and messages have been cleared,
                                // and the chosen script has been started at the requested line
                                // with a fade wipe. The frame pushed next records it on the local
                                // script stack before the phase moves to script start.
                                ScriptStatus scriptStatus = new ScriptStatus();
                                // The pushed frame names the chosen script with counter 1.
                                scriptStatus.name = name;
                                scriptStatus.counter = 1;

                                ((Avg)context).localdata.script.pushStack(scriptStatus);
                                ((Avg)context).setPhase(TStatus.PScriptStart);
                                // Switching to ModeScriptHidden before back() makes it remove the
                                // grid, the whole overlay and the title menu, leaving the debug
                                // menu hidden so the game resumes in the jumped-to script.
                                mode = ModeScriptHidden;
                                back();

                            }
                        })
                        .show();

            }
        });

    }

    /**
     * Removes the script grid and drops its references. back() calls this on every exit from a
     * sub-menu, whichever grid was open.
     */
    private void hideScriptJump(){
        frameLayout.removeView(gridView);
        gridView = null;
        gridAdapter = null;
    }

    /**
     * Shows global flags as a two-column grid centered in the frame at surface size. Tapping a
     * cell opens a text dialog prefilled with the flag's value, and OK stores the typed text under
     * that key and redraws the grid.
     */
    private void showGlobalFlag(){
        // GridViewの設定

        gridAdapterGlobalFlag = new GridAdapterGlobalFlag(context);
        gridViewGlobalFlag = new GridView(context);
        gridViewGlobalFlag.setLayoutParams(new FrameLayout.LayoutParams(((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight, Gravity.CENTER));
        gridViewGlobalFlag.setNumColumns(FlagColumn);
        gridViewGlobalFlag.setVerticalSpacing(10);
        gridViewGlobalFlag.setCacheColorHint(0x00000000);
        gridViewGlobalFlag.setAdapter(gridAdapterGlobalFlag);
        frameLayout.addView(gridViewGlobalFlag);
        gridViewGlobalFlag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped index is kept in a field because the OK handler runs later and needs
                // it to find the key.
                selectedPosition = i;
                final EditText editView = new EditText(context);
                editView.setText(((Avg)context).globaldata.flags.getGlobalFlag(globalKeys[i]));
                editView.selectAll();

                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(globalKeys[i])
                        .setView(editView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((Avg)context).globaldata.flags.setGlobalFlag(globalKeys[selectedPosition],editView.getText().toString());
                                gridAdapterGlobalFlag.notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        })
                        .show();

            }
        });

    }

    /**
     * Detaches the global flag grid from the frame; back() calls this together with the other two
     * hide methods.
     */
    private void hideGlobalFlag(){
        frameLayout.removeView(gridViewGlobalFlag);
        gridViewGlobalFlag = null;
        gridAdapter = null;
    }

    /**
     * Local-flag counterpart of showGlobalFlag, with keys from localKeys and values read and
     * written through localdata.
     */
    private void showLocalFlag(){
        // GridViewの設定

        gridAdapterLocalFlag = new GridAdapterLocalFlag(context);
        gridViewLocalFlag = new GridView(context);
        gridViewLocalFlag.setLayoutParams(new FrameLayout.LayoutParams(((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight, Gravity.CENTER));
        gridViewLocalFlag.setNumColumns(FlagColumn);
        gridViewLocalFlag.setVerticalSpacing(10);
        gridViewLocalFlag.setCacheColorHint(0x00000000);
        gridViewLocalFlag.setAdapter(gridAdapterLocalFlag);
        frameLayout.addView(gridViewLocalFlag);
        gridViewLocalFlag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedPosition = i;
                final EditText editView = new EditText(context);
                editView.setText(((Avg)context).localdata.flags.getLocalFlag(localKeys[i]));
                editView.selectAll();

                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(localKeys[i])
                        .setView(editView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((Avg)context).localdata.flags.setLocalFlag(localKeys[selectedPosition],editView.getText().toString());
                                gridAdapterLocalFlag.notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        })
                        .show();

            }
        });

    }

    /**
     * Detaches the local flag grid from the frame; back() calls this on every exit from a
     * sub-menu.
     */
    private void hideLocalFlag(){
        frameLayout.removeView(gridViewLocalFlag);
        gridViewLocalFlag = null;
        gridAdapter = null;
    }

    /**
     * True whenever any menu level is open, including the flag and script sub-menus.
     */
    public boolean getVisibility(){
        if(mode == ModeHidden){
            return false;
        }else{
            return true;
        }
    }

    //セーブ・ロード拡張ボタンの表示切替
    private void showEx(){
        ((Avg)context).tSaveLoadEx.showButton();
        ((Avg)context).tDebugConfig.saveload2 = true;
    }

    /**
     * showEx and hideEx change the button and the stored saveload2 setting together, so the
     * constructor and the main-menu toggle see the button's real state.
     */
    void hideEx(){
        ((Avg)context).tSaveLoadEx.hideButton();
        ((Avg)context).tDebugConfig.saveload2 = false;
    }
}
