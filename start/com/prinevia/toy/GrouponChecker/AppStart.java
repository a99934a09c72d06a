/*
 * Launches the app and walks it through a run: start finds the launcher activity, bringUp pushes a
 * resumed activity onto a back stack of controllers, settle advances the main looper while
 * starting requested screens and popping finished ones, and print writes new toasts and the
 * visible text of the front screen. The stack is shared by these methods, and its last element is
 * always the screen in front. Each tap is followed by settle and then print, so the output shows
 * the screen after the app has reacted.
 */
package com.prinevia.toy.GrouponChecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dealapi.DealApiServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: launches the app as Android does, under Robolectric (its host here).
 * It starts the deal API stand-in with the sample data and points the HTTPS proxy setting at it,
 * creates and resumes the manifest's MAIN/LAUNCHER activity, brings up each activity that a
 * screen starts, and prints the screen in front. -Dtap=id,id,... taps those views in turn, as a
 * person would, and prints the screen after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack of live screens, oldest first; bringUp adds to the end and removes a finishing
     * screen below, and settle removes a finishing top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * How many toasts are already printed, so each print writes only the toasts shown since the
     * last call.
     */
    private int toastsShown = 0;

    @Test
    public void start() throws Exception {
        DealApiServer api = new DealApiServer(new File("stubs/api/sample-deals.json"), 0);
        api.useAsProxy();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that matches; if the manifest has none, get(0) throws and the
        // run stops here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        bringUp(main.setClassName(app, launcher.activityInfo.name));
        settle();
        print();
        // With no tap property the split gives one empty string, which the isEmpty check skips, as
        // it does empty entries such as the middle one of "a,,b".
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty() || front() == null) {
                continue;
            }
            System.out.println("--- tap " + tap);
            front().get().findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            settle();
            print();
        }
        api.stop();
    }

    /** Runs the main looper for two minutes of its time, bringing up started activities as it goes. */
    private void settle() throws Exception {
        // 240 rounds of 500 ms give the two minutes, but a round that pops a finishing screen
        // continues without idling, so then less looper time passes.
        for (int i = 0; i < 240; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with no component (an implicit one) is printed, not started, since
                // bringUp needs a class name.
                if (next.getComponent() == null) {
                    System.out.println("(leaves the app: " + next + ")");
                } else {
                    bringUp(next);
                }
            }
            ActivityController<? extends Activity> top = front();
            // Pops a screen that called finish and resumes the one below, as the Back button
            // would.
            if (top != null && top.get().isFinishing()) {
                stack.remove(top);
                top.pause().stop().destroy();
                if (front() != null) {
                    front().restart().resume();
                }
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private void bringUp(Intent intent) throws ClassNotFoundException {
        // Keeps Android's order: the screen below is paused before the new one is created and
        // resumed by setup, and stopped after.
        ActivityController<? extends Activity> below = front();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
            // A screen that finished itself while starting another is dropped at once instead of
            // staying below.
            if (below.get().isFinishing()) {
                stack.remove(below);
                below.destroy();
            }
        }
    }

    private ActivityController<? extends Activity> front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void print() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        if (front() == null) {
            System.out.println("=== no screen of the app in front");
            return;
        }
        Activity activity = front().get();
        System.out.println("=== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ListView is tested before ViewGroup because it is one; its rows come from the adapter,
        // not from its child views.
        if (view instanceof ListView) {
            ListAdapter rows = ((ListView) view).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println(indent + "row " + (i + 1) + ":");
                // Passing null as the recycled view builds every row afresh, including rows that
                // would be off screen.
                printTexts(rows.getView(i, null, (ListView) view), indent + "  ");
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so only list rows add indentation.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
