package com.prinevia.toy.GrouponChecker;

import java.lang.reflect.Field;

/** Puts the app's process-wide state back as a new process would have it. */
final class TestData {
    private TestData() {
    }

    static void reset() throws Exception {
        Field instance = DBManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CouponListActivity.sortFlag = 0;
    }
}
