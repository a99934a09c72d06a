/*
 * Drives the coupon list screen under Robolectric. Rows are written straight into the coupons
 * table with store, a later launch is simulated with launch, and the adapter's rows and views are
 * read back through cids, row, icon and label. Tests cover the first-launch detour to settings,
 * which rows appear and in what order, the time label, icon and new marker of each row, the sort
 * dialog and menu, the refresh and reset actions, opening a coupon page, and the move to settings
 * when saved area IDs are retired. Some tests build a CouponAdapter directly over hand-made
 * CouponStatus items instead of going through the database.
 */
package com.prinevia.toy.GrouponChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {
    /**
     * One minute in milliseconds, used to place end times relative to now.
     */
    private static final long MINUTE = 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts from TestData.reset; store and launch then add only what that test
        // needs.
        TestData.reset();
    }

    /** Stores a row of the coupons table: cid, then column names and values over the defaults. */
    private void store(String cid, Object... columns) {
        // Defaults: shop and coupon text built from the cid, a buy_url, flag 0, time now, endtime
        // -1 for no end, priority 0 and not new.
        ContentValues row = new ContentValues();
        row.put("cid", cid);
        row.put("msg1", "店" + cid);
        row.put("msg2", "クーポン" + cid);
        row.put("buy_url", "http://deals.example/coupon/" + cid);
        row.put("flag", 0);
        row.put("time", System.currentTimeMillis());
        row.put("endtime", -1);
        row.put("priority", 0);
        row.put("newflag", 0);
        // Overrides come as name and value pairs, each stored as text through String.valueOf, so a
        // value such as "true" lands as a string. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        // Inserts into DBManager.TABLE of the database named DBManager.DB, which the activity
        // reads when it is launched.
        DBManager.getInstance(app, DBManager.DB, null, DBManager.DB_VERSION).getWritableDatabase()
                .insert(DBManager.TABLE, null, row);
    }

    /** A later launch: settings saved once, as the first launch leaves them. */
    private CouponListActivity launch() {
        // Both calls are made for their effect on saved settings; the value returned by getRawArea
        // is dropped.
        SettingManager.addLastUpdateTimes(app);
        SettingManager.getRawArea(app);
        return Robolectric.buildActivity(CouponListActivity.class).setup().get();
    }

    /**
     * Coupon IDs in adapter order, which is the order the screen shows.
     */
    private static List<String> cids(CouponListActivity list) {
        List<String> cids = new ArrayList<String>();
        ListAdapter rows = list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            cids.add(((CouponStatus) rows.getItem(i)).getCouponId());
        }
        return cids;
    }

    private static View row(CouponListActivity list, int position) {
        // A null convertView asks the adapter for a new row view instead of reusing one.
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static int icon(View row) {
        // The resource ID the row's icon drawable was created from, so icons can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId();
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.timeText)).getText().toString();
    }

    @Test
    public void firstLaunchOpensSettingsAndLaterLaunchShowsPlaceholderRow() {
        // The first launch finishes at once, starts CouponChecker and shows a toast. It also
        // leaves the state that turns the next launch into a later one.
        ActivityController<CouponListActivity> first = Robolectric.buildActivity(CouponListActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponChecker.class.getName(), settings.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("欲しいクーポンの条件を登録し、「自動チェックON」をクリックして下さい。"));

        // No rows are stored, so the list shows a single placeholder item instead of being empty.
        CouponListActivity later = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        assertFalse(later.isFinishing());
        ListAdapter rows = later.getListAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("表示可能なクーポンがありません。", ((CouponStatus) rows.getItem(0)).getMsg1());
    }

    @Test
    public void smartBannerWithNoFillIsRetriedOnceAsABannerOnANewView() throws Exception {
        CouponListActivity list = launch();
        ViewGroup ad = (ViewGroup) list.findViewById(R.id.admob);
        assertEquals(1, ad.getChildCount());
        // Reflection reads the flag: getDeclaredField finds it whatever its access, setAccessible
        // opens it, and get(null) works because it is static. It must read false after launch.
        Field smartBanner = CouponListActivity.class.getDeclaredField("SMART_BANNER_FLAG");
        smartBanner.setAccessible(true);
        assertFalse((Boolean) smartBanner.get(null));
    }

    @Test
    public void laterLaunchListsStoredRowsNewestFirstWithoutDroppedOnes() {
        // Rows with flag -2 are left out and rows with flag -1 stay. Rows come back in reverse
        // order of insertion, so 00003 comes before 00001.
        store("00001");
        store("00002", "flag", -2);
        store("00003", "flag", -1);

        assertEquals(Arrays.asList("00003", "00001"), cids(launch()));
    }

    @Test
    public void rowsShowTimeLabelIconAndNewMarker() {
        // 00001 has the highest priority, 00002 is sold out with max equal to sold, and 00003 is
        // new, has priority 43 and ends in 150 minutes.
        store("00001", "priority", 100);
        store("00002", "max", 300, "sold", 300, "newflag", 1);
        store("00003", "priority", 43, "endtime", System.currentTimeMillis() + 150 * MINUTE, "newflag", 1);
        CouponListActivity list = launch();

        // Row 0 is 00003, the last stored. Its 150 minutes left show as whole hours, 2; priority
        // 43 gives the hot icon; newflag 1 shows the marker line.
        View hot = row(list, 0);
        assertEquals("残2時間", label(hot));
        assertEquals(R.drawable.hot_icon, icon(hot));
        assertEquals(View.VISIBLE, hot.findViewById(R.id.lineView).getVisibility());
        // Row 1 is 00002. Sold equal to max labels it sold out and gives the old icon, and its
        // marker stays hidden although newflag is 1.
        View soldOut = row(list, 1);
        assertEquals("【売切】", label(soldOut));
        assertEquals(R.drawable.old_icon, icon(soldOut));
        assertEquals(View.INVISIBLE, soldOut.findViewById(R.id.lineView).getVisibility());
        assertEquals("店00003", ((TextView) hot.findViewById(R.id.toptext)).getText().toString());
    }

    @Test
    public void timeLabelFollowsEndTimeAndSales() {
        long now = System.currentTimeMillis();
        // Each case gives end time, max, sold and the expected label. A near end time wins over
        // the sales count, as the last two cases show with 250 sold. With max 1 and 300 sold, the
        // label follows sales and does not say sold out.
        Object[][] cases = {
            {now + 30 * MINUTE, 0, 0, "残30分"}, {now + 5 * MINUTE, 0, 0, "残5分!"}, {now - 2 * MINUTE, 0, 0, "【終了】"},
            {-1L, 0, 200, "人気！"}, {-1L, 0, 1000, "大人気！"}, {-1L, 0, 2000, "超人気!!"},
            {-1L, 1, 300, "人気！"}, {now + 5 * MINUTE, 0, 250, "残5分!"}, {now - 2 * MINUTE, 0, 250, "【終了】"},
        };
        ArrayList<CouponStatus> items = new ArrayList<CouponStatus>();
        for (Object[] c : cases) {
            CouponStatus item = new CouponStatus();
            item.setEndtime((Long) c[0]);
            item.setMax((Integer) c[1]);
            item.setSold((Integer) c[2]);
            // Every case has time set to now; only the extra item below is dated two days back.
            item.setTime(now);
            items.add(item);
        }
        // An item with no end time and no sales, posted two days ago, is labelled with a month/day
        // date, which is checked loosely by the pattern below.
        CouponStatus old = new CouponStatus();
        old.setEndtime(-1L);
        old.setTime(now - 2 * 24 * 60 * MINUTE);
        items.add(old);
        // The adapter is built directly over these items, so no database or activity is involved.
        CouponAdapter adapter = new CouponAdapter(app, R.layout.coupon_row, items);

        for (int i = 0; i < cases.length; i++) {
            assertEquals("case " + i, cases[i][3], label(adapter.getView(i, null, null)));
        }
        assertTrue(label(adapter.getView(cases.length, null, null)).matches("\\d{1,2}/\\d{2}"));
    }

    @Test
    public void iconFollowsFlagPriorityAndEnd() {
        // Each case gives flag, priority and the expected icon. With flag 0, priority 42 is normal
        // and 43 is hot; flag 1 shows the app icon, flag 2 is hot, and negative flags are old.
        int[][] cases = {{0, 42, R.drawable.normal_icon}, {0, 43, R.drawable.hot_icon}, {1, 0, R.drawable.icon},
            {2, 0, R.drawable.hot_icon}, {-1, 0, R.drawable.old_icon}, {-2, 0, R.drawable.old_icon}};
        ArrayList<CouponStatus> items = new ArrayList<CouponStatus>();
        for (int[] c : cases) {
            CouponStatus item = new CouponStatus();
            item.setFlag(c[0]);
            item.setPriority(c[1]);
            item.setEndtime(-1L);
            items.add(item);
        }
        // Flag 1 with an end two minutes in the past gives the old icon, so a passed end time
        // overrides the flag.
        CouponStatus ended = new CouponStatus();
        ended.setFlag(1);
        ended.setEndtime(System.currentTimeMillis() - 2 * MINUTE);
        items.add(ended);
        CouponAdapter adapter = new CouponAdapter(app, R.layout.coupon_row, items);

        for (int i = 0; i < cases.length; i++) {
            assertEquals("case " + i, cases[i][2], icon(adapter.getView(i, null, null)));
        }
        assertEquals(R.drawable.old_icon, icon(adapter.getView(cases.length, null, null)));
    }

    @Test
    public void rowsAtTheHighestPriorityRiseToAThousandAndNewFlagReadsOneOrTrue() {
        // Priorities are 10, 50, 50 and 20, and both rows at 50, the highest, read as 1000. New
        // flags are stored as text: "true" and "TRUE" read true, "0" reads false and "1" reads
        // true.
        store("00001", "priority", 10, "newflag", "true");
        store("00002", "priority", 50, "newflag", "TRUE");
        store("00003", "priority", 50, "newflag", "0");
        store("00004", "priority", 20, "newflag", "1");
        ListAdapter rows = launch().getListAdapter();

        // Expected values are in list order, the reverse of insertion: 00004, 00003, 00002, 00001.
        int[] priorities = {20, 1000, 1000, 10};
        boolean[] newFlags = {true, false, true, true};
        for (int i = 0; i < 4; i++) {
            assertEquals(priorities[i], ((CouponStatus) rows.getItem(i)).getPriority());
            assertEquals(newFlags[i], ((CouponStatus) rows.getItem(i)).getNewFlag());
        }
    }

    @Test
    public void sortDialogAndMenuReorderRowsAndNameTheOrder() {
        // Prices and end times run in different orders, so each sort gives a distinct list.
        store("00001", "price", 3000, "endtime", 300);
        store("00002", "price", 1000, "endtime", 100);
        store("00003", "price", 2000, "endtime", 200);
        CouponListActivity list = launch();

        // A short tap opens the sort dialog. Item 2 sorts by price, highest first, and names the
        // order in the title.
        list.findViewById(R.id.button_back).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("00001", "00003", "00002"), cids(list));
        assertEquals("クーポンウォッチ(価格順)", list.getTitle().toString());

        // No options menu has been built yet. A long tap on the same button opens it with the
        // current order checked.
        assertNull(shadowOf(list).getOptionsMenu());
        list.findViewById(R.id.button_back).performLongClick();
        Menu menu = shadowOf(list).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_sort_price).isChecked());
        // The end-time sort puts the soonest first: 100, 200, 300.
        menu.performIdentifierAction(R.id.menu_sort_endtime, 0);
        assertEquals(Arrays.asList("00002", "00003", "00001"), cids(list));
        assertEquals("クーポンウォッチ(終了間近順)", list.getTitle().toString());
        // The default order goes back to reverse insertion and the plain title.
        menu.performIdentifierAction(R.id.menu_sort_def, 0);
        assertEquals(Arrays.asList("00003", "00002", "00001"), cids(list));
        assertEquals("クーポンウォッチ", list.getTitle().toString());
    }

    @Test
    public void sortOrdersBreakTiesByPriorityAndRecommendedByPrice() {
        // 00001 and 00002 tie on price, discount, end time and area and differ only in priority.
        // Under each of those four orders the higher priority, 5, must come first.
        store("00001", "price", 1000, "waribiki", 500, "endtime", 100, "area", "渋谷", "priority", 1);
        store("00002", "price", 1000, "waribiki", 500, "endtime", 100, "area", "渋谷", "priority", 5);
        store("00003", "price", 2000, "priority", 9);
        store("00004", "price", 3000, "priority", 9);
        CouponListActivity list = launch();
        list.openOptionsMenu();
        Menu menu = shadowOf(list).getOptionsMenu();

        int[] orders = {R.id.menu_sort_price, R.id.menu_sort_waribiki, R.id.menu_sort_endtime, R.id.menu_sort_area};
        for (int order : orders) {
            menu.performIdentifierAction(order, 0);
            List<String> cids = cids(list);
            assertTrue(cids.toString(), cids.indexOf("00002") < cids.indexOf("00001"));
        }
        // Under the priority sort, 00004 and 00003 share the top priority and are ordered by
        // price, 3000 before 2000, ahead of 00002 and 00001.
        menu.performIdentifierAction(R.id.menu_sort_priority, 0);
        assertEquals(Arrays.asList("00004", "00003", "00002", "00001"), cids(list));
    }

    @Test
    public void refreshSendsACheckAndRebuildsTheListAfterTheWait() throws Exception {
        TestData.serve(TestData.SAMPLE);
        CouponListActivity list = launch();

        // Refresh shows the progress view at once. Thirty seconds of looper time let the check
        // finish and the list be rebuilt, which hides the view and shows a completion toast.
        list.findViewById(R.id.button_refresh).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(Arrays.asList("10005", "10003", "10002", "10001"), cids(list));
        assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());
        assertEquals("クーポンのチェックが完了しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuResetsHistoryOpensSettingsAndSearchesTheMarket() {
        store("00001");
        CouponListActivity list = launch();
        list.openOptionsMenu();
        Menu menu = shadowOf(list).getOptionsMenu();

        // Reset empties the coupons table and sends a new check.
        menu.performIdentifierAction(R.id.menu_reset, 0);
        assertTrue(TestData.rows(app, "cid").isEmpty());
        assertEquals(DoUpdateReceiver.class.getName(), TestData.lastBroadcast(app).getComponent().getClassName());

        // getNextStartedActivity removes what it returns, so the market intent has to be read
        // before the settings one.
        menu.performIdentifierAction(R.id.menu_market, 0);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:\"Sample Studio\"", market.getDataString());

        menu.performIdentifierAction(R.id.menu_setting, 0);
        assertEquals(CouponChecker.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void tappingARowShowsItsPageInWebViewer() {
        // A buy_url of its own shows that the viewer loads this row's URL.
        store("00001", "buy_url", "http://deals.example/ac/00001");
        CouponListActivity list = launch();

        row(list, 0).performClick();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), open.getComponent().getClassName());
        // The captured intent is replayed to build WebViewer, whose content view is the WebView,
        // so it is the content frame's first child.
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, open).setup().get();
        ViewGroup page = viewer.findViewById(android.R.id.content);
        assertEquals("http://deals.example/ac/00001", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void retiredAreaIdsOpenTheSettingsScreen() {
        // 13_03 is one of the retired IDs that SettingManagerTest shows being replaced.
        SettingManager.addLastUpdateTimes(app);
        SettingManager.setAreaIDs(app, new String[] {"13_03"});
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();

        // One second of looper time runs posted work before the toast, the start of CouponChecker
        // and the finishing are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(ShadowToast.showedToast("エリア情報が更新されています！"));
        assertEquals(CouponChecker.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
