/*
 * Exercises the coupon check run through DoUpdateReceiver. TestData serves a coupon feed and
 * TestData.check runs a check against it; the test then reads the coupons table through rows and
 * the posted notifications through the shadow manager. Tests cover what is stored and with which
 * flag, priority and link, how a second check updates and deletes rows, which filters drop
 * coupons, how many notifications are posted, the night-time and empty-answer cases, and the
 * alarms set at boot.
 */
package com.prinevia.toy.GrouponChecker;

import static com.prinevia.toy.GrouponChecker.TestData.coupon;
import static com.prinevia.toy.GrouponChecker.TestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DoUpdateReceiverTest {
    /**
     * Holds the feed files written by TestData.data; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the notification manager, used to count notifications and fetch them by id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        // Hour 10 is daytime; the night test shows that a check at hour 4 stores nothing.
        TestData.atHour(10);
    }

    @Test
    public void checkStoresMatchingCouponsAndNotifies() throws Exception {
        TestData.serve(TestData.SAMPLE);
        SettingManager.setSoundFlag(app, true);
        SettingManager.setVibFlag(app, true);

        // 10004 is not stored. 10002 and 10003 get flag 2 and their ac link; the others get flag 0
        // and their own coupon link.
        TestData.check(app);

        assertEquals(Arrays.asList("10001 0 http://deals.example/coupon/10001", "10002 2 http://deals.example/ac/10002",
                "10003 2 http://deals.example/ac/10003", "10005 0 http://deals.example/coupon/10005"),
                rows(app, "cid, flag, buy_url"));
        // Six notifications: one per stored coupon keyed by its cid, plus the summary with id 1
        // and the alert with id 0.
        assertEquals(6, notifications.size());
        // A coupon's notification opens WebViewer with that coupon's buy_url as an extra.
        Intent open = shadowOf(notifications.getNotification(10003).contentIntent).getSavedIntent();
        assertEquals(WebViewer.class.getName(), open.getComponent().getClassName());
        assertEquals("http://deals.example/ac/10003", open.getStringExtra("buy_url"));
        assertEquals("新着クーポンが\"4件\"あります。",
                notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification alert = notifications.getNotification(0);
        // Sound and vibration are both on, so the alert uses all three defaults and a green LED.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, alert.defaults);
        assertEquals(Color.GREEN, alert.ledARGB);
    }

    @Test
    public void secondCheckUpdatesRowsAndDeletesCouponsNoLongerServed() throws Exception {
        // kept stays in the feed; gone is left out of it at the second check.
        JSONObject kept = coupon("20001", "グルメ", 2000, 4000, "YES", "ランチ");
        JSONObject gone = coupon("20002", "グルメ", 3000, 6000, "YES", "ディナー");
        File data = TestData.data(folder.newFile(), new JSONObject[] {kept, gone});
        TestData.serve(data);
        TestData.check(app);
        assertNotNull(notifications.getNotification(20002));
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Every notification except 20002 is cancelled. The final count of zero then shows both
        // that deleting a coupon removes its notification and that an update posts nothing new.
        manager.cancel(20001);
        manager.cancel(1);
        manager.cancel(0);

        kept.put("price", "1500");
        TestData.data(data, new JSONObject[] {kept});
        TestData.check(app);

        // The row is rewritten: msg2 shows the new price with a thousands separator, and the row
        // stays new.
        assertEquals(Collections.singletonList("20001 【1,500円】ランチ 1"), rows(app, "cid, msg2, newflag"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void soldOutCategoryPriceAndKeywordFiltersDropCoupons() throws Exception {
        // Filters: two categories, the 3000 band reaching 5000, and two keywords split on a
        // full-width space.
        SettingManager.setRawCategory(app, "グルメ, 旅行");
        SettingManager.setPrices(app, new String[] {"3000"});
        SettingManager.setKeywords(app, "焼肉　寿司");
        JSONObject inNote = coupon("30005", "旅行", 3500, 4000, "YES", "温泉");
        inNote.put("note", "夕食は寿司");
        // 30002 is marked NO, 30003 is outside the categories, 30004 costs 5001, above the band,
        // and 30006 has no keyword. 30005 matches only through its note, so notes are searched
        // too.
        TestData.serve(TestData.data(folder.newFile(), new JSONObject[] {
                coupon("30001", "グルメ", 4000, 8000, "YES", "焼肉ランチ"),
                coupon("30002", "グルメ", 4000, 8000, "NO", "焼肉ディナー"),
                coupon("30003", "美容", 4000, 8000, "YES", "焼肉エステ"),
                coupon("30004", "グルメ", 5001, 8000, "YES", "焼肉コース"),
                coupon("30006", "グルメ", 4000, 8000, "YES", "パスタ"),
                inNote}));

        TestData.check(app);

        assertEquals(Arrays.asList("30001", "30005"), rows(app, "cid"));
    }

    @Test
    public void affiliatePriorityAndDiscountMakeCouponsHotFromFortyThree() throws Exception {
        // Each extra triple is a feed link, its replacement ac link and an affiliate priority.
        TestData.serve(TestData.data(folder.newFile(), new JSONObject[] {
                coupon("40001", "グルメ", 1000, 1000, "YES", "A"),
                coupon("40002", "グルメ", 1000, 1000, "YES", "B"),
                coupon("40003", "グルメ", 1000, 50000, "YES", "C"),
                coupon("40004", "グルメ", 5000, 40000, "YES", "D")},
                new String[] {"http://deals.example/test/40001", "http://deals.example/ac/40001", "43"},
                new String[] {"http://deals.example/test/40002", "http://deals.example/ac/40002", "42"},
                new String[] {"http://deals.example/test/40004", "http://deals.example/ac/40004", "8"}));

        TestData.check(app);

        // 40001 at 43 is hot with flag 2, while 40002 at 42 is not. 40003 has no affiliate entry
        // but a steep discount, gets priority 35 and keeps its own link. 40004, with affiliate 8
        // and a discount, ends at 43 and is hot.
        assertEquals(Arrays.asList("40001 2 43 http://deals.example/ac/40001", "40002 0 42 http://deals.example/ac/40002",
                "40003 0 35 http://deals.example/test/40003", "40004 2 43 http://deals.example/ac/40004"),
                rows(app, "cid, flag, priority, buy_url"));
    }

    @Test
    public void onlyTheFirstFiveNewCouponsAndHotOnesUpToTenAreNotified() throws Exception {
        // Eleven coupons with cids 50010 to 50020; "500" + (10 + i) gives 50010 for i = 0.
        JSONObject[] coupons = new JSONObject[11];
        for (int i = 0; i < coupons.length; i++) {
            coupons[i] = coupon("500" + (10 + i), "グルメ", 1000, 1000, "YES", "クーポン" + i);
        }
        // 50017 and 50020 are made hot by affiliate priority 50.
        TestData.serve(TestData.data(folder.newFile(), coupons,
                new String[] {"http://deals.example/test/50017", "http://deals.example/ac/50017", "50"},
                new String[] {"http://deals.example/test/50020", "http://deals.example/ac/50020", "50"}));

        TestData.check(app);

        for (int i = 0; i < coupons.length; i++) {
            // Only the first five get their own notification, plus 50017, a hot coupon within the
            // first ten. 50020 is hot but eleventh, so it gets none; the summary still counts all
            // eleven.
            boolean notified = i < 5 || i == 7;
            assertEquals("coupon " + i, notified, notifications.getNotification(50010 + i) != null);
        }
        assertEquals("新着クーポンが\"11件\"あります。",
                notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void automaticCheckAtNightOnlyCounts() throws Exception {
        TestData.serve(TestData.SAMPLE);
        TestData.atHour(4);
        int before = SettingManager.getLastUpdateTimes(app);

        // Flag -1 starts an automatic check. At hour 4 it only adds one to the update count and
        // neither stores nor notifies.
        app.sendBroadcast(new Intent(app, DoUpdateReceiver.class).putExtra("flag", -1));
        // Two hours of looper time let any delayed work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));

        assertEquals(before + 1, SettingManager.getLastUpdateTimes(app));
        assertEquals(Collections.emptyList(), rows(app, "cid"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void apiThatAnswersNothingLeavesTheTableAsItWas() throws Exception {
        TestData.serve(TestData.SAMPLE);
        TestData.check(app);
        List<String> stored = rows(app, "cid, msg1, msg2, buy_url");
        // Once the feed stops, the next check must keep every stored row and leave all six
        // notifications.
        TestData.stopServing();

        TestData.check(app);

        assertEquals(stored, rows(app, "cid, msg1, msg2, buy_url"));
        assertEquals(6, notifications.size());
    }

    @Test
    public void bootSchedulesTheAlarmsAndTheIntervalAlarmRunsACheck() throws Exception {
        TestData.serve(TestData.SAMPLE);
        // The boot broadcast schedules three alarms: one repeating at the update interval and two
        // daily ones.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(3, scheduled.size());
        ScheduledAlarm interval = null;
        for (ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (alarm.getIntervalMs() == 2 * 60 * 60 * 1000L) {
                interval = alarm;
                // The interval alarm fires two hours after the current whole hour, plus 2 to 58
                // minutes. At 10:15 the base is 12:00, so the window runs from 12:02 to before
                // 12:59.
                long hour = System.currentTimeMillis() / 3600000L * 3600000L + 2 * 60 * 60 * 1000L;
                assertTrue(alarm.getTriggerAtMs() >= hour + 2 * 60000L && alarm.getTriggerAtMs() < hour + 59 * 60000L);
            } else {
                // The other two repeat daily between 12:21 and 12:40.
                assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
                assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
                assertTrue(at.get(Calendar.MINUTE) >= 21 && at.get(Calendar.MINUTE) < 41);
            }
        }
        assertNotNull(interval);

        // Firing the interval alarm's PendingIntent runs a full check, which stores the same four
        // coupons as the first test.
        interval.operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertEquals(Arrays.asList("10001", "10002", "10003", "10005"), rows(app, "cid"));
    }
}
