/*
 * Runs the app start once in Robolectric and prints what appears, without asserting anything. The
 * running-task list is faked first, then the splash is built from the package's launch intent and
 * the looper clock is moved 2 s so that its next screen is started. The intent it started builds
 * MainActivity. About 3 s of mixed real and looper time lets background loads answer before
 * screen() collects the title, the tab labels and the current page's visible texts. runningTask is
 * package-private, and StartTest calls it.
 */
package com.melmenex.koreanclass;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmenex.koreanclass.app.MainActivity;
import com.melmenex.koreanclass.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The program's start, as the host runs it: the stand-ins start, the launcher opens DafanActivity, the
 * splash runs its 2 seconds, and the screen MainActivity then shows is printed.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        // Set before any activity starts, so the code that reads the task list already sees this
        // app in front.
        runningTask(MainActivity.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        DafanActivity splash = Robolectric.buildActivity(DafanActivity.class, launch).setup().get();
        // idleFor moves Robolectric's clock, so the splash's delayed start fires without a real 2
        // s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // 30 rounds of 100 ms real sleep plus 100 ms of looper time. Request threads get real time
        // to answer, and the answers they post then run on the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(screen(main));
    }

    /** The host's task list, which P2PChatManager.isForeground reads: this app's screen on top. */
    static void runningTask(Class<?> top) {
        // A single task whose top activity names the given class of this app.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), top);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The activity, its title, and the visible texts of the tabs and of the current page. */
    static String screen(FragmentActivity activity) {
        // The tag follows FragmentPagerAdapter's "android:switcher:<viewId>:<position>" scheme, so
        // it finds the fragment of the current page. A page not yet created yields null here and
        // fails with an exception.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_content_pager);
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
        List<String> tabs = new ArrayList<String>();
        // the host keeps the tab indicators with their specs
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // The tags are read in this fixed order, which sets the order of the labels in the output.
        for (String tag : new String[] {"course", "garden", "plaza", "relation"}) {
            texts(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView(), tabs);
        }
        List<String> texts = new ArrayList<String>();
        texts(page, texts);
        return "Activity: " + activity.getClass().getSimpleName() + "\nTitle: " + activity.getTitle()
                + "\nTabs: " + tabs + " (current " + pager.getCurrentItem() + ")\nPage: " + texts;
    }

    /**
     * Skips a null view, such as a fragment without a view, and any invisible view together with
     * its whole subtree. Empty texts are left out.
     */
    private static void texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
