package com.prinevia.toy.GrouponChecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import dealapi.DealApiServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared test set-up: a fresh process state, the deal API stand-in, and the coupons table. */
final class TestData {
    static final File SAMPLE = new File("stubs/api/sample-deals.json");
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static DealApiServer server;

    private TestData() {
    }

    /** Puts the app's process-wide state back as a new process would have it. */
    static void reset() throws Exception {
        // m_instance is static and outlives a test; the old DBManager is closed before the field
        // is cleared so its database is not left open.
        Field instance = DBManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DBManager) instance.get(null)).close();
        }
        instance.set(null, null);
        // These statics keep their values between tests in one JVM, so each is put back here.
        CouponListActivity.sortFlag = 0;
        for (Class<?> screen : new Class<?>[] {CouponListActivity.class, CouponChecker.class}) {
            Field smartBanner = screen.getDeclaredField("SMART_BANNER_FLAG");
            smartBanner.setAccessible(true);
            smartBanner.set(null, true);
        }
        // ZONE was read when this class loaded, before any atHour call changed the default.
        TimeZone.setDefault(ZONE);
        // Stopping frees the ports; the JVM proxy properties stay set until the next serve.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the deal API stand-in on the data file and points the HTTPS proxy setting at it. */
    static void serve(File data) throws IOException {
        // Port 0 lets the system pick a free proxy port; useAsProxy then writes it to the JVM's
        // settings.
        server = new DealApiServer(data, 0);
        server.useAsProxy();
    }

    /**
     * Call only after serve: with no server running this throws NullPointerException.
     */
    static void stopServing() throws IOException {
        server.stop();
        server = null;
    }

    /** Writes a data file for the stand-in: coupons, then affiliate entries as {original url, url, priority}. */
    static File data(File file, JSONObject[] coupons, String[]... affiliates) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] affiliate : affiliates) {
            list.put(new JSONObject().put("coupon_original_url", affiliate[0]).put("coupon_url", affiliate[1])
                    .put("priority", affiliate[2]));
        }
        JSONObject all = new JSONObject().put("coupons", new JSONArray(Arrays.asList(coupons))).put("affiliates", list);
        Files.write(file.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A coupon of the API in area 13_22 (渋谷); its buy_url ends in the five-digit id. */
    static JSONObject coupon(String id, String category, int price, int fixedPrice, String buyFlag, String title)
            throws JSONException {
        // For id "00001": cid "900001" and buy_url ending "/00001". Prices go in as strings, so
        // 1500 becomes "1500".
        return new JSONObject().put("code", "13_22").put("cid", "9" + id).put("title", title)
                .put("sub_title", "サブタイトル").put("buy_url", "http://deals.example/test/" + id)
                .put("buy_flg", buyFlag).put("fixed_price", "" + fixedPrice).put("price", "" + price)
                .put("buy_cnt", "10").put("area_name", "東京 渋谷").put("shop_name", "店" + id)
                .put("note", "説明").put("recommend", "おすすめ").put("category_name", category)
                .put("expire", "2030-01-01 12:00:00");
    }

    /** Sends a check as the settings screen does, and runs it. */
    static void check(Context context) {
        SettingManager.updateNow(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The last broadcast that the app sent. */
    static Intent lastBroadcast(Context context) {
        List<Intent> sent = shadowOf((Application) context.getApplicationContext()).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing was sent.
        return sent.get(sent.size() - 1);
    }

    /** The coupons table, one line of the given columns per row, by cid. */
    static List<String> rows(Context context, String columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = DBManager.getInstance(context, DBManager.DB, null, DBManager.DB_VERSION).getReadableDatabase()
                .rawQuery("select " + columns + " from coupons order by cid", null);
        while (c.moveToNext()) {
            // A null first column throws here; a null later one is written as "null".
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /** Makes the local time of day fall in the given hour, whatever the real time. */
    static void atHour(int hour) {
        // Java's % can be negative, hence the second +24 and %24. Hour 9 at 20:xx UTC: (9-20)%24
        // is -11, and +24 gives 13.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets above 12 wrap to negative, keeping the zone within GMT-11..GMT+12: 13 becomes
        // GMT-11, and 20-11 is 9.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }
}
