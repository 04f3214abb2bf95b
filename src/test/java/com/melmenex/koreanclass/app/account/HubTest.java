/*
 * Robolectric tests for the account hub screen and the my-courses list, run against the Backend
 * stub. Each test starts the stub, ends any session left over, builds activities, clicks their
 * views and then checks visibility, texts, dialogs and the next started activity. Users are logged
 * in through SettingsTest.loginNewUser. That happens while the hub is already showing, so the hub
 * has to follow AccountManager changes without being rebuilt. Course signs go straight into the
 * stub's coursesign table before the list screen is built.
 */
package com.melmenex.koreanclass.app.account;

import static com.melmenex.koreanclass.app.account.SettingsTest.dialogText;
import static com.melmenex.koreanclass.app.account.SettingsTest.loginNewUser;
import static com.melmenex.koreanclass.app.account.SettingsTest.text;
import static com.melmenex.koreanclass.app.account.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.CourseDetailActivity;
import com.melmenex.koreanclass.app.course.MoreSignCourseActivity;
import com.melmenex.koreanclass.app.extra.AdvanceActivity;
import com.melmenex.koreanclass.app.extra.SettingActivity;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    @Before
    public void setUp() {
        Backend.start();
        // AccountManager is a singleton that lives across tests, so logging out here makes each
        // test begin logged out; the hub test relies on this to see the login button first.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void hubShowsTheUserOrLoginAndGatesItsEntries() {
        AdvanceActivity hub = Robolectric.buildActivity(AdvanceActivity.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.nickname).getVisibility());
        // while logged out, the my-course panel answers with a login prompt dialog and starts
        // nothing, which the next two lines check; the settings panel still opens without a login.
        hub.findViewById(R.id.my_course_panel).performClick();
        assertEquals("登录后才能使用本功能，是否登录？", dialogText());
        assertNull(shadowOf(hub).getNextStartedActivity());
        hub.findViewById(R.id.setting_panel).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // these fields are merged over loginNewUser's defaults: vip_type "1" should show the vip
        // badge and city_id 1402 the city text.
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("vip_type", "1");
        user.put("prov_id", "14");
        user.put("city_id", "1402");
        // the city list loads off the main thread as the app starts
        waitFor(() -> CityManager.instance().findCity(1402) != null);
        // the returned map is the stored user row, including the generated nickname checked below.
        user = loginNewUser("1", user);
        // the hub was built before the login, so these checks show it updates in place.
        assertEquals(View.GONE, hub.findViewById(R.id.login).getVisibility());
        assertEquals(user.get("nickname"), text(hub, R.id.nickname));
        // drawable compares the resource id the image came from, not pixels.
        assertEquals(R.drawable.icon_male, drawable(hub, R.id.gender));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.vip).getVisibility());
        assertEquals(R.drawable.icon_teacher, drawable(hub, R.id.cert));
        assertEquals("深圳", text(hub, R.id.city));
        hub.findViewById(R.id.my_course_panel).performClick();
        assertEquals(MyCourseActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // logging out again must bring the login button back on the same hub.
        AccountManager.instance().logout();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void myCoursesListsTheUsersCoursesEachOpeningItsScreenOrTheEmptyPanel() {
        // user type "0" with no signs yet, so the list screen should show its empty panel.
        Map<String, Object> user = loginNewUser("0");
        MyCourseActivity none = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        // the course list loads asynchronously, so the test polls for the empty panel instead of
        // checking once.
        waitFor(() -> none.findViewById(R.id.no_course_panel).getVisibility() == View.VISIBLE);
        none.findViewById(R.id.go_order_course).performClick();
        assertEquals(MoreSignCourseActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        // the signs are added after the first screen is built, so a new MyCourseActivity is needed
        // to load them.
        sign(user, 101);
        sign(user, 102);
        MyCourseActivity mine = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.my_course_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View live = list.getAdapter().getView(0, null, list);
        assertEquals("发音入门班", text(live, R.id.course_title));
        assertEquals("进入课堂", text(live, R.id.course_entry));
        View next = list.getAdapter().getView(1, null, list);
        assertEquals("课前预习", text(next, R.id.course_entry));
        next.findViewById(R.id.course_entry).performClick();
        // tapping the entry of row 1 starts a screen whose course_id extra is 102, the second
        // signed course.
        assertEquals(102, shadowOf(mine).getNextStartedActivity().getIntExtra("course_id", 0));
        // the item click at the next line is only checked after click handling has been turned on
        // through setIsClickEnable(true).
        mine.setIsClickEnable(true);
        list.performItemClick(live, 0, 0);
        assertEquals(CourseDetailActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * adds a coursesign row linking the user to courseId, taking the next sign_id from the stub so
     * that repeated signs do not collide.
     */
    private static void sign(Map<String, Object> user, int courseId) {
        Map<String, Object> sign = new LinkedHashMap<String, Object>();
        sign.put("sign_id", Backend.nextId("coursesign", "sign_id"));
        sign.put("course_id", courseId);
        sign.put("userid", user.get("userid"));
        Backend.table("coursesign").add(sign);
    }

    /**
     * reads the Robolectric shadow of the ImageView's drawable, so assertions can compare
     * R.drawable ids.
     */
    private static int drawable(AdvanceActivity hub, int id) {
        return shadowOf(((ImageView) hub.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
