/*
 * Drives the settings screen CouponChecker under Robolectric and checks what each control leaves
 * in SettingManager. Each test starts from TestData.reset and a freshly set-up activity. The three
 * list dialogs are worked through choose, which taps a button, toggles rows and confirms; checked
 * and warning then read back the dialog's ticks and the title of the dialog that came after. The
 * save, cancel and menu tests follow the intents, broadcasts and alarms the screen sends out.
 */
package com.prinevia.toy.GrouponChecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CouponCheckerTest {
    /**
     * Robolectric's application for this test; SettingManager calls and the shadows of system
     * services all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CouponChecker> controller;
    private CouponChecker screen;

    @Before
    public void setUp() throws Exception {
        // The reset has to come before setup(), because setup() already takes the activity through
        // create, start and resume.
        TestData.reset();
        controller = Robolectric.buildActivity(CouponChecker.class).setup();
        screen = controller.get();
    }

    /** Taps the button, ticks or unticks the given rows of its dialog and presses OK. */
    private AlertDialog choose(int button, int... rows) {
        screen.findViewById(button).performClick();
        // Idling the main looper lets the dialog opened by the click be shown before
        // getLatestAlertDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each click toggles a row, so naming a row that the saved settings had ticked unticks it.
        for (int row : rows) {
            shadowOf(dialog).clickOnItem(row);
        }
        // Pressing OK applies the choice, and idling again lets a follow-up dialog, such as one of
        // the warnings, appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Reads the tick state of the first count rows of the dialog's list; rows past count are not
     * looked at.
     */
    private static boolean[] checked(AlertDialog dialog, int count) {
        ListView list = dialog.getListView();
        boolean[] checked = new boolean[count];
        for (int i = 0; i < count; i++) {
            checked[i] = list.isItemChecked(i);
        }
        return checked;
    }

    /**
     * After choose, the newest dialog is the one raised by pressing OK, not the choice dialog
     * itself.
     */
    private CharSequence warning() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void areaDialogOpensFromSavedFlagsAndSavesTheChoice() {
        // A stored last result is set so the test can see that changing areas empties it.
        SettingManager.setLastJSON(app, "[{}]");

        // Rows 0 to 3 start ticked by default, so unticking 0 and ticking 4 leaves rows 1 to 4:
        // four IDs in row order and four labels joined by comma and space.
        AlertDialog dialog = choose(R.id.buttonArea, 0, 4);

        assertArrayEquals(new boolean[] {false, true, true, true, true, false}, checked(dialog, 6));
        assertEquals("3100_00,13_22,13_23,13_09", SettingManager.getRawAreaIDs(app));
        assertEquals("☆トラベル, (東京) 渋谷, (東京) 原宿･表参道, (東京) 新宿",
                ((Button) screen.findViewById(R.id.buttonArea)).getText().toString());
        assertTrue(SettingManager.getAreaFlags(app)[4]);
        assertEquals("", SettingManager.getLastJSON(app));
    }

    @Test
    public void areaDialogFallsBackToTheFirstAreaWhenNoneIsChosenAndWarnsAboveTen() {
        // Unticking rows 0 to 3, the default, leaves nothing chosen: the screen warns and stores
        // only the first area's ID and label.
        choose(R.id.buttonArea, 0, 1, 2, 3);
        assertEquals("エリアが1つも選択されていません！", warning());
        assertEquals("3000_00", SettingManager.getRawAreaIDs(app));
        assertEquals("☆配送・Webサービス", ((Button) screen.findViewById(R.id.buttonArea)).getText().toString());

        // Only row 0 is ticked now, so ticking 1 to 10 makes eleven areas; a different warning
        // appears, yet all eleven are kept.
        choose(R.id.buttonArea, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals("申し訳御座いません", warning());
        assertEquals(11, SettingManager.getAreaIDs(app).length);
    }

    @Test
    public void priceDialogOpensFromSavedBandsSavesTheChoiceAndSelectsAllWhenNone() {
        // Saved bands 7000 and 5000 tick rows 3 and 4 when the dialog opens, and clicking row 4
        // unticks 5000.
        SettingManager.setPrices(app, new String[] {"7000", "5000"});

        AlertDialog dialog = choose(R.id.buttonPrice, 4);

        assertArrayEquals(new boolean[] {false, false, false, true, false, false, false, false}, checked(dialog, 8));
        assertArrayEquals(new String[] {"7000"}, SettingManager.getPrices(app));
        // The label for band 7000 runs up to the band above, 10000, which matches the range
        // SettingManagerTest checks.
        assertEquals("1万~7千円", ((Button) screen.findViewById(R.id.buttonPrice)).getText().toString());

        // Unticking the last band leaves none; the screen warns and falls back to all eight bands.
        choose(R.id.buttonPrice, 3);
        assertEquals("価格帯が1つも選択されていません！", warning());
        assertEquals(8, SettingManager.getPrices(app).length);
    }

    @Test
    public void categoryDialogOpensFromSavedNamesSavesTheChoiceAndSelectsAllWhenNone() {
        // The saved names tick rows 1 and 4; clicking 1 unticks it and clicking 0 ticks the first
        // row, and the saved list keeps dialog order.
        SettingManager.setRawCategory(app, "美容, 旅行");

        AlertDialog dialog = choose(R.id.buttonCategoryType, 1, 0);

        assertArrayEquals(new boolean[] {true, false, false, false, true}, checked(dialog, 5));
        assertArrayEquals(new String[] {"グルメ", "旅行"}, SettingManager.getCategory(app));

        // Unticking both leaves none, and the fallback saves all 17 categories, more than the five
        // rows read here.
        choose(R.id.buttonCategoryType, 0, 4);
        assertEquals("カテゴリが1つも選択されていません！", warning());
        assertEquals(17, SettingManager.getCategory(app).length);
    }

    @Test
    public void saveStoresKeywordsClosesChecksNowAndSchedulesOnDestroy() {
        ((EditText) screen.findViewById(R.id.keywordEditText)).setText("焼肉　寿司、ラーメン，カレー");

        // The keyword text mixes a full-width space, an ideographic comma and a full-width comma;
        // each acts as a separator in the stored comma list.
        screen.findViewById(R.id.button_save).performClick();

        assertEquals("焼肉,寿司,ラーメン,カレー", SettingManager.getRawKeywords(app));
        assertTrue(screen.isFinishing());
        // Save also sends an immediate check: a broadcast to DoUpdateReceiver whose flag extra is
        // 1.
        Intent check = TestData.lastBroadcast(app);
        assertEquals(DoUpdateReceiver.class.getName(), check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("flag", 0));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // No alarm exists while the screen is open; the three alarms appear only once it is
        // destroyed.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        controller.pause().stop().destroy();
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void cancelStoresKeywordsAndOpensTheList() {
        ((EditText) screen.findViewById(R.id.keywordEditText)).setText("温泉");

        // Cancel also stores the keywords before it closes and starts the list screen.
        screen.findViewById(R.id.button_cancel).performClick();

        assertEquals("温泉", SettingManager.getRawKeywords(app));
        assertTrue(screen.isFinishing());
        assertEquals(CouponListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuTogglesNotificationsAndSavesTheInterval() {
        screen.openOptionsMenu();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Two hours is the interval that is checked when nothing has been saved.
        assertTrue(menu.findItem(R.id.menu_2h).isChecked());

        // Each of the three toggles flips one saved flag. LED ends off and sound and vibration end
        // on, so they start the other way round.
        menu.performIdentifierAction(Menu.FIRST + 1, 0);
        menu.performIdentifierAction(Menu.FIRST + 2, 0);
        menu.performIdentifierAction(Menu.FIRST + 3, 0);
        menu.performIdentifierAction(R.id.menu_4h, 0);

        assertFalse(SettingManager.getLedFlag(app));
        assertTrue(SettingManager.getSoundFlag(app));
        assertTrue(SettingManager.getVibFlag(app));
        // Four hours in milliseconds: 4 × 3,600,000 = 14,400,000.
        assertEquals(4 * 60 * 60 * 1000L, SettingManager.getUpdateWait(app));
        // A second activity reads the saved values back into its menu's check marks.
        CouponChecker again = Robolectric.buildActivity(CouponChecker.class).setup().get();
        again.openOptionsMenu();
        Menu reopened = shadowOf(again).getOptionsMenu();
        assertTrue(reopened.findItem(R.id.menu_4h).isChecked());
        assertFalse(reopened.findItem(Menu.FIRST + 1).isChecked());
        assertTrue(reopened.findItem(Menu.FIRST + 3).isChecked());
    }

    @Test
    public void updateNowResetsTheHistoryAndSendsACheck() {
        // A stored coupon and an old-ID list give the update something to clear.
        DBManager.getInstance(app, DBManager.DB, null, DBManager.DB_VERSION).getWritableDatabase()
                .execSQL("insert into coupons (cid, msg1, flag, newflag) values (?, ?, ?, ?)",
                        new Object[] {"11111", "old", 0, 1});
        SettingManager.setOldIDs(app, "11111");
        ((EditText) screen.findViewById(R.id.keywordEditText)).setText("寿司");
        screen.openOptionsMenu();

        // Update now finishes the screen, empties the coupons table, sets the old IDs to null,
        // saves the keyword and sends a check.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.menu_updateNow, 0);

        assertTrue(screen.isFinishing());
        assertTrue(TestData.rows(app, "cid").isEmpty());
        assertEquals(null, SettingManager.getOldIDs(app));
        assertEquals("寿司", SettingManager.getRawKeywords(app));
        assertEquals(DoUpdateReceiver.class.getName(), TestData.lastBroadcast(app).getComponent().getClassName());
    }
}
