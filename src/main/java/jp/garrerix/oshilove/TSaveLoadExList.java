/*
 * Shows a three-column grid of 60 save slots, lets the player save, overwrite, delete or load
 * them, and also holds the static quick-save helpers. makeItemList reads each slot from storage
 * into an Item, and GridAdapter turns those Items into cards with a thumbnail, a slot label, a
 * date and a text preview. In save mode, a tap on an empty slot saves at once. A tap or long press
 * on a filled slot first opens a TSaveLoadExDialog on the owner layout, and exButtonResult then
 * overwrites or deletes the slot held in tempPosition. In load mode, a tap loads the slot and
 * reports back through Callback. Two global flags, one for the newest manual save and one for the
 * last quick slot, are shared with qsave and qload and drive the star marks on the labels.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TSaveLoadExList extends GridView implements TSaveLoadExButton.Callback{
    /**
     * Slot layout is 3 × 20 = 60 slots: slot 0 is the autosave, 1 to 50 are manual slots, and the
     * last three rows, from QuickBegin = (20 - 3) × 3 = 51 up to 59, are the nine quick slots.
     */
    private static final int ItemNumColumns = 3;
    private static final int ItemNumRow = 20;
    private static final int QuickNumRow = 3;
    private static final int QuickCount = QuickNumRow * ItemNumColumns;
    private static final int QuickBegin = (ItemNumRow - QuickNumRow) * ItemNumColumns;
    private static final int ItemCount = ItemNumRow * ItemNumColumns;
    static final int ModeSave = 0;
    static final int ModeLoad = 1;
    /**
     * Card height in unscaled units; getView multiplies it by magnification.
     */
    private static final int ItemHeight = 168;

    /**
     * Global flag names: the slot of the most recent manual save, and the quick-slot offset (0 to
     * 8) of the last quick save.
     */
    private static final String FlagSaveNewIndex = "$system_save_new";
    private static final String FlagQuickIndex = "$system_save_quick";

    /**
     * Dialog tags passed to TSaveLoadExDialog and handed back through exButtonResult.
     */
    private static final int TagOverwrite = 0;
    private static final int TagDelete = 2;

    private static final int BaseColor = 0xff000000;
    private static final int BaseColorQuick = 0xff003f1f;
    private static final int EnabledTextColor = 0xffffffff;
    private static final int DisabledTextColor = 0xff7f7f7f;

    private static final float HeaderTextSize = 16.0f;
    private static final float MessageTextSize = 20.0f;

    private final Avg avg;
    private final FrameLayout owner;
    private final Callback callback;
    private final float magnification;
    private final int mode;
    private final String imeienc;
    /**
     * Holds the open confirmation dialog, or null; while it is non-null, taps and long presses
     * open no further dialog. tempPosition keeps the slot the dialog asks about until
     * exButtonResult runs.
     */
    private TSaveLoadExDialog tSaveLoadExDialog = null;
    private int tempPosition;

    /**
     * Views of one card, stored as the frame's tag so a recycled convertView can be refilled
     * without being rebuilt.
     */
    private class ViewHolder {
        GradientDrawable baseShape;
        ImageView image;
        TextView index;
        TextView date;
        TextView message;
    }

    interface Callback {
        void exListResult(int mode);
    }

    /**
     * Snapshot of one slot. filename and thumbname are null unless the slot holds readable data
     * for this device or debug mode is on; in that case date holds a no-data text instead of a
     * timestamp.
     */
    private class Item {
        final String filename;
        final String thumbname;
        final String date;
        final String title;
        final String message;

        Item(String f, String t, String d, String ti, String m) {
            filename = f;
            thumbname = t;
            date = d;
            title = ti;
            message = m;
        }
    }

    private final Item[] items;
    private final GridAdapter gridAdapter;

    /**
     * Serves the 60 Items as cards; isEnabled also picks the text colour in getView.
     */
    private class GridAdapter extends BaseAdapter {
        private Avg avg;

        GridAdapter(Context context) {
            avg = (Avg)context;
        }
        @Override
        public int getCount() {
            return items.length;
        }
        @Override
        public Object getItem(int position) {
            return items[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public boolean isEnabled(int position) {
            if (mode == ModeSave) {
                return position != 0 && position < QuickBegin;
            } else {
                return items[position].filename != null;
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // A new card is built only when there is no view to reuse: frame, rounded base,
            // thumbnail, then a vertical column of header (index and date), divider and message.
            if (convertView == null) {
                holder = new ViewHolder();
                int framepadding = (int)(magnification * 8.0f);
                LinearLayout frame = new LinearLayout(avg);
                v = frame;
                frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(magnification * ItemHeight)));
                frame.setPadding(framepadding, framepadding, framepadding, framepadding);
                frame.setTag(holder);
                frame.setBackgroundColor(0);

                int basepadding = (int)(magnification * 8.0f);
                LinearLayout base = new LinearLayout(avg);
                base.setPadding(basepadding, 0, basepadding, 0);
                base.setGravity(Gravity.CENTER);
                holder.baseShape = new GradientDrawable();
                holder.baseShape.setCornerRadius(10.0f);
                holder.baseShape.setColor(BaseColor);
                base.setBackground(holder.baseShape);
                frame.addView(base, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                holder.image = new ImageView(avg);
                base.addView(holder.image);

                int messagepadding = (int)(magnification * 8.0f);
                LinearLayout message = new LinearLayout(avg);
                message.setPadding(messagepadding, messagepadding, messagepadding, messagepadding);
                message.setOrientation(LinearLayout.VERTICAL);
                base.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                LinearLayout header = new LinearLayout(avg);
                message.addView(header);

                holder.index = new TextView(avg);
                holder.index.setTextSize(TypedValue.COMPLEX_UNIT_PX, magnification * HeaderTextSize);
                holder.index.setGravity(Gravity.START);
                holder.index.setTypeface(avg.typefaceSys);
                header.addView(holder.index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                holder.date = new TextView(avg);
                holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, magnification * HeaderTextSize);
                holder.date.setGravity(Gravity.END);
                holder.date.setTypeface(avg.typefaceSys);
                header.addView(holder.date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                int linesize = (int)magnification;
                LinearLayout line = new LinearLayout(avg);
                line.setBackgroundColor(DisabledTextColor);
                // The divider is magnification pixels thick, truncated, but never below 1 pixel.
                message.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, linesize > 1 ? linesize : 1));

                holder.message = new TextView(avg);
                holder.message.setTextSize(TypedValue.COMPLEX_UNIT_PX, magnification * MessageTextSize);
                holder.message.setGravity(Gravity.START);
                // Hans and Hant show one line fewer, in line with their layout.
                int lang = avg.tLanguage.getSelectedLanguage();
                if (lang == TLanguage.Hans || lang == TLanguage.Hant) {
                    holder.message.setLines(3);
                } else {
                    holder.message.setLines(4);
                }
                holder.message.setEllipsize(TextUtils.TruncateAt.END);
                holder.message.setTypeface(avg.typeface);
                message.addView(holder.message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }

            Item item = items[position];

            // Quick slots get a dark green card; the colour is set on every call because views are
            // recycled.
            holder.baseShape.setColor(position < QuickBegin ? BaseColor : BaseColorQuick);
            holder.image.setImageBitmap(loadThumbnail(item.thumbname));
            StringBuilder indexSB = new StringBuilder();
            // Label: slot 0 is AUTO, slots 1 to 50 show their number, and quick slots show Q plus
            // their offset, e.g. position 53 gives 53 - 51 + 1 = Q3.
            if (position == 0) {
                indexSB.append("AUTO");
            } else {
                if (position < QuickBegin) {
                    indexSB.append(position);
                } else {
                    indexSB.append("Q").append(position - QuickBegin + 1);
                }
                // A star marks the newest manual save; a flag value of 0 or below marks nothing.
                int newpos = avg.globaldata.flags.getGlobalFlagInt(FlagSaveNewIndex);
                if (newpos > 0 && newpos == position) {
                    indexSB.append("*");
                }
                // A second star marks the last quick save: flag 2 gives 2 + 51 = 53, so Q3 gets
                // the star.
                String s = avg.globaldata.flags.getGlobalFlag(FlagQuickIndex);
                if (s != null) {
                    int quickpos = Integer.parseInt(s) + QuickBegin;
                    if (quickpos == position) {
                        indexSB.append("*");
                    }
                }
            }
            holder.index.setText(indexSB);
            holder.date.setText(item.date);
            // The preview is the decoded title, a newline, then the decoded message with its line
            // breaks removed; each part is left out when its decode returns null.
            StringBuilder messageSB = new StringBuilder();
            String title = avg.tSaveLoad.jsonToTitle(item.title);
            if (title != null) {
                messageSB.append(title);
            }
            String m = avg.tSaveLoad.jsonToMessage(item.message);
            if (m != null) {
                if (messageSB.length() > 0) {
                    messageSB.append("\n");
                }
                // First drops a line break together with a following full-width space, so indented
                // lines join without that space, then drops any breaks that remain.
                m = m.replaceAll("\\n　", "");
                m = m.replaceAll("\\n", "");
                messageSB.append(m);
            }
            holder.message.setText(messageSB);
            // Disabled slots are drawn in grey: empty slots in load mode, and the autosave and
            // quick slots in save mode.
            int textColor = isEnabled(position) ? EnabledTextColor : DisabledTextColor;
            holder.message.setTextColor(textColor);
            holder.index.setTextColor(textColor);
            holder.date.setTextColor(textColor);
            return v;
        }

        /**
         * Returns a new bitmap one sixth of the scaled canvas size, e.g. a 1280 × 720 canvas at
         * magnification 1.5 gives 320 × 180. The stored thumbnail is stretched to fill it; a
         * missing or undecodable thumbnail gives a plain dark grey fill instead.
         */
        private Bitmap loadThumbnail(String thumbname) {
            int w = (int)((avg.tScreenStatus.canvasWidth * avg.tScreenStatus.magnification) / 6.0f);
            int h = (int)((avg.tScreenStatus.canvasHeight * avg.tScreenStatus.magnification) / 6.0f);
            byte[] thumbdata = avg.tStorageBeta.getStorageSavePath(thumbname);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (thumbdata != null) {
                Bitmap temp = null;
                // If decoding throws ArrayIndexOutOfBoundsException, temp stays null and the
                // bitmap gets the same grey fill as a failed decode.
                try {
                    temp = BitmapFactory.decodeByteArray(thumbdata, 0, thumbdata.length);
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                if (temp != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(temp, null, new Rect(0, 0, w, h), null);
                } else {
                    bitmap.eraseColor(0xff1f1f1f);
                }
            } else {
                bitmap.eraseColor(0xff1f1f1f);
            }
            return bitmap;
        }
    }

    /**
     * callback must also be a FrameLayout, because it is cast to owner, which hosts the
     * confirmation dialogs. imeienc is compared with the first string of each save file to decide
     * whether the slot is usable.
     */
    public TSaveLoadExList(Context context, Callback callback, float magnification, int mode, String imeienc) {
        super(context);

        this.avg = (Avg) context;
        this.owner = (FrameLayout)callback;
        this.callback = callback;
        this.magnification = magnification;
        this.mode = mode;
        this.imeienc = imeienc;

        this.setNumColumns(ItemNumColumns);
        this.setPadding(0, 0, 0, 0);

        // makeItemList below fills every slot before the constructor returns; getView reads
        // items[position] fields without a null check.
        items = new Item[ItemCount];

        gridAdapter = new GridAdapter(context);
        this.setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();

        makeItemList();

        // Save mode: a filled slot asks before overwriting, and an empty one is saved directly.
        // Load mode: a tap goes straight to load.
        this.setOnItemClickListener((parent, view, position, id) -> {
            if (mode == ModeSave) {
                if (items[position].filename != null) {
                    if (tSaveLoadExDialog == null) {
                        tempPosition = position;
                        tSaveLoadExDialog = new TSaveLoadExDialog(avg, this, new Rect(0, 0, getWidth(), getHeight()), magnification, 0xEF000000, TagOverwrite, avg.getString(R.string.tsaveload_ask_overwrite), avg.getString(R.string.dialog_overwrite), avg.getString(R.string.dialog_cancel));
                        owner.addView(tSaveLoadExDialog);
                    }
                } else {
                    save(position);
                }
            } else {
                load(position);
            }
        });
        // A long press deletes only in save mode and only for a filled slot; it always returns
        // true, which consumes the press.
        this.setOnItemLongClickListener((parent, view, position, id) -> {
            if (mode == ModeSave) {
                if (items[position].filename != null) {
                    if (tSaveLoadExDialog == null) {
                        tempPosition = position;
                        tSaveLoadExDialog = new TSaveLoadExDialog(avg, this, new Rect(0, 0, getWidth(), getHeight()), magnification, 0xEF7F0000, TagDelete, avg.getString(R.string.tsaveload_ask_delete), avg.getString(R.string.dialog_delete), avg.getString(R.string.dialog_cancel));
                        owner.addView(tSaveLoadExDialog);
                    }
                }
            }
            return true;
        });
    }

    @Override
    public void exButtonResult(int tag) {
        owner.removeView(tSaveLoadExDialog);
        tSaveLoadExDialog = null;

        if (tag == TagOverwrite) {
            save(tempPosition);
        } else if (tag == TagDelete) {
            deleteSavedata(tempPosition);
        }
    }

    /**
     * Rebuilds the Item for slot i from storage. A missing timestamp or an unreadable file gives
     * the first no-data text. A first string that is null, "error", or different from imeienc
     * outside debug mode gives the second. Only otherwise are the file names kept, with title and
     * message taken from the second and third strings when present.
     */
    private void makeItemList(int i) {
        String savefile = avg.tSaveLoad.makeFileName(i);
        String thumbfile = avg.tSaveLoad.makeThumbnailName(i);
        String datestring = avg.tStorageBeta.getTimeStampSavePath(savefile);
        String validSavefile = null;
        String validThumbfile = null;
        String title = null;
        String message = null;
        if (datestring == null) {
            datestring = avg.getString(R.string.tsaveload_nodata1ex);
        } else {
            String[] savedata = avg.tStorageBeta.loadLocalDataStrings(savefile);
            if (savedata == null) {
                datestring = avg.getString(R.string.tsaveload_nodata1ex);
            } else {
                if (savedata[0] != null && !savedata[0].equals("error")) {
                    if (avg.debugFlag || savedata[0].equals(imeienc)) {
                        validSavefile = savefile;
                        validThumbfile = thumbfile;
                        if (savedata.length > 1) {
                            title = savedata[1];
                        }
                        if (savedata.length > 2) {
                            message = savedata[2];
                        }
                    } else {
                        datestring = avg.getString(R.string.tsaveload_nodata2ex);
                    }
                } else {
                    datestring = avg.getString(R.string.tsaveload_nodata2ex);
                }
            }
        }
        items[i] = new Item(validSavefile, validThumbfile, datestring, title, message);
    }

    private void makeItemList() {
        for (int i = 0; i < items.length; i++) {
            makeItemList(i);
        }
    }

    /**
     * Records this slot as the newest manual save and writes it, then refreshes only this slot's
     * Item before redrawing.
     */
    private void save(int position) {
        avg.globaldata.flags.setGlobalFlag(FlagSaveNewIndex, String.valueOf(position));
        avg.tSaveLoad.save(position);
        makeItemList(position);
        gridAdapter.notifyDataSetChanged();
    }

    private void load(int position) {
        // The callback is told only when the load succeeds, and it receives this list's mode.
        if (avg.tSaveLoad.load(position)) {
            {
                if (callback != null) {
                    callback.exListResult(mode);
                }
            }
        }
    }

    /**
     * Quick save rotates through the nine quick slots. With no flag it starts at offset 0;
     * otherwise it uses the offset after the stored one, wrapping from 8 back to 0. For example,
     * flag 8 gives 9, which is ≥ 9, so offset 0 is saved to slot 51. The flag is written before
     * the save.
     */
    static void qsave(Avg avg) {
        int quickpos = 0;
        String s = avg.globaldata.flags.getGlobalFlag(FlagQuickIndex);
        if (s != null) {
            quickpos = Integer.parseInt(s) + 1;
            if (quickpos >= QuickCount) {
                quickpos = 0;
            }
        }
        avg.globaldata.flags.setGlobalFlag(FlagQuickIndex, String.valueOf(quickpos));
        avg.tSaveLoad.save(quickpos + QuickBegin);
    }

    /**
     * Loads the quick slot named by the flag, which is the one qsave wrote last. Returns false
     * without loading if no quick save was ever made, and otherwise the result of load.
     */
    static boolean qload(Avg avg) {
        String s = avg.globaldata.flags.getGlobalFlag(FlagQuickIndex);
        if (s != null) {
            int quickpos = Integer.parseInt(s);
            return avg.tSaveLoad.load(quickpos + QuickBegin);
        }
        return false;
    }

    /**
     * Removes the slot's save and thumbnail files, then picks the newest manual save again for the
     * star.
     */
    private void deleteSavedata(int position) {
        avg.tStorageBeta.rmSaveFile(avg.tSaveLoad.makeFileName(position));
        avg.tStorageBeta.rmSaveFile(avg.tSaveLoad.makeThumbnailName(position));

        // Scans slots 1 to 50 for the greatest timestamp string; on a tie the lower slot wins. If
        // none remain, newpos stays 0, which getView treats as no star.
        int newpos = 0;
        String newdate = "";
        for (int i = 1; i < QuickBegin; i++) {
            String savefile = avg.tSaveLoad.makeFileName(i);
            String datestring = avg.tStorageBeta.getTimeStampSavePath(savefile);
            if (datestring != null && datestring.compareTo(newdate) > 0) {
                newpos = i;
                newdate = datestring;
            }
        }
        avg.globaldata.flags.setGlobalFlag(FlagSaveNewIndex, String.valueOf(newpos));
        makeItemList(position);
        gridAdapter.notifyDataSetChanged();
    }
}
