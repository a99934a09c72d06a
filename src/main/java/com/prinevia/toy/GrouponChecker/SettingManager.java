/*
 * Stores the app's settings in the default SharedPreferences, mostly as comma-joined strings, and
 * schedules update broadcasts to DoUpdateReceiver through AlarmManager. Fixed tables of areas,
 * price bands and categories supply display labels and the fallback values that getters return
 * when nothing is stored, and getAreaIDs also rewrites retired area IDs into current ones. The
 * isMatch/isPass/isOldID predicates test one deal field at a time against the stored prices,
 * keywords, NG words, categories and seen IDs. setAllClearFlag(true) wipes the coupon table and
 * the seen and held ID lists at once, and getAllClearFlag then reports that reset a single time.
 * The three alarms share request code 0 and differ only by intent type, so autoUpdateStop has to
 * rebuild identical intents to cancel them.
 */
package com.prinevia.toy.GrouponChecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Preference screen built from R.xml.setting; every other member is static and takes a Context
 * only to reach the default SharedPreferences or system services.
 */
public class SettingManager extends PreferenceActivity {
    
    /**
     * Passed to DBManager.getInstance when the reset path opens coupons.db.
     */
    static final int DB_VERSION = 3;
    /**
     * In the shown code, helper and sdb are assigned only inside setAllClearFlag's reset branch,
     * and sdb is closed again there.
     */
    public static DBManager helper;
    public static SQLiteDatabase sdb;
    
    private static final String TAG = "GrouponChecker";
    private static final boolean DEBUG = false;

    private static final String KEY_PRICES = "prices";
    private static final String KEY_RAW_AREA = "raw_area";
    private static final String KEY_RAW_CATEGORY = "raw_category";
    private static final String COUPON_ID = "cid";
    private static final String KEY_AREA_IDS = "area_ids_0";
    private static final String KEY_AREA_FLAGS = "area_flags_0";
    private static final String KEY_KEYWORD = "keyword_0";
    private static final String KEY_NGWORD = "ngword_0";
    private static final String KEY_OLD_IDS = "old_ids_0";
    private static final String KEY_DEL_IDS = "del_ids";
    private static final String KEY_KEEP_IDS = "keep_ids";
    private static final String KEY_MATCHED_IDS = "matched_ids";
    private static final String KEY_UPDATE_WAIT = "update_wait";
    private static final String KEY_AUTO_UPDATE_FLAG = "auto_update_flag";
    private static final String KEY_ALL_CLEAR = "all_clear";
    private static final String KEY_LAST_UPDATE = "lastUpdateTimes";
    private static final String KEY_LAST_JSON = "lastJson";
    private static final String KEY_SOUND = "flag_sound";
    private static final String KEY_LED = "flag_led";
    private static final String KEY_VIB = "flag_vib";
    
    /**
     * Upper bound on how many seen IDs setOldIDs keeps; the newest ones survive.
     */
    private static final int OLD_ID_LENGTH = 50;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. two hours, the fallback interval for getUpdateWait
     * and so for autoUpdateStart.
     */
    private static final long def_wait_time = 2 * 60 * 60 * 1000;
    
    /**
     * Each row is {label, ID}. Row order matters: getAreaFlags maps flag i to row i and discards
     * stored flags whose count differs from the row count, and getAreaIDs uses the first four rows
     * as the default selection.
     */
    private static final String[][] area_items = {
        {"☆配送・Webサービス", "3000_00"},
        {"☆トラベル", "3100_00"},
        {"(東京) 渋谷", "13_22"},
        {"(東京) 原宿･表参道", "13_23"},
        {"(東京) 新宿", "13_09"},
        {"(東京) 六本木･赤坂", "13_08"},
        {"(東京) 恵比寿･広尾", "13_04"},
        {"(東京) 銀座･有楽町", "13_05"},
        {"(東京) 池袋･高田馬場", "13_06"},
        {"(東京) 新橋･品川", "13_24"},
        {"(東京) 丸の内・日本橋", "13_12"},
        {"(東京) 上野･秋葉原･北千住", "13_13"},
        {"(東京) 中野・吉祥寺・立川", "13_25"},
        {"(東京) 町田・八王子", "13_26"},
        {"(東京) 自由が丘・三軒茶屋･二子玉川", "13_20"},
        {"(神奈川) 横浜", "14_01"},
        {"(神奈川) 川崎", "14_02"},
        {"(神奈川) 鎌倉･逗子･葉山", "14_03"},
        {"(神奈川) みなとみらい･元町中華街", "14_04"},
        {"(千葉) 松戸･柏", "12_01"},
        {"(千葉) 千葉･船橋", "12_02"},
        {"(埼玉) 大宮･浦和･川口", "11_03"},
        {"(埼玉) 川越・所沢", "11_04"},
        {"茨城県", "08_00"},
        {"群馬県", "10_00"},
        {"栃木県", "09_00"},
        {"(北海道) 大通り・すすきの", "01_02"},
        {"(北海道) 札幌駅周辺・その他", "01_05"},
        {"青森県", "02_00"},
        {"岩手県", "03_00"},
        {"宮城県", "04_00"},
        {"秋田県", "05_00"},
        {"山形県", "06_00"},
        {"福島県", "07_00"},
        {"山梨県", "19_00"},
        {"長野県", "20_00"},
        {"新潟県", "15_00"},
        {"富山県", "16_00"},
        {"石川県", "17_00"},
        {"福井県", "18_00"},
        {"静岡県", "22_00"},
        {"(愛知) 名古屋駅周辺・尾張", "23_01"},
        {"(愛知) 栄", "23_02"},
        {"(愛知) 名古屋市内・近郊", "23_03"},
        {"(愛知) 三河・その他", "23_04"},
        {"三重県", "24_00"},
        {"岐阜県", "21_00"},
        {"(大阪) 梅田", "27_06"},
        {"(大阪) 淀屋橋･本町", "27_10"},
        {"(大阪) なんば", "27_11"},
        {"(大阪) 心斎橋", "27_12"},
        {"(大阪) 北摂", "27_08"},
        {"(大阪) 京阪", "27_04"},
        {"(大阪) 天王寺・堺・東大阪・八尾", "27_05"},
        {"(京都) 祇園･河原町", "26_01"},
        {"(京都) 四条･烏丸", "26_02"},
        {"(兵庫) 三宮・元町・六甲・御影", "28_02"},
        {"(兵庫) 西宮・宝塚・伊丹・芦屋", "28_03"},
        {"(兵庫) 姫路・須磨", "28_01"},
        {"奈良県", "29_00"},
        {"和歌山県", "30_00"},
        {"滋賀県", "25_00"},
        {"広島県", "34_00"},
        {"岡山県", "33_00"},
        {"島根県", "32_00"},
        {"鳥取県", "31_00"},
        {"山口県", "35_00"},
        {"香川県", "37_00"},
        {"徳島県", "36_00"},
        {"高知県", "39_00"},
        {"愛媛県", "38_00"},
        {"(福岡) 博多", "40_01"},
        {"(福岡) 天神", "40_02"},
        {"(福岡) 福岡その他", "40_05"},
        {"佐賀県", "41_00"},
        {"長崎県", "42_00"},
        {"熊本県", "43_00"},
        {"大分県", "44_00"},
        {"宮崎県", "45_00"},
        {"鹿児島県", "46_00"},
        {"沖縄県", "47_00"},
    };
    
    /**
     * When no category string is stored, getRawCategory joins all of these with ", ", so every one
     * of them passes isMatchCategory.
     */
    private static final String[] category_items = {
        "グルメ", "美容", "美容・健康", "ファッション", "旅行", "レジャー・イベント",
        "スポーツ・フィットネス", "マッサージ・岩盤浴・スパ", "サービス", "レッスン", "生活用品",
        "健康・医療", "フォト・DVD", "ソフトウェア", "学習", "ポイント系", "玩具",
    };
    
    /**
     * Each row is {label, lower bound}. Rows must stay in descending bound order, because
     * isMatchPrice uses each row's bound as the upper limit of the next row.
     */
    private static final String[][] price_items = {
        {"2万円以上", "20000"},
        {"2万~1.5万円", "15000"},
        {"1.5万~1万円", "10000"},
        {"1万~7千円", "7000"},
        {"7千~5千円", "5000"},
        {"5千~3千円", "3000"},
        {"3千~1千円", "1000"},
        {"1千円以下", "0"},
    };
    
    
    /**
     * Only loads the preference screen; no other state is prepared here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
    
    /**
     * Returns the shared table itself rather than a copy, so any change a caller makes is seen by
     * every later reader; the Context is not used.
     */
    public static String[][] getPriceItems(Context context){
        return price_items;
    }
    
    /**
     * With nothing stored, returns every band's lower bound, so "no selection" means all bands. A
     * stored string is split on commas without trimming, so its values must match the table
     * exactly as setPrices joined them.
     */
    public static String[] getPrices(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_PRICES, "");
        String[] st;
        if (data == null || data.length() <= 0) {
            st = new String[price_items.length];
            for (int i = 0; i < price_items.length; i++) {
                st[i] = price_items[i][1];
            }
        }
        else {
            st = data.split(",");
        }
        return st;
    }
    
    /**
     * Builds labels in table order, not stored order; for example, stored "1000,20000" yields the
     * label of the first row followed by that of the seventh. Stored values that match no row are
     * skipped, and the result is null when none match.
     */
    public static String getMsgPrices(Context context){
        String msg = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_PRICES, "");
        if (data == null || data.length() <= 0) {
            msg = price_items[0][0];
            for (int i = 1; i < price_items.length; i++) {
                msg = msg + ", " + price_items[i][0];
            }
            return msg;
        }
        String[] st = data.split(",");
        for (int i = 0; i < price_items.length; i++) {
            for (int j=0; j<st.length; j++){
                if (price_items[i][1].equals(st[j])){
                    if (msg == null) {
                        msg = price_items[i][0];
                    }
                    else {
                        msg = msg + ", " + price_items[i][0];
                    }
                    break;
                }
            }
        }
        return msg;
    }
    
    /**
     * Maps the selected IDs from getAreaIDs (after migration) to labels, keeping selection order
     * and dropping IDs absent from area_items. It then saves the label string and the filtered ID
     * list. If nothing matches, both are written as null, which removes the keys.
     */
    public static String getRawArea(Context context){
        String msg = null;
        String ids = null;
        String[] areaIDs = getAreaIDs(context);
        for (int i = 0; i < areaIDs.length; i++) {
            for (int j=0; j<area_items.length; j++){
                if (areaIDs[i] != null && areaIDs[i].equals(area_items[j][1])){
                    if (msg == null) {
                        msg = area_items[j][0];
                        ids = area_items[j][1];
                    }
                    else {
                        msg = msg + ", " + area_items[j][0];
                        ids = ids + "," + area_items[j][1];
                    }
                }
            }
        }
        // This write-back is what makes getAreaIDs' migrations persist, because getAreaIDs returns
        // its rewritten list without saving it.
        setRawArea(context, msg);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(KEY_AREA_IDS, ids);
        ed.commit();
        return msg;
    }
    
    /**
     * The default "" keeps data non-null; the all-categories fallback is returned but not stored.
     */
    public static String getRawCategory(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_RAW_CATEGORY, "");
        if (data.length() < 1){
            data = category_items[0];
            for (int i = 1; i < category_items.length; i++) {
                data = data + ", " + category_items[i];
            }
            return data;
        }
        return data;
    }
    
    public static String[] getCategoryItems(Context context){
        return category_items;
    }
    
    /**
     * Splits on commas and trims to undo the ", " separator used by getRawCategory's fallback.
     */
    public static String[] getCategory(Context context){
        String data = getRawCategory(context);
        String[] st = null;
        if (data != null && data.length() > 0) {
            st = data.split(",");
            for (int i = 0; i < st.length; i++) {
                st[i] = st[i].trim();
            }
        }
        return st;
    }
    
    /**
     * LED defaults to on, while sound and vibration default to off.
     */
    public static boolean getLedFlag(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean flag = sp.getBoolean(KEY_LED, true);
        return flag;
    }
    
    public static boolean getSoundFlag(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean flag = sp.getBoolean(KEY_SOUND, false);
        return flag;
    }
    
    public static boolean getVibFlag(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean flag = sp.getBoolean(KEY_VIB, false);
        return flag;
    }
    
    public static String[][] getAreaItems(Context context){
        return area_items;
    }
    
    /**
     * Reads the stored selection and rewrites retired IDs into their current replacements. With
     * nothing stored, it selects and saves a default instead.
     */
    public static String[] getAreaIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_AREA_IDS, "");
        String[] areas;
        if (data != null && data.length() > 0) {
            String[] st = data.split(",");
            boolean changeFlag = false;
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < st.length; i++) {
                list.add(st[i]);
            }
            // 旧エリアIDを現行のエリアIDへ置き換える
            if (list.remove("13_03")){
                // One retired ID is replaced by two current ones.
                list.add("13_22");
                list.add("13_23");
            }
            // Because || short-circuits, the second remove runs only when the first ID was absent;
            // the remove inside the block clears the second ID when both were present, so either
            // or both old IDs collapse into a single replacement.
            if (list.remove("13_07") || list.remove("13_11")){
                list.remove("13_11");
                list.add("13_24");
            }
            if (list.remove("04_01") || list.remove("04_02")){
                list.remove("04_02");
                list.add("04_00");
            }
            if (list.remove("22_01") || list.remove("22_02")){
                list.remove("22_02");
                list.add("22_00");
            }
            if (list.remove("27_09")){
                list.add("27_01");
                list.add("27_02");
            }
            if (list.remove("34_01") || list.remove("34_02")){
                list.remove("34_02");
                list.add("34_00");
            }
            if (list.remove("40_03") || list.remove("40_04")){
                list.remove("40_04");
                list.add("40_05");
            }
            // Only this group and the two below set changeFlag, which makes the stored per-row
            // flags get dropped.
            if (list.remove("13_16")){
                list.add("13_25");
                list.add("13_26");
                changeFlag = true;
            }
            if (list.remove("13_18")){
                // 13_25 may already have been added by the step above; removing it before adding
                // keeps that copy from being doubled.
                list.remove("13_25");
                list.add("13_25");
                changeFlag = true;
            }
            if (list.remove("11_01") || list.remove("11_02")){
                list.remove("11_02");
                list.add("11_03");
                list.add("11_04");
                changeFlag = true;
            }
            // The migrated list is returned but not written back here; getRawArea saves a filtered
            // copy.
            areas = list.toArray(new String[0]);
            if (changeFlag){
                // エリア変更時にエリアフラグもリセット
                SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor ed2 = sp2.edit();
                // Putting null removes the key, so the next getAreaFlags call rebuilds its flags
                // from the migrated IDs.
                ed2.putString(KEY_AREA_FLAGS, null);
                ed2.commit();
            }
        }
        else {
            // With nothing stored, the first four rows of area_items are selected and saved, so
            // the next call reads them back.
            areas = new String[]{
                area_items[0][1],
                area_items[1][1],
                area_items[2][1],
                area_items[3][1],
            };
            setAreaIDs(context, areas);
        }
        return areas;
    }

    /**
     * Returns the raw comma string, or "" when unset, without the migration that getAreaIDs
     * applies.
     */
    public static String getRawAreaIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_AREA_IDS, "");
        return data;
    }

    /**
     * Uses the stored flags only when their count equals the area_items row count. Otherwise it
     * derives one flag per row, true when that row's ID is among getAreaIDs. For example,
     * selecting 3000_00 and 13_22 sets rows 0 and 2. Boolean.parseBoolean reads anything other
     * than "true" (ignoring case) as false.
     */
    public static boolean[] getAreaFlags(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_AREA_FLAGS, "");
        boolean[] flags;
        if (data != null && data.length() > 0) {
            String[] st = data.split(",");
            flags = new boolean[st.length];
            for (int i = 0; i < st.length; i++){
                flags[i] = Boolean.parseBoolean(st[i]);
            }
            if (flags.length == area_items.length){
                // 個数がエリア数と一致するときだけ保存値を使う
                return flags;
            }

        }
        String[] areaIDs = getAreaIDs(context);
        flags = new boolean[area_items.length];
        if (areaIDs != null){
            for (int j=0; j<area_items.length; j++){
                flags[j] = false;
                for (int i = 0; i < areaIDs.length; i++) {
                    if (areaIDs[i] != null && areaIDs[i].equals(area_items[j][1])){
                        flags[j] = true;
                        break;
                    }
                }
            }
        }
        else {
            flags = new boolean[area_items.length];
            flags[0] = true;
            for (int i=1; i<area_items.length; i++){
                flags[i] = false;
            }
        }
        return flags;
    }
    
    /**
     * Returns "" when nothing has been saved.
     */
    public static String getLastJSON(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_LAST_JSON, "");
        return data;
    }
    
    /**
     * Counts setLastJSON calls and starts at 0; a full reset leaves it at 1.
     */
    public static int getLastUpdateTimes(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int time = sp.getInt(KEY_LAST_UPDATE, 0);
        return time;
    }
    
    /**
     * Turns the ideographic comma into ",", then splits and trims. Returns null when nothing is
     * stored. split with limit 0 drops trailing empty items, but empty items in the middle (from
     * ",,") remain, and isMatchKeyword skips those.
     */
    public static String[] getKeywords(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_KEYWORD, "");
        String[] st = null;
        data = data.replaceAll("、", ",");
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
            for (int i = 0; i < st.length; i++) {
                st[i] = st[i].trim();
            }
        }
        return st;
    }
    
    /**
     * Applies the same parsing rules as getKeywords to the NG word list.
     */
    public static String[] getNGwords(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_NGWORD, "");
        String[] st = null;
        data = data.replaceAll("、", ",");
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
            for (int i = 0; i < st.length; i++) {
                st[i] = st[i].trim();
            }
        }
        return st;
    }
    
    /**
     * Returns the comma-joined form written by setKeywords, or "" when unset.
     */
    public static String getRawKeywords(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_KEYWORD, "");
        return data;
    }
    
    /**
     * Newest IDs come first, as setOldIDs prepends them. Items are not trimmed, and null is
     * returned when nothing is stored.
     */
    public static String[] getOldIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_OLD_IDS, "");
        String[] st = null;
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
        }
        return st;
    }
    
    /**
     * The deleted, keep and matched lists share one format: a comma-joined string with the newest
     * entries prepended by the matching add method, read back as null when empty.
     */
    public static String[] getDelIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_DEL_IDS, "");
        String[] st = null;
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
        }
        return st;
    }
    
    public static String[] getKeepIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_KEEP_IDS, "");
        String[] st = null;
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
        }
        return st;
    }
    
    public static String[] getMatchedIDs(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sp.getString(KEY_MATCHED_IDS, "");
        String[] st = null;
        if (data != null && data.length() > 0) {
            st = data.split(",", 0);
        }
        return st;
    }
    
    /**
     * Value is in milliseconds, with a default of two hours.
     */
    public static long getUpdateWait(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long time = sp.getLong(KEY_UPDATE_WAIT, def_wait_time);
        return time;
    }
    
    /**
     * Auto update is on unless it has been turned off.
     */
    public static boolean getAutoUpdateFlag(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean flag = sp.getBoolean(KEY_AUTO_UPDATE_FLAG, true);
        return flag;
    }
    
    /**
     * A null or empty array stores null, which removes the key, so getPrices then reports all
     * bands again.
     */
    public static void setPrices(Context context, String[] prices){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String data = null;
        if (prices != null && prices.length > 0){
            data = prices[0];
            for (int i = 1; i < prices.length; i++) {
                data += "," + prices[i];
            }
        }
        ed.putString(KEY_PRICES, data);
        ed.commit();
    }
    
    /**
     * Holds the label string that getRawArea builds; null removes it.
     */
    public static void setRawArea(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(KEY_RAW_AREA, st);
        ed.commit();
    }
    
    public static void setRawCategory(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(KEY_RAW_CATEGORY, st);
        ed.commit();
    }
    
    public static void setLedFlag(Context context, boolean flag){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(KEY_LED, flag);
        ed.commit();
    }
    
    public static void setSoundFlag(Context context, boolean flag){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(KEY_SOUND, flag);
        ed.commit();
    }
    
    public static void setVibFlag(Context context, boolean flag){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(KEY_VIB, flag);
        ed.commit();
    }
    
    /**
     * Stores the flag first; true then also performs the full reset at once, and getAllClearFlag
     * reports it later.
     */
    public static void setAllClearFlag(Context context, boolean flag){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(KEY_ALL_CLEAR, flag);
        ed.commit();
        if (flag){
            // すべてリセット
            // ▼▼▼DBのクーポンをリセット
            helper = DBManager.getInstance(context, "coupons.db", null, DB_VERSION);
            try {
                String sql;
                // Deletes every coupon row whose cid is non-null; rows with a null cid remain.
                sql = "delete from coupons where not " + COUPON_ID + " is null;";
                sdb = helper.getWritableDatabase();
                sdb.execSQL(sql);
                // Lowers SQLite's AUTOINCREMENT counter for coupons, so the next row id becomes
                // one more than the larger of 1 and the highest remaining row id.
                sdb.execSQL("update sqlite_sequence set seq=1 where name='coupons';");
                sdb.close();
                Log.d(TAG, "CouponChecker: DB Reset.");
            } catch (SQLiteException e1) {
                Log.d(TAG, "CouponChecker: SQLiteException. DB reset failed.");    
            }
            // ▲▲▲DBのクーポンをリセット
            ed.putString(KEY_DEL_IDS, "");  // 保留リセット
            ed.putString(KEY_OLD_IDS, null);  // 既読リセット
            setLastJSON(context, "");       // JSONのリセット
            // Re-enables auto update as part of the reset.
            setAutoUpdateFlag(context, true);
            // setLastJSON just raised the counter through its own editor; this put is committed
            // afterwards and overrides that, so the counter ends at 1.
            ed.putInt(KEY_LAST_UPDATE, 1);
            ed.commit();            
        }
    }
    
    /**
     * Prepends the new IDs to the stored list and keeps the first 50. For example, 3 new IDs plus
     * 49 stored ones give 52, so the 2 oldest are dropped. A null or empty argument leaves the
     * stored list unchanged, and duplicates are not removed.
     */
    public static void setOldIDs(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String[] oldIDs = getOldIDs(context);
        String[] newIDs, sa;
        String data;
        if (st != null && st.length() > 0) {
            // Converting full-width spaces lets trim strip them from both ends; spaces around
            // inner commas stay, and isOldID trims only the ID being tested, not the stored items.
            String trimed = st.replaceAll("　", " ");
            trimed = trimed.trim();
            newIDs = trimed.split(",", 0);
            if (oldIDs != null && oldIDs.length > 0) {
                sa = new String[oldIDs.length + newIDs.length];
                System.arraycopy(newIDs, 0, sa, 0, newIDs.length);
                System.arraycopy(oldIDs, 0, sa, newIDs.length, oldIDs.length);
            }
            else {
                sa = newIDs;
            }
            StringBuilder dataSb = new StringBuilder();
            dataSb.append(sa[0]);
            if (sa.length > OLD_ID_LENGTH){
                for (int i = 1; i < OLD_ID_LENGTH; i++) {
                    dataSb.append(",");
                    dataSb.append(sa[i]);
                }
            } else {
                for (int i = 1; i < sa.length; i++) {
                    dataSb.append(",");
                    dataSb.append(sa[i]);
                }
            }
            data = dataSb.toString();
            ed.putString(KEY_OLD_IDS, data);
            ed.commit();            
        }
    }
    
    /**
     * Prepends st to the stored list with no cap or de-duplication; for example, stored "a,b" plus
     * "c" gives "c,a,b". A null or empty argument clears the list instead.
     */
    public static void addDelIDs(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        if (st != null && st.length() != 0) {
            String[] iDs = getDelIDs(context);
            if (iDs != null){
                int i;
                for (i=0; i<iDs.length; i++){
                    st += "," + iDs[i];
                }
            }
            ed.putString(KEY_DEL_IDS, st);
            ed.commit();
        }
        else {
            ed.putString(KEY_DEL_IDS, "");
            ed.commit();
        }
    }
    
    /**
     * Same prepend-or-clear rule as addDelIDs, applied to the keep list.
     */
    public static void addKeepIDs(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        if (st != null && st.length() != 0) {
            String[] iDs = getKeepIDs(context);
            if (iDs != null){
                for (int i=0; i<iDs.length; i++){
                    st += "," + iDs[i];
                }
            }
            ed.putString(KEY_KEEP_IDS, st);
            ed.commit();
        }
        else {
            ed.putString(KEY_KEEP_IDS, "");
            ed.commit();
        }
    }
    
    /**
     * Same prepend-or-clear rule as addDelIDs, applied to the matched list.
     */
    public static void addMatchedIDs(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        if (st != null && st.length() != 0) {
            String[] iDs = getMatchedIDs(context);
            if (iDs != null){
                for (int i=0; i<iDs.length; i++){
                    st += "," + iDs[i];
                }
            }
            ed.putString(KEY_MATCHED_IDS, st);
            ed.commit();
        }
        else {
            ed.putString(KEY_MATCHED_IDS, "");
            ed.commit();
        }
    }
    
    /**
     * Normalises the input so that spaces, full-width spaces, ideographic or full-width commas and
     * newlines all separate words, then stores them comma-joined. For example, "a b、c" becomes "a
     * b,c", splits into "a" and "b,c", and is saved as "a,b,c".
     */
    public static void setKeywords(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String data;
        if (st != null && st.length() > 0) {
            st = st.replaceAll("　", " ");
            st = st.replaceAll("、", ",");
            st = st.replaceAll("，", ",");
            st = st.replaceAll("\n", ",");
            st = st.trim();
            // Each single space separates, so two spaces in a row give an empty item that is
            // stored as ",,".
            String[] tmp = st.split(" ", 0);
            data = tmp[0].trim();
            for (int i = 1; i < tmp.length; i++) {
                data = data + "," + tmp[i].trim();
            }
            ed.putString(KEY_KEYWORD, data);
            ed.commit();
        }
        else {
            // Clearing removes the key; getKeywords then returns null and isMatchKeyword lets
            // every title through.
            ed.putString(KEY_KEYWORD, null);
            ed.commit();
        }
    }
    
    /**
     * Same normalisation as setKeywords; clearing the list makes isPassNGword let every title
     * through.
     */
    public static void setNGwords(Context context, String st){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String data;
        if (st != null && st.length() > 0) {
            st = st.replaceAll("　", " ");
            st = st.replaceAll("、", ",");
            st = st.replaceAll("，", ",");
            st = st.replaceAll("\n", ",");
            st = st.trim();
            String[] tmp = st.split(" ", 0);
            data = tmp[0].trim();
            for (int i = 1; i < tmp.length; i++) {
                data = data + "," + tmp[i].trim();
            }
            ed.putString(KEY_NGWORD, data);
            ed.commit();
        }
        else {
            ed.putString(KEY_NGWORD, null);
            ed.commit();
        }
    }
    
    /**
     * A null or empty array removes the key, so the next getAreaIDs call falls back to the first
     * four rows.
     */
    public static void setAreaIDs(Context context, String[] areas){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String data = null;
        if (areas != null && areas.length > 0){
            data = areas[0];
            for (int i = 1; i < areas.length; i++) {
                data += "," + areas[i];
            }
        }
        ed.putString(KEY_AREA_IDS, data);
        ed.commit();
    }

    /**
     * Stores "true,false,..." in row order; getAreaFlags reads it back only while the count equals
     * the area_items row count.
     */
    public static void setAreaFlags(Context context, boolean[] flags){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        String data = null;
        if (flags != null){
            data = flags[0] + "";
            for (int i = 1; i < flags.length; i++) {
                data += "," + flags[i];
            }
        }
        ed.putString(KEY_AREA_FLAGS, data);
        ed.commit();
    }
    
    /**
     * Raises the update counter before saving, so every save counts, including the "" that the
     * reset writes.
     */
    public static void setLastJSON(Context context, String json){
        addLastUpdateTimes(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(KEY_LAST_JSON, json);
        ed.commit();
    }
    
    /**
     * Reads and writes with separate calls, adding one to the stored count with 0 as the starting
     * value.
     */
    public static void addLastUpdateTimes(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int time = sp.getInt(KEY_LAST_UPDATE, 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(KEY_LAST_UPDATE, time+1);
        ed.commit();
    }
    
    public static void setAutoUpdateFlag(Context context, boolean flag){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(KEY_AUTO_UPDATE_FLAG, flag);
        ed.commit();
        return;
    }
    
    /**
     * autoUpdateStart reads this value only when it schedules, so a new wait takes effect the next
     * time that method runs.
     */
    public static void setUpdateWait(Context context, long wait){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(KEY_UPDATE_WAIT, wait);
        ed.commit();
        return;
    }
    
    /**
     * Returns true when the price falls in any selected band, and false for a null price or an
     * empty selection.
     */
    public static boolean isMatchPrice(Context context, String target_Str){
        boolean flag = false;
        if (target_Str != null) {
            // Integer.parseInt throws NumberFormatException for text that is not a plain integer,
            // before any setting is read.
            int targetPrice = Integer.parseInt(target_Str);
            String[] validPrices = getPrices(context);
            if (validPrices == null || validPrices.length == 0){
                return flag;
            }           
            // A selection as long as the table is treated as all bands selected, so any price
            // passes.
            if (validPrices.length == price_items.length) {
                flag = true;
                return flag;
            }
            // Serves as the upper limit for the first band, which has no upper bound of its own.
            int maxPrice = 100000000;
            int lowPrice;
            for (int i = 0; i < price_items.length; i++) {
                lowPrice = Integer.parseInt(price_items[i][1]);
                // Both ends are inclusive, so a price on a boundary fits two bands. For example,
                // 15000 fits the 15000 band and then, with maxPrice at 15000, the 10000 band. A
                // price of 12000 skips 20000 and 15000, then fits the 10000 band.
                if (targetPrice >= lowPrice && targetPrice <= maxPrice){
                    for (int j=0; j<validPrices.length; j++){
                        if (price_items[i][1].equals(validPrices[j])){
                            flag = true;
                            return flag;
                        }
                    }
                }
                // The current bound becomes the upper limit for the next, lower band.
                maxPrice = lowPrice;
            }
        }
        return flag;
    }

    /**
     * Read and consume: when the flag is set, it is cleared at once (false performs no reset), so
     * true is reported only once after each reset.
     */
    public static boolean getAllClearFlag(Context context) {
        boolean flag = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        flag = sp.getBoolean(KEY_ALL_CLEAR, false);
        if (flag){
            setAllClearFlag(context, false);
            flag = true;
        }
        return flag;
    }
    
    /**
     * Compares the trimmed ID against each stored seen ID, ignoring case; false for a null ID or
     * an empty list.
     */
    public static boolean isOldID(Context context, String id){
        boolean flag = false;
        String iD;
        String[] oldIDs = getOldIDs(context);
        if (id==null || oldIDs == null || oldIDs.length == 0){
            return flag;
        }
        int i;
        iD = id.trim();
        for (i=0; i<oldIDs.length; i++){
            if (iD.equalsIgnoreCase(oldIDs[i])){
                flag = true;
                return flag;
            }
        }
        return flag;
    }
    
    /**
     * Case-sensitive substring test against each keyword, skipping empty items. With no keywords
     * every title matches, while a null title never does.
     */
    public static boolean isMatchKeyword(Context context, String target_Str){
        boolean flag = false;
        if (target_Str != null) {
            String[] key = SettingManager.getKeywords(context);
            if (key == null || key.length < 1){
                flag = true;
                return flag;
            }
            for (int i=0; i<key.length; i++){
                if (key[i] != null && key[i].length()>0 && target_Str.indexOf(key[i]) >= 0)
                {
                    flag = true;
                    return flag;
                }
            }
        }
        return flag;
    }
    
    /**
     * Returns false as soon as any NG word occurs in the title, and true when none does or none
     * are set; a null title returns false.
     */
    public static boolean isPassNGword(Context context, String target_Str){
        boolean flag = false;
        if (target_Str != null) {
            String[] key = SettingManager.getNGwords(context);
            if (key == null || key.length < 1){
                flag = true;
                return flag;
            }
            for (int i=0; i<key.length; i++){
                if (key[i] != null && key[i].length()>0 && target_Str.indexOf(key[i]) >= 0)
                {
                    flag = false;
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }
    
    /**
     * Tests the reverse direction, whether a stored category contains the deal's category text, so
     * a shorter name also matches a longer category that includes it; false when no categories are
     * stored.
     */
    public static boolean isMatchCategory(Context context, String target_Str){
        boolean flag = false;
        if (target_Str != null) {
            String[] key = SettingManager.getCategory(context);
            if (key == null || key.length < 1){
                return flag;
            }
            for (int i=0; i<key.length; i++){
                if (key[i] != null && key[i].length()>0 && key[i].indexOf(target_Str) >= 0)
                {
                    flag = true;
                    return flag;
                }
            }
            return flag;
        }
        return flag;
    }
    
    /**
     * Arms the repeating "auto" alarm that starts at a random minute of a later hour and repeats
     * every getUpdateWait interval.
     */
    public static void autoUpdateStart(Context thisContext){
        AlarmManager am = (AlarmManager)thisContext.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(thisContext, DoUpdateReceiver.class);
        // PendingIntent matching ignores extras but compares the type, so "auto" keeps this alarm
        // apart from the two "ontime" alarms that share request code 0.
        intent.putExtra("flag",-1);
        intent.setType("auto");
        PendingIntent sender = PendingIntent.getBroadcast(thisContext, 0, intent, 0);
        // Cancels any alarm armed earlier with an equal intent before this one is set.
        am.cancel(sender);
        long interval = getUpdateWait(thisContext);        
        long currentTimeMillis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeMillis);
        // Only the minutes are cleared; seconds and milliseconds keep their current values.
        cal.set(Calendar.MINUTE, 0);
        // 2~58分遅らせる
        Random rand = new Random();
        // nextInt(3,360,000) gives 0 to 3,359,999 ms; adding 120,000 gives an offset of 2 to just
        // under 58 minutes.
        int adj = rand.nextInt(56*60*1000) + 2*60*1000;
        // For example, at 10:37:15 with a two-hour wait and a 30-minute offset: 10:00:15 plus 30
        // minutes plus 2 hours gives a first alarm at 12:30:15, then one every two hours.
        cal.setTimeInMillis(cal.getTimeInMillis() + adj + interval);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, sender);
        return;
    }
    
    /**
     * Arms two daily alarms around noon, the second 10 minutes after the first.
     */
    public static void autoOnTimeUpdateStart(Context thisContext){
        AlarmManager am = (AlarmManager)thisContext.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag",2);
        intent.setType("ontime");
        // Both noon alarms use request code 0 and are told apart only by type, "ontime" versus
        // "ontime2".
        PendingIntent sender = PendingIntent.getBroadcast(thisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);

        intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag",2);
        intent.setType("ontime2");
        PendingIntent sender2 = PendingIntent.getBroadcast(thisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender2);

        long interval = 24 * 60 * 60 * 1000;
        long currentTimeMillis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeMillis);
        // Hours after 12 move to the next day. Hours 0 to 12 keep today, including 12:40, when
        // today's start time may already have passed.
        if (cal.get(Calendar.HOUR_OF_DAY) > 12){
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 12);
        }
        else{
            cal.set(Calendar.HOUR_OF_DAY, 12);
        }
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 12時21分に設定
        Random rand = new Random();
        // 0~10分遅らせる
        int adj = 21*60*1000 + rand.nextInt(10*60*1000);
        // Adds 21 minutes plus 0 to 10 minutes, so the first alarm falls between 12:21:00 and just
        // before 12:31:00.
        cal.setTimeInMillis(cal.getTimeInMillis() + adj);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, sender);
        // The second alarm repeats daily, 10 minutes after the first.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 10*60*1000, interval, sender2);
        return;
    }
    
    /**
     * Runs the reset first, so the coupon table and ID lists are cleared before the alarms are
     * armed and the immediate check is sent.
     */
    public static void ResetAndUpdateStart(Context thisContext){        
        setAllClearFlag(thisContext, true);
        Log.d(TAG, "SettingManager: Rest all notifications.");
        autoUpdateStart(thisContext);
        autoOnTimeUpdateStart(thisContext);
        updateNow(thisContext);
        return;
    }
    
    /**
     * Rebuilds each intent with the same class, type and request code, since that is what
     * PendingIntent matching compares; the extras and the differing flags do not affect which
     * alarm is cancelled.
     */
    public static void autoUpdateStop(Context thisContext){
        Intent intent;
        PendingIntent sender;
        AlarmManager am;

        // 自動チェック解除
        intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag",-1);
        intent.setType("auto");
        sender = PendingIntent.getBroadcast(thisContext, 0, intent, 0);
        am = (AlarmManager)thisContext.getSystemService(ALARM_SERVICE);
        am.cancel(sender);

        // 定時チェック解除
        intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag",2);
        intent.setType("ontime");
        sender = PendingIntent.getBroadcast(thisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);

        // 定時チェック(2回目)解除
        intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag",2);
        intent.setType("ontime2");
        PendingIntent sender2 = PendingIntent.getBroadcast(thisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender2);

        Log.d(TAG, "SettingManager: Stop coupon notifications.");
        return;
    }
    
    /**
     * Sends the "now" broadcast immediately rather than through AlarmManager, so no alarm state
     * changes.
     */
    public static void updateNow(Context thisContext){
        Log.d(TAG, "SettingManager: Check new deals now.");
        Intent intent = new Intent(thisContext, DoUpdateReceiver.class);
        intent.putExtra("flag", 1);
        intent.setType("now");
        thisContext.sendBroadcast(intent);
    }

}
