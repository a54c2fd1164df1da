/*
 * Builds and runs an in-game purchase menu. It draws a centred, bordered panel with a header bar,
 * a close button and a scrolling list of items, and places it on top of the screen layout. Control
 * is a phase machine advanced by tick(): show() asks the billing base to create, then later ticks
 * build the view, request product details, wait for them and fill the list. After that the menu
 * idles until a purchase, cancel or close moves it on. The callbacks update(), cancelled(),
 * error() and normal() change the shared phase. In single-item mode the outcome goes to the
 * caller's local flag, and on finish a global flag records whether content changed.
 */
package jp.garrerix.oshilove;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * One instance lasts from show() until tick() reaches PhaseFinish, where it clears
 * avg.tBillingList. getVisible() reports whether the list view currently exists.
 */
public class TBillingList {
    private static final int DialogPurchase = 0;
    private static final int DialogPurchaseOK = 1;
    private static final int DialogPurchaseNG = 2;
    private static final int DialogError = 3;
    private static final int DialogErrorHide = 4;
    private static final String FileIcon = "billing_icon_";
    private static final int FontSizeButton = 17;
    private static final int FontSizeTitle = 20;
    private static final int FontSizePrice = 18;
    private static final int FontSizeDescription = 18;
    private static final int BackgroundColor = 0xcc514f4f;
    /**
     * Result codes are written to the local flag named by flag only when itemId is non-null.
     * ResultOk is written after a purchase update, ResultClose on close, back or an early cancel,
     * and ResultError on a failed detail fetch or a purchase error.
     */
    private static final String ResultOk = "0";
    private static final String ResultClose = "1";
    private static final String ResultError = "2";
    /**
     * Design-space size. makeView scales every design pixel by the one factor that fits this area
     * inside the screen in both directions.
     */
    private static final float layoutWidth = 960.0f;
    private static final float layoutHeight = 540.0f;
    private static final int frameWidth = 924;
    private static final int frameHeight = 522;
    private static final int headerHeight = 72;
    private static final int itemHeight = 182;
    private static final int closeSize = 42;
    private static final int closeRightMargin = 20;
    private static final int headerTextSize = 24;
    /**
     * Phase values that tick() switches on. Each callback below only acts in the phases it checks,
     * so changing a value's meaning affects several methods at once.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseWait1 = 1;
    private static final int PhaseWait2 = 2;
    private static final int PhaseTick = 3;
    private static final int PhasePurchaseWait = 4;
    private static final int PhaseCloseWait = 6;
    private static final int PhaseFinish = 7;
    private static final int PhaseHideWait = 8;
    private static final int PhaseCreateWait = 100;
    private static final int ButtonWidth = 96;

    private Avg avg;
    private FrameLayout screenLayout;
    private TScreenStatus tScreenStatus;

    /**
     * Accumulated by update() with OR, so one true survives later false calls. When the full menu
     * was open, finishing with this set restarts the title script.
     */
    private boolean change;
    private FrameLayout baseLayout;
    private ListAdapter listAdapter;
    private ListView listView;
    private FrameLayout progressLayout;
    /**
     * One design pixel scaled and rounded. It is the frame stroke width and the unit for most
     * paddings in both the panel and its rows.
     */
    private int border;
    private float magnification;
    /**
     * Row size saved for the adapter, which lays out each row at exactly this width and height.
     */
    private int itemScaledWidth;
    private int itemScaledHeight;
    private String flag;
    private String itemId;
    /**
     * Indices into avg.tBillingItem.itemList. The field is null until details arrive, so the
     * adapter reports zero rows during that wait.
     */
    private List<Integer> itemList;
    private int phase;

    TBillingList(Avg act, FrameLayout l, TScreenStatus status) {
        avg = act;
        screenLayout = l;
        tScreenStatus = status;

        phase = PhaseNone;
    }

    /**
     * Example for a 1920x1080 screen: magnification is 2 and border is (int)(2+0.5)=2. That gives
     * width 1848, row width 1844, header 144 (icon 140) and row height 364. The full menu's frame
     * is 1044 tall and its list 1044-2-144-2=896, while a single item's frame is 2+144+364+2=512,
     * leaving room for exactly one row.
     */
    private void makeView() {
        final Avg act;
        int width;
        int itemWidth;
        int height;
        int headerHeight;
        int listHeight;
        int frameHeight;
        int frameLeft;
        int frameTop;
        ImageView headerIcon;
        TextView headerText;
        LinearLayout headerTitle;
        ImageView headerClose;
        LinearLayout headerLeft;
        LinearLayout header;
        ListView listView;
        ProgressBar progressBar;
        FrameLayout progressLayout;
        FrameLayout frameLayout;
        GradientDrawable drawable;

        // Compares aspect ratios. Screens at least as wide as 16:9 scale by height, narrower ones
        // by width, so the 960x540 design never overflows either side.
        if ((float)tScreenStatus.screenWidth / tScreenStatus.screenHeight >= layoutWidth / layoutHeight) {
            magnification = tScreenStatus.screenHeight / layoutHeight;
        } else {
            magnification = tScreenStatus.screenWidth / layoutWidth;
        }
        border = (int)(1 * magnification + 0.5);

        act = avg;
        width = (int)(frameWidth * magnification);
        itemWidth = width - border * 2;
        height = (int)(TBillingList.headerHeight * magnification);
        headerHeight = height - border * 2;
        listHeight = (int)(itemHeight * magnification);
        itemScaledWidth = itemWidth;
        itemScaledHeight = listHeight;
        if (itemId == null) {
            frameHeight = (int)(TBillingList.frameHeight * magnification);
        } else {
            frameHeight = border + height + listHeight + border;
        }
        // Recomputed in both branches so the list fills whatever the frame leaves below the header
        // and the two borders.
        listHeight = frameHeight - border - height - border;
        // Centres the frame inside the drawing surface, offset by the surface's left and top
        // within the screen layout.
        frameLeft = tScreenStatus.left + (tScreenStatus.surfaceWidth - width) / 2;
        frameTop = tScreenStatus.top + (tScreenStatus.surfaceHeight - frameHeight) / 2;

        headerIcon = new ImageView(act);
        headerIcon.setLayoutParams(new LinearLayout.LayoutParams(headerHeight, headerHeight));
        headerIcon.setImageResource(R.drawable.icon);
        headerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        headerText = new TextView(act);
        headerText.setText(act.getResources().getString(R.string.app_name) + act.getResources().getString(R.string.tbillinglist_purchase_menu));
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize * magnification);
        headerText.setTextColor(Color.WHITE);
        headerTitle = new LinearLayout(act);
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        headerTitle.setGravity(Gravity.CENTER_VERTICAL);
        headerTitle.addView(headerIcon);
        headerTitle.addView(headerText);
        headerClose = new ImageView(act);
        {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(closeSize * magnification), (int)(closeSize * magnification));
            param.rightMargin = (int)(closeRightMargin * magnification);
            headerClose.setLayoutParams(param);
        }
        headerClose.setImageBitmap(act.tStorageBeta.loadSystemImage("billing_close"));
        headerClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tints the close icon while pressed and clears the tint on release, cancel or a drag
        // outside its bounds. Returning false leaves the event unconsumed so the click listener
        // still fires.
        headerClose.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView)view).setColorFilter(0x80ffff00);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageView)view).setColorFilter(null);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        if(x < 0 || x >= view.getWidth() || y < 0 || y >= view.getHeight()) {
                            ((ImageView)view).setColorFilter(null);
                        }
                        break;
                }
                return false;
            }
        });
        // In single-item mode the close result is recorded before hide(), so the caller's flag is
        // set before teardown begins.
        headerClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(itemId != null) {
                    act.localdata.flags.setLocalFlag(flag, ResultClose);
                }
                hide();
            }
        });
        headerLeft = new LinearLayout(act);
        headerLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        headerLeft.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        headerLeft.addView(headerClose);
        header = new LinearLayout(act);
        header.setBackgroundColor(0xff2e5fff);
        {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemWidth, height);
            param.leftMargin = param.topMargin = border;
            header.setLayoutParams(param);
        }
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(headerTitle);
        header.addView(headerLeft);

        listAdapter = new ListAdapter();
        // Stored both in the field, which hide() and getVisible() test, and in the local used for
        // the setup below.
        this.listView = listView = new ListView(act);
        {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemWidth, listHeight);
            param.leftMargin = border;
            param.topMargin = border + height;
            listView.setLayoutParams(param);
        }
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> list, View view, int f, long id) {
            }
        });

        /*スクロールキャッシュを無効化*/
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setScrollingCacheEnabled(false);

        // The spinner layer sits over the list area and is added after the list, so it draws on
        // top until hideProgress() removes it once details have loaded.
        progressBar = new ProgressBar(act, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(headerHeight, headerHeight, Gravity.CENTER));
        this.progressLayout = progressLayout = new FrameLayout(act);
        // Copies the list's layout params so the spinner layer has the same size and offsets as
        // the list.
        progressLayout.setLayoutParams(new FrameLayout.LayoutParams((FrameLayout.LayoutParams)listView.getLayoutParams()));
        progressLayout.addView(progressBar);

        frameLayout = new FrameLayout(act);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(width, frameHeight, Gravity.START|Gravity.TOP));
        ((FrameLayout.LayoutParams)frameLayout.getLayoutParams()).leftMargin = frameLeft;
        ((FrameLayout.LayoutParams)frameLayout.getLayoutParams()).topMargin = frameTop;
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        drawable = new GradientDrawable();
        drawable.setStroke(border, Color.WHITE);
        drawable.setColor(BackgroundColor);
        frameLayout.setBackground(drawable);
        frameLayout.addView(header);
        frameLayout.addView(listView);
        frameLayout.addView(progressLayout);

        // The extra wrapper is the single view that hide() makes invisible and deleteView()
        // detaches from the screen layout.
        this.baseLayout = new FrameLayout(act);
        baseLayout.addView(frameLayout);

        screenLayout.addView(baseLayout);
    }

    /**
     * Called from tick() at PhaseFinish. Nulling listView and listAdapter makes getVisible() false
     * and stops update() and hide() from touching the old views.
     */
    private void deleteView() {
        hideProgress();

        /*既存のレイアウトを削除*/
        screenLayout.removeView(baseLayout);
        baseLayout.removeAllViews();
        baseLayout = null;

        listAdapter = null;
        listView = null;
    }

    /**
     * Runs on the tick after show(). It builds the panel, then sets PhaseWait1 so the next tick
     * requests product details.
     */
    public void innerShow() {
        makeView();

        /*表示を更新*/
        listAdapter.notifyDataSetChanged();
        avg.tCanvasDelta.invalidate();

        phase = PhaseWait1;
    }

    /**
     * flag names the local flag that receives the result. A null itemId opens the full menu. A
     * non-null itemId limits the list to that item's visible list and switches to single-row layout.
     */
    public void show(String flag, String itemId) {
        // Resetting change means only updates from this session decide whether the title is
        // restarted at the end.
        change = false;
        this.flag = flag;
        this.itemId = itemId;

        // The billing base is created here, and the view is built on the next tick through
        // PhaseCreateWait.
        avg.tBillingBase.create();

        phase = PhaseCreateWait;
    }

    /**
     * Does nothing when no list view exists, so a second call after teardown is harmless. The
     * views stay attached but invisible until the next tick's PhaseFinish removes them.
     */
    public void hide() {
        if(listView != null) {
            listView.setSelection(AdapterView.INVALID_POSITION);
            listView.invalidateViews();
            listAdapter.notifyDataSetChanged();
            avg.tCanvasDelta.invalidate();

            avg.tBillingBase.clean();

            baseLayout.setVisibility(View.INVISIBLE);

            phase = PhaseFinish;
        }
    }

    /**
     * Nulling the field makes repeated calls, such as the one in deleteView(), do nothing.
     */
    void hideProgress() {
        /*クリック除外にしていたレイアウトを隠す*/
        if (progressLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
            progressLayout.removeAllViews();
            progressLayout = null;
        }
    }

    /**
     * Refreshes the rows whenever the list is shown. Only while a purchase is pending does it end
     * the menu: it records ResultOk in single-item mode, and both modes move to PhaseHideWait so
     * the next tick hides.
     */
    void update(boolean flag) {
        change |= flag;

        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            avg.tCanvasDelta.invalidate();
        }

        if (phase == PhasePurchaseWait) {
            if (itemId != null) {
                avg.localdata.flags.setLocalFlag(this.flag, ResultOk);
                phase = PhaseHideWait;
            } else {
                phase = PhaseHideWait;
            }
        }
    }

    /**
     * During PhaseWait1, before details are requested, a cancel closes the menu. During a pending
     * purchase it returns to PhaseTick so the buttons work again. The two checks cannot both fire
     * because hide() sets PhaseFinish.
     */
    void cancelled() {
        if (phase == PhaseWait1) {
            if(itemId != null) {
                avg.localdata.flags.setLocalFlag(this.flag, ResultClose);
            }
            hide();
        }

        if (phase == PhasePurchaseWait) {
            phase = PhaseTick;
        }
    }

    /**
     * Acts only in single-item mode and only while a purchase is pending. It records ResultError
     * and starts closing.
     */
    void error() {
        if (itemId != null) {
            if (phase == PhasePurchaseWait) {
                avg.localdata.flags.setLocalFlag(this.flag, ResultError);
                hide();
            }
        }
    }

    /**
     * Refreshes the title menu before hiding. The local flag is set only in single-item mode.
     */
    public void back() {
        if(itemId != null) {
            avg.localdata.flags.setLocalFlag(this.flag, ResultClose);
        }
        avg.ttitlemenu.refreshTitleMenu();
        hide();
    }

    /**
     * Returns false in PhaseNone and on the finishing tick, and true in every other phase.
     */
    public boolean tick(TKey key) {
        AlertDialog alertDialog;

        switch(phase) {
            case PhaseNone:
                return false;

            case PhaseWait1:
                //詳細情報の取得を要求
                if(!avg.tBillingBase.isBusy()) {
                    // Store type 1 uses the no-argument detail request, while other store types
                    // pass false.
                    if(avg.settings.storeType == 1) {
                        avg.tBillingBase.getDetails();
                    } else {
                        avg.tBillingBase.getDetails(false);
                    }
                    phase = PhaseWait2;
                }
                return true;

            case PhaseWait2:
                //詳細情報の取得完了を待機
                if(avg.tBillingBase.isBusy()) {
                    return true;
                }
                // On failure, single-item mode records an error and closes. The full menu shows a
                // non-cancelable dialog and idles in PhaseCloseWait until Retry sets PhaseWait1 or
                // Close calls hide().
                if(!avg.tBillingBase.isResponseOk()) {
                    if(itemId != null) {
                        avg.localdata.flags.setLocalFlag(this.flag, ResultError);
                        hide();
                    } else {
                        alertDialog = new AlertDialog.Builder(avg).setMessage(avg.getResources().getString(R.string.message_connection_error)).setPositiveButton(avg.getResources().getString(R.string.dialog_reexecute), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                phase = PhaseWait1;
                            }
                        }).setNegativeButton(avg.getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                hide();
                            }
                        }).setCancelable(false).create();
                        alertDialog.show();

                        phase = PhaseCloseWait;
                    }
                    return true;
                }
                // The visible list is filtered by itemId, which is null for the full menu.
                // Refreshing the adapter replaces the zero-row placeholder.
                itemList = avg.tBillingItem.getVisibleList(itemId);
                listAdapter.notifyDataSetChanged();

                hideProgress();

                phase = PhaseTick;
                return true;

            case PhaseTick:
                break;

            case PhasePurchaseWait:
                break;

            case PhaseCloseWait:
                break;

            // Tears down the views and drops the item list. Only the full menu with a recorded
            // change restarts the title script. The global flag is "1" in exactly that case and
            // "0" otherwise, and clearing avg.tBillingList ends this instance's use.
            case PhaseFinish:
                deleteView();
                itemList = null;
                if(itemId == null && change) {
                    avg.ttitlemenu.endTitle();
                    avg.tScript.downloadFirst = false;
                    avg.tScript.loadScript("title");
                    avg.setPhase(TStatus.PScriptStart);
                }
                avg.globaldata.flags.setGlobalFlag("$contents_update", itemId == null && change ? "1" : "0");
                avg.tBillingList = null;
                phase = PhaseNone;
                return false;

            // Reached from update() after a purchase. Hiding here moves to PhaseFinish, and the
            // next tick completes teardown.
            case PhaseHideWait:
                hide();
                break;

            case PhaseCreateWait:
                innerShow();
                break;
        }
        return true;
    }

    public boolean getVisible() {
        return listView != null;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        TextView button;
    }

    /**
     * Each adapter position maps through this class's itemList to an entry of
     * avg.tBillingItem.itemList.
     */
    private class ListAdapter extends BaseAdapter {
        @Override public int getCount() {
            return itemList != null ? itemList.size() : 0;
        }

        @Override public Object getItem(int position) {
            return avg.tBillingItem.itemList.get(itemList.get(position));
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Rows are built once and reused through a ViewHolder kept in the row's tag, and each call
         * rebinds the icon, texts and button. Example: with row height 364 and border 2, the icon
         * is 364-16=348 square.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TBillingItem.Item item;
            String text;
            int color;
            ViewHolder holder;
            View view;
            ImageView icon;
            TextView title;
            LinearLayout space;
            TextView description;
            LinearLayout textViewLayout, descriptionLayout, viewLayout;
            FrameLayout buttonLayout;
            TextView button;
            StateListDrawable stateListDrawable;
            GradientDrawable disableDrawable;
            GradientDrawable gradientDrawable;
            boolean purchase;

            int iconSize = itemScaledHeight - border * 8;

            item = (TBillingItem.Item)getItem(position);
            if(convertView == null) {
                holder = new ViewHolder();

                holder.button = button = new TextView(avg);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeButton * magnification);
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                // The button is placed at fixed scaled offsets inside the white area. At
                // magnification 2 it is 320x84 at (1112,162).
                FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams((int)(160 * magnification), (int)(42 * magnification));
                buttonParam.setMargins((int)(556 * magnification), (int)(81 * magnification), 0, 0);
                button.setLayoutParams(buttonParam);
                // Pressed is added first, disabled second and default last. The drawable uses the
                // first matching state set, and the empty default set matches anything, so it must
                // stay at the end.
                stateListDrawable = new StateListDrawable();
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(4 * magnification);
                gradientDrawable.setColor(0xff79de51);
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);
                disableDrawable = new GradientDrawable();
                disableDrawable.setStroke(border, 0xff747474);
                disableDrawable.setCornerRadius(4 * magnification);
                disableDrawable.setColor(Color.WHITE);
                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(4 * magnification);
                gradientDrawable.setColor(0xff399e11);
                stateListDrawable.addState(new int[]{}, gradientDrawable);
                button.setBackground(stateListDrawable);
                // One listener is created per built row and reads the position from the tag
                // refreshed on every bind, so a reused row buys its current item. Purchases start
                // only from PhaseTick, which blocks a second purchase while one is pending.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if(phase == PhaseTick) {
                            phase = PhasePurchaseWait;
                            avg.tBillingBase.purchase(((TBillingItem.Item)getItem((int)view.getTag())).itemId);
                        }
                    }
                });
                button.setWidth((int)(ButtonWidth * avg.tScreenStatus.density));

                holder.icon = icon = new ImageView(avg);
                icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

                holder.title = title = new TextView(avg);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeTitle * magnification);
                title.setTextColor(Color.BLACK);
                title.setBackgroundColor(Color.WHITE);
                title.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * magnification)));
                title.setPadding(border * 16, 0, 0, 0);

                space = new LinearLayout(avg);
                space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(2 * magnification)));

                holder.description = description = new TextView(avg);
                description.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeDescription * magnification);
                description.setTextColor(Color.BLACK);
                description.setGravity(Gravity.START);
                description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                description.setPadding(border * 16, border * 16, border * 16, border * 16);
                buttonLayout = new FrameLayout(avg);
                buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                buttonLayout.setPadding(0, border * 2, 0, 0);
                buttonLayout.setBackgroundColor(Color.WHITE);
                buttonLayout.addView(description);
                buttonLayout.addView(button);

                textViewLayout = new LinearLayout(avg);
                textViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                textViewLayout.setPadding(border * 4, 0, 0, 0);
                textViewLayout.setOrientation(LinearLayout.VERTICAL);
                textViewLayout.addView(title);
                textViewLayout.addView(space);
                textViewLayout.addView(buttonLayout);

                descriptionLayout = new LinearLayout(avg);
                descriptionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                descriptionLayout.setPadding(border * 4, border * 3, border * 2, border * 3);
                descriptionLayout.setGravity(Gravity.START);
                descriptionLayout.setBackgroundColor(0x66ffffff);
                descriptionLayout.addView(icon);
                descriptionLayout.addView(textViewLayout);

                viewLayout = new LinearLayout(avg);
                viewLayout.setLayoutParams(new LinearLayout.LayoutParams(itemScaledWidth, itemScaledHeight));
                viewLayout.setPadding(border * 3, border, border * 8, border);
                viewLayout.addView(descriptionLayout);

                view = viewLayout;
                view.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
                view = convertView;
            }
            icon = holder.icon;
            title = holder.title;
            description = holder.description;
            button = holder.button;

            icon.setImageBitmap(avg.tStorageBeta.loadSystemImage(FileIcon + item.iconFilename));
            title.setText(item.title);
            description.setText(item.description);

            // Must be set on every bind, because the click listener reads the position from this
            // tag.
            button.setTag(position);

            if(item.purchased) {
                // A purchased item shows the trial label when its id is "0" and trials are not
                // disabled. Otherwise it shows the purchased label, and in both cases the button
                // is grey and disabled.
                if(!avg.settings.trialDisabled && item.itemId.equals("0")) {
                    text = avg.getResources().getString(R.string.tbillinglist_trial);
                } else {
                    text = avg.getResources().getString(R.string.tbillinglist_purchased);
                }
                button.setText(text);
                button.setTextColor(0xff747474);
                purchase = false;
            } else {
                // An unpurchased item defaults to a white price with the button enabled. Under
                // store type 1, an item without product details shows "---" and is disabled. Other
                // stores show the point value when the package flag is set and store mode is 1. A
                // true checkConditions result disables the item regardless.
                purchase = true;
                color = Color.WHITE;
                text = item.price;
                if(avg.settings.storeType == 1) {
                    if(!item.productDetailsFlag) {
                        purchase = false;
                        color = 0xff747474;
                        text = "---";
                    }
                } else {
                    if(avg.storePackageFlag && avg.globaldata.environment.getStoreMode() == 1) {
                        text = item.point;
                    }
                }
                if(avg.tBillingItem.checkConditions(item)) {
                    purchase = false;
                    color = 0xff747474;
                    text = "---";
                }
                button.setText(text);
                button.setTextColor(color);
            }
            // The enabled state also selects the white bordered background from the state list for
            // disabled buttons.
            if(purchase) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }

            return view;
        }
    }

    /**
     * Returns to the idle list phase, so row buttons accept purchases again.
     */
    void normal() {
        phase = PhaseTick;
    }
}
