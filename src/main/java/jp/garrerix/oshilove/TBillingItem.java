/*
 * Keeps the list of billable items, merging per-item state saved in SharedPreferences with the
 * item catalogue read as text through avg.tStorageBeta. Construction loads the saved JSON (or the
 * catalogue itself on first run), initialize builds Item objects, reloadJsonFile fills in
 * catalogue fields and appends items not seen before, and save writes back only the state fields.
 * Store product ids are formed by prefixing cid with the catalogue's package name and an
 * underscore when one is set. Item "0" is the free trial: it is marked purchased unless
 * trialDisabled is set, and it is skipped by the product-id lists and by isTrial.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TBillingItem {
    /**
     * Order matters because Item.conditions is an index into this list: saved items come first,
     * then catalogue-only items in catalogue order.
     */
    List<Item> itemList;

    public static final String BillingItemsList = "listitems";
    private static final String PreferencesName = "BillingItems";
    private static final String PreferencesKey = "json";

    /**
     * Set only by reloadJsonFile from info.package; the literal string "null" is treated the same
     * as a null value.
     */
    private String packageName;
    private Avg avg;

    TBillingItem(Avg avg) {
        itemList = new ArrayList<>();
        this.avg = avg;
        // On first run load returns null, so the full catalogue seeds the list and Item.put reads
        // its cid and text fields directly.
        String json = load();
        if (json==null) {
            json = loadJsonFile(BillingItemsList);
        }
        initialize(json);
        // Persists the merged list, including the trial flag, straight away.
        save();
    }

    void initialize(String json) {
        try {
            // If parsing fails here, clear is never reached and the old items stay; reloadJsonFile
            // below still runs.
            JSONObject root = new JSONObject(json);
            JSONArray items = root.getJSONArray("items");
            itemList.clear();
            for(int i = 0; i< items.length(); i++) {
                itemList.add(new Item(items.getJSONObject(i)));
            }
        }
        catch (JSONException ex) {
        }

        // Saved JSON holds only itemId, pack, conditions, purchased and visible, so cid, titles
        // and prices must come from the catalogue every time.
        reloadJsonFile();
        if (!avg.settings.trialDisabled) setPurchased("0");    // 無料体験
    }

    void changeLanguage() {
        // Rereads the catalogue so that visible items pick up its current texts, then saves the
        // merged state.
        reloadJsonFile();
        save();
    }

    Item containsKey(String itemId)  {
        for(Item item: itemList) {
            if(item.itemId.equals(itemId)) return item;
        }
        return null;
    }

    /**
     * 商品IDに対応するアイテムを取得
     * @param cid 商品ID
     */
    Item getItemId(String cid)  {
        for(Item item: itemList) {
            String id = item.cid;
            // Example: package "com.x" and cid "pack1" give "com.x_pack1"; with no package, or the
            // string "null", the plain cid is compared.
            if (packageName!=null && !packageName.equals("null")) id = packageName + "_" + item.cid;
            if(cid.equals(id)) return item;
        }
        return null;
    }

    /**
     * 表示可能なアイテムのリストを取得
     */
    List<Integer> getVisibleList(String itemId) {
        List<Integer> list = new ArrayList<>();
        int i = 0;
        for(Item item: itemList) {
            // Collects positions in itemList rather than items; a null itemId means every visible
            // item qualifies.
            if (item.visible && (itemId==null || itemId.equals(item.itemId))) list.add(i);
            i++;
        }
        return list;
    }

    /**
     * 商品IDの一覧を取得
     */
    List<String> getContentsIdList()  {
        List<String> list =  new ArrayList<>();
        for(Item item: itemList) {
            // The trial item never goes to the store as a product.
            if (item.itemId.equals("0")) continue;
            if (item.cid!=null && item.cid.length()>0) {
                String id = item.cid;
                if (packageName!=null && !packageName.equals("null")) id = packageName + "_" + item.cid;
                list.add(id);
            }
        }
        return list;
    }

    public String getContentsId(String itemId)  {
        for(Item item: itemList) {
            if (item.itemId.equals(itemId) && item.cid!=null && item.cid.length()>0) {
                String id = item.cid;
                if (packageName!=null && !packageName.equals("null")) id = packageName + "_" + item.cid;
                return id;
            }
        }
        return null;
    }

    public String getCid(String itemId)  {
        for(Item item: itemList) {
            if (item.itemId.equals(itemId) && item.cid!=null && item.cid.length()>0) {
                return item.cid;
            }
        }
        return null;
    }

    /**
     * アイテムのリストを取得
     */
    List<String> getItemIdList2(boolean isNotPurchased)  {
        List<String> list = new ArrayList<>();
        for(Item item: itemList) {
            if (item.itemId.equals("0")) continue;
            // With isNotPurchased true only unpurchased items pass; with false every item that has
            // a non-empty cid is listed.
            if (!isNotPurchased || !item.purchased) {
                if (item.cid!=null && item.cid.length()>0) list.add(item.itemId);
            }
        }
        return list;
    }

    List<String> getItemIdList()  {
        List<String> list = new ArrayList<>();
        for(Item item: itemList) {
            list.add(item.itemId);
        }
        return list;
    }

    boolean checkConditions(Item itemX) {
        // A negative index means the item can never be allowed; otherwise, for example, conditions
        // 2 returns the purchased flag of the third item.
        if (itemX.conditions<0) return false;
        Item item = itemList.get(itemX.conditions);
        return item.purchased;
    }

    boolean isPurchased(String itemId) {
        Item item = containsKey(itemId);
        return item != null && item.purchased;
    }

    boolean setPurchased(String itemId) {
        boolean isModified = false;
        Item item = containsKey(itemId);
        if (item != null) {
            // Returns true only when the flag changes from false to true, so a repeat purchase or
            // an unknown id gives false.
            isModified = !item.purchased;
            item.purchased = true;
        }
        return isModified;
    }

    void clearPurchased() {
        for(Item item: itemList) {
            item.purchased = false;
        }
        // Resetting purchases grants the trial again, matching what initialize does.
        if (!avg.settings.trialDisabled) setPurchased("0");    // 無料体験
    }

    /**
     * 購入済みパックのリストを作成
     * @return String ,区切りの文字列
     */
    String getPackList() {
        StringBuilder sb = new StringBuilder();
        for(Item i: itemList) {
            if (i.purchased) {
                // Example: purchased items with packs 1 and 3 produce "1,3".
                if (sb.length()>0) sb.append(',');
                sb.append(i.pack);
            }
        }
        return sb.toString();
    }

    boolean isTrial() {
        for(Item i: itemList) {
            if (i.itemId.equals("0")) continue;
            if (i.purchased) return false;
        }
        // Also true for an empty list or for a list holding only the trial item.
        return true;
    }

    // アイテム
    class Item {
        String itemId;      // アイテムのID（商品IDとは異なる）
        String cid;         // 商品ID
        String iconFilename;// アイコンファイル名
        String title;       // アイテムのタイトル
        String description; // アイテムの説明
        String price;       // 価格
        String point;       // 付与ポイント
        int pack;           // 対応パック
        int conditions;     // 購入を許可するための条件となるアイテムのインデックス （負の値=常に false）
        boolean purchased;  // 購入済 true
        boolean productDetailsFlag;
        boolean visible;    // 表示も可能かどうか

        /**
         * Fields missing from the JSON keep Java defaults, such as conditions 0 and visible false.
         */
        Item(JSONObject _item) {
            put(_item);
        }

        void put(JSONObject item){
            try {
                // Unknown keys are ignored; because the try wraps the whole loop, a type error on
                // one key stops the loop and leaves the remaining keys unread.
                for (Iterator i = item.keys(); i.hasNext(); ) {
                    String key = (String) i.next();
                    switch (key) {
                        case "itemId":
                            itemId = item.getString(key);
                            break;
                        case "cid":
                            cid = item.getString(key);
                            break;
                        case "icon":
                            iconFilename = item.getString(key);
                            break;
                        case "title":
                            title = item.getString(key);
                            break;
                        case "description":
                            description = item.getString(key);
                            break;
                        case "price":
                            price = item.getString(key);
                            break;
                        case "point":
                            point = item.getString(key);
                            break;
                        case "pack":
                            pack = item.getInt(key);
                            break;
                        case "conditions":
                            conditions = item.getInt(key);
                            break;
                        case "purchased":
                            purchased = item.getBoolean(key);
                            break;
                        case "visible":
                            visible = item.getBoolean(key);
                            break;
                    }
                }
            }
            catch (JSONException ex) {
            }
        }

        JSONObject get(){
            // Only persistent state is written; cid and the display texts are rebuilt from the
            // catalogue after loading.
            JSONObject obj = new JSONObject();
            try {
                obj.put("itemId", itemId);
                obj.put("pack", pack);
                obj.put("conditions", conditions);
                obj.put("purchased", purchased);
                obj.put("visible", visible);
            }
            catch (JSONException ex) {
            }
            return obj;
        }
    }

    /**
     * アイテムの状態をJSON文字列に変換
     */
    private String getJsonObject() {
        String json = null;
        try{
            JSONObject j = new JSONObject();
            JSONArray ja = new JSONArray();
            for(Item i: itemList) ja.put(i.get());
            j.put("items", ja);   // 配列を追加
            // Four-space indentation.
            json = j.toString(4); // JSON: 文字列表現に変換 / インデントは4で
        }
        catch (JSONException ex){
        }

        return json;
    }

    public String loadJsonFile(String filename) {
        List<String> contents = avg.tStorageBeta.loadText(filename);
        StringBuilder sb = new StringBuilder();
        // Empty lines and lines starting with ';' are dropped, and the rest are joined without
        // separators, so the JSON must not rely on line breaks.
        for(String s: contents) {
            if (!s.isEmpty() && s.charAt(0) != ';') sb.append(s);
        }
        return sb.toString();
    }

    /**
     * JSONファイル取得
     */
    private void reloadJsonFile()  {
        try {
            JSONObject root = new JSONObject(loadJsonFile(BillingItemsList));
            JSONObject info = root.getJSONObject("info");
            JSONArray items = root.getJSONArray("items");
            packageName = info.getString("package");
            for(int i = 0; i< items.length(); i++) {
                JSONObject x = items.getJSONObject(i);
                // Existing items keep their saved purchased flag and pack, while visible, cid and
                // conditions are overwritten from the catalogue.
                String id = x.getString("itemId");
                Item item = containsKey(id);
                if (item==null) {
                    // New items are appended, so their indices follow all saved items.
                    itemList.add(new Item(items.getJSONObject(i)));
                }
                else {
                    item.visible = x.getBoolean("visible");
                    item.cid = x.getString("cid");
                    item.conditions = x.getInt("conditions");
                    // Texts and prices are refreshed only for visible items, so hidden ones keep
                    // whatever they held before.
                    if (item.visible) {
                        item.iconFilename = x.getString("icon");
                        item.title = x.getString("title");
                        item.description = x.getString("description");
                        item.price = x.getString("price");
                        item.point = x.getString("point");
                    }
                }
            }
        }
        catch (JSONException ex) {
        }
    }

    public String getKey(){
        // The string "null" is returned when the catalogue cannot be parsed or has no info.key.
        String key = "null";
        try {
            String _json = loadJsonFile(BillingItemsList);
            JSONObject root = new JSONObject(loadJsonFile(BillingItemsList));
            JSONObject info = root.getJSONObject("info");
            key = info.getString("key");
        }
        catch (JSONException ex) {
        }
        return key;
    }

    /**
     * アイテムの状態を保存
     */
    void save() {
        SharedPreferences prefs = avg.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String json = getJsonObject();
        editor.putString(PreferencesKey, json);
        // apply commits the edit in the background, so save does not wait for the write to finish.
        editor.apply();
    }

    /**
     * 保存したアイテムの状態を読み取る
     */
    private String load() {
        SharedPreferences prefs = avg.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        // Returns null until the first save, which sends the constructor down the
        // catalogue-seeding path.
        return prefs.getString(PreferencesKey, null);
    }

    public String getPackageName() {
        // Null until reloadJsonFile has read the catalogue's info.package.
        return packageName;
    }
}
