package com.prinevia.toy.GrouponChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    @Test
    public void firstLaunchOpensSettingsAndLaterLaunchShowsPlaceholderRow() {
        ActivityController<CouponListActivity> first = Robolectric.buildActivity(CouponListActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CouponChecker.class.getName(), settings.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("欲しいクーポンの条件を登録し、「自動チェックON」をクリックして下さい。"));

        CouponListActivity later = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        assertFalse(later.isFinishing());
        ListAdapter rows = later.getListAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("表示可能なクーポンがありません。", ((CouponStatus) rows.getItem(0)).getMsg1());
    }
}
