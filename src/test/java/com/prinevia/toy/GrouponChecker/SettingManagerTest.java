/*
 * Checks SettingManager's match rules for price, keyword and category, and how saved area IDs and
 * flags are repaired. No reset is done, so the first assertion of each test relies on nothing
 * being saved yet. Each rule matches everything when nothing is chosen and rejects null.
 */
package com.prinevia.toy.GrouponChecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void priceBandsMatchFromTheirOwnValueUpToTheBandAbove() {
        assertTrue(SettingManager.isMatchPrice(app, "123456"));

        // Band 7000 covers 7000 up to and including 10000, the next band up; 6999 and 10001 fall
        // outside.
        SettingManager.setPrices(app, new String[] {"7000"});
        assertTrue(SettingManager.isMatchPrice(app, "7000"));
        assertTrue(SettingManager.isMatchPrice(app, "8000"));
        assertTrue(SettingManager.isMatchPrice(app, "10000"));
        assertFalse(SettingManager.isMatchPrice(app, "6999"));
        assertFalse(SettingManager.isMatchPrice(app, "10001"));

        // Band 5000 does not reach 50000, and a null price never matches.
        SettingManager.setPrices(app, new String[] {"5000"});
        assertTrue(SettingManager.isMatchPrice(app, "5000"));
        assertFalse(SettingManager.isMatchPrice(app, "50000"));
        assertFalse(SettingManager.isMatchPrice(app, null));
    }

    @Test
    public void keywordsMatchAnyPartAndNoKeywordsMatchAll() {
        assertTrue(SettingManager.isMatchKeyword(app, "何でも"));

        // Keywords split on the ideographic comma, and a text matches if it contains any one of
        // them.
        SettingManager.setKeywords(app, "焼肉、寿司");
        assertTrue(SettingManager.isMatchKeyword(app, "回転寿司ランチ"));
        assertFalse(SettingManager.isMatchKeyword(app, "パスタ"));
        assertFalse(SettingManager.isMatchKeyword(app, null));
    }

    @Test
    public void categoryMatchesWhenAChosenNameContainsIt() {
        assertTrue(SettingManager.isMatchCategory(app, "玩具"));

        // A category matches when any chosen name contains it, so 美容 matches 美容・健康.
        SettingManager.setRawCategory(app, "美容・健康, 旅行");
        assertTrue(SettingManager.isMatchCategory(app, "旅行"));
        assertTrue(SettingManager.isMatchCategory(app, "美容"));
        assertFalse(SettingManager.isMatchCategory(app, "グルメ"));
        assertFalse(SettingManager.isMatchCategory(app, null));
    }

    @Test
    public void retiredAreaIdsAreReplacedAndTheirFlagsReset() {
        // Eighty-one flags, the size of the area table, with only row 0 set.
        boolean[] stored = new boolean[81];
        stored[0] = true;
        SettingManager.setAreaFlags(app, stored);
        // Four retired IDs become five current ones, and the flags are rebuilt from them: rows 2,
        // 3, 9, 12 and 13 are set and row 0 is cleared.
        SettingManager.setAreaIDs(app, new String[] {"13_03", "13_07", "13_11", "13_16"});

        assertArrayEquals(new String[] {"13_22", "13_23", "13_24", "13_25", "13_26"}, SettingManager.getAreaIDs(app));

        boolean[] flags = SettingManager.getAreaFlags(app);
        assertEquals(81, flags.length);
        assertTrue(flags[2] && flags[3] && flags[9] && flags[12] && flags[13]);
        assertFalse(flags[0]);
    }

    @Test
    public void areaFlagsFallBackToTheSavedIdsWhenTheStoredFlagsDoNotFitTheTable() {
        SettingManager.setAreaIDs(app, new String[] {"13_09"});
        // Two flags do not fit the 81-row table, so the flags are rebuilt from the saved ID, and
        // 13_09 sits at row 4.
        SettingManager.setAreaFlags(app, new boolean[] {true, true});

        boolean[] flags = SettingManager.getAreaFlags(app);

        assertEquals(81, flags.length);
        assertTrue(flags[4]);
        assertFalse(flags[0] || flags[1]);
    }
}
