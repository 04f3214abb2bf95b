/*
 * Shows a personal-settings screen with a profile header on top and a list of panels below. The
 * header is filled by bindUserInfo, which shows either the user's avatar, name, gender, badges and
 * city, or a login link. It runs once in onCreate and again from each AccountObserver callback.
 * The activity registers with AccountManager in onCreate and unregisters in onDestroy. onClick
 * sends every tapped view to another screen. Most panels only open when
 * AccountManager.checkLogin(this) returns true.
 */
package com.melmenex.koreanclass.app.extra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.ApplyVIPActivity;
import com.melmenex.koreanclass.app.account.LoginActivity;
import com.melmenex.koreanclass.app.account.ModifyProfileActivity;
import com.melmenex.koreanclass.app.account.MyCouponCodeActivity;
import com.melmenex.koreanclass.app.account.MyCourseActivity;
import com.melmenex.koreanclass.app.account.MyInComeActivity;
import com.melmenex.koreanclass.app.course.ApplyInfoActivity;
import com.melmenex.koreanclass.app.plaza.CreateRoomInputActivity;
import com.melmenex.koreanclass.app.plaza.BuyChatTimeActivity;
import com.melmenex.koreanclass.core.CityManager;
import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ImageCacheUtils;

public class AdvanceActivity extends StickActionBarActivity implements AccountManager.AccountObserver {

    /**
     * Request codes passed to startForResult for the teacher application and room creation
     * screens. They have distinct values so a returned result can be told apart.
     */
    private static final int REQUEST_CODE_APPLY_TEACHER = 31;
    private static final int REQUEST_CODE_CREATE_ROOM = 32;

    private ImageView mAvatar;
    private TextView mNickName;
    private ImageView mGender;
    private ImageView mVip;
    private ImageView mCert;
    private TextView mCity;
    private TextView mLogin;
    private View mMyCourse;
    private View mApplyVIP;
    private View mMyInCome;
    private View mMyCode;
    private View mSetting;
    private View mPayForTome;
    private View mApplyTeacher;
    private View mCreateRoom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate...................");
        setTitle("个人设置");
        setContentView(R.layout.advance_layout);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mNickName = (TextView) findViewById(R.id.nickname);
        mGender = (ImageView) findViewById(R.id.gender);
        mVip = (ImageView) findViewById(R.id.vip);
        mCert = (ImageView) findViewById(R.id.cert);
        mCity = (TextView) findViewById(R.id.city);
        
        mLogin = (TextView) findViewById(R.id.login);

        mMyCourse = findViewById(R.id.my_course_panel);
        mApplyVIP = findViewById(R.id.apply_vip_panel);
        mMyInCome = findViewById(R.id.my_income_panel);
        mMyCode = findViewById(R.id.code_panel);
        mSetting = findViewById(R.id.setting_panel);
        mPayForTome = findViewById(R.id.pay_for_time);
        mApplyTeacher = findViewById(R.id.apply_teacher_panel);
        mCreateRoom = findViewById(R.id.create_room_panel);
        mAvatar.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mMyCourse.setOnClickListener(this);
        mApplyVIP.setOnClickListener(this);
        mMyInCome.setOnClickListener(this);
        mMyCode.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mPayForTome.setOnClickListener(this);
        mApplyTeacher.setOnClickListener(this);
        mCreateRoom.setOnClickListener(this);
        // After this call, login, logout and profile edits reach onLogin, onLogout and
        // onUserInfoModified, which rebind the header. It is paired with the unregister call in
        // onDestroy.
        AccountManager.instance().registerAccountObserver(this);

        // The header is bound if the user is logged in or a UserInfo object exists. If neither
        // holds, the views keep their layout defaults. bindUserInfo checks isLogin() again, so a
        // user who has info but is not logged in still gets the logged-out header.
        if (AccountManager.instance().isLogin() || AccountManager.instance().getUserInfo() != null) {
            bindUserInfo(AccountManager.instance().getUserInfo());
        }
    }

    /**
     * The branch is chosen by AccountManager.isLogin() at call time, not by the argument. The
     * logged-in branch dereferences userInfo, so it must be non-null there. The logged-out branch
     * ignores userInfo entirely.
     */
    private void bindUserInfo(final UserInfo userInfo) {
        if (AccountManager.instance().isLogin()) {
            // getDimension returns pixels as a float, which is truncated to int. The same size is
            // passed for width and height, so the avatar is requested square, with the default
            // avatar drawable given as the fallback resource.
            final int size = (int) getResources().getDimension(R.dimen.setting_avatar_width);
            ImageCacheUtils.requestImage(mAvatar, userInfo.getAvatar(), size, size, R.drawable.icon_setting_avatar_default);

            mNickName.setVisibility(View.VISIBLE);
            mGender.setVisibility(View.VISIBLE);
            mCity.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);

            mNickName.setText(userInfo.getNickName());
            System.out.println("性别===========================:" + userInfo.getGender() + "用户类型=================" + userInfo.getUserType());
            // Only the exact string "1" selects the male icon, and every other value shows the
            // female icon. equals is called on getGender(), so a null gender would throw here.
            if (userInfo.getGender().equals("1")) {
                mGender.setImageResource(R.drawable.icon_male);
            } else {
                mGender.setImageResource(R.drawable.icon_female);
            }
            // The VIP badge shows only when the level is exactly 1. A level of 0, 2 or any other
            // value hides it.
            mVip.setVisibility(userInfo.getVIPLevel() == 1 ? View.VISIBLE : View.GONE);
            // The certification badge uses userType: "1" gives the teacher icon and "2" gives the
            // student icon, both visible. Any other value hides the badge and passes resource 0 as
            // its image.
            mCert.setVisibility(userInfo.getUserType().equals("1") ||
                    userInfo.getUserType().equals("2") ? View.VISIBLE : View.GONE);
            mCert.setImageResource(userInfo.getUserType().equals("1") ? R.drawable.icon_teacher :
                    userInfo.getUserType().equals("2") ? R.drawable.icon_student : 0);
            // When neither a province nor a city id is set, for example provId 0 and cityId 0, the
            // city text falls back to "上海". provId 5 with cityId 0 goes to the else branch
            // instead.
            if (userInfo.getProvId() <= 0 && userInfo.getCityId() <= 0) {
                mCity.setText("上海");
            } else {
                // For a province that CityManager reports as municipal, the province name itself
                // is shown as the city. The early return leaves the previous text in place and
                // skips nothing else, because the city is the last field this branch sets.
                if (CityManager.instance().isMunicipal(userInfo.getProvId())) {
                    ProvinceData provinceData = CityManager.instance().findProvince(userInfo.getProvId());
                    if (mCity == null || provinceData == null || provinceData.getName() == null) {
                        return;
                    }
                    mCity.setText(CityManager.instance().findProvince(userInfo.getProvId()).getName());
                } else {
                    // The city name has a three-step fallback. It starts with the name stored on
                    // UserInfo, is replaced by the name from the local CityManager lookup by id if
                    // one is found, and becomes "上海" if the result is still empty.
                    String cityName = userInfo.getCityName();
                    CityData cityData = CityManager.instance().findCity(userInfo.getCityId());
                    if (cityData != null) {
                        cityName = cityData.getName();
                    }
                    if (TextUtils.isEmpty(cityName)) {
                        cityName = "上海";
                    }
                    mCity.setText(cityName);
                }
            }
        } else {
            // In the logged-out state the avatar resets to the default drawable, every profile
            // field and badge is hidden, and only the login link is visible.
            mAvatar.setImageResource(R.drawable.icon_setting_avatar_default);
            mNickName.setVisibility(View.GONE);
            mGender.setVisibility(View.GONE);
            mVip.setVisibility(View.GONE);
            mCert.setVisibility(View.GONE);
            mCity.setVisibility(View.GONE);

            mLogin.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy...................");
        AccountManager.instance().unregisterAccountObserver(this);
    }

    /**
     * The avatar opens profile editing when logged in and login otherwise. The settings panel
     * opens without any login check. The course, VIP, income, coupon, chat time, teacher and room
     * panels only start their screen when checkLogin returns true.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.avatar) {
            if (AccountManager.instance().isLogin()) {
                ModifyProfileActivity.start(this, AccountManager.instance().getUserInfo());
            } else {
                LoginActivity.start(this);
            }
        } else if (id == R.id.login) {
            LoginActivity.start(this);
        } else if (id == R.id.my_course_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                MyCourseActivity.start(this);
            }
        } else if (id == R.id.apply_vip_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                ApplyVIPActivity.start(this);
            }
        } else if (id == R.id.my_income_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                MyInComeActivity.start(this);
            }
        } else if (id == R.id.code_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                MyCouponCodeActivity.start(this);
            }
        } else if (id == R.id.setting_panel) {
            SettingActivity.start(this);
        } else if (id == R.id.pay_for_time) {
            if (AccountManager.instance().checkLogin(this)) {
                BuyChatTimeActivity.start(this);
            }
        } else if (id == R.id.apply_teacher_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                ApplyInfoActivity.startForResult(this, REQUEST_CODE_APPLY_TEACHER);
            }
        } else if (id == R.id.create_room_panel) {
            if (AccountManager.instance().checkLogin(this)) {
                CreateRoomInputActivity.startForResult(this, REQUEST_CODE_CREATE_ROOM);
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AdvanceActivity.class);

        context.startActivity(intent);
    }

    /**
     * All three callbacks hand off to bindUserInfo. That method decides by the manager's isLogin()
     * at notification time, so the header follows the manager's state rather than the passed
     * object alone.
     */
    @Override
    public void onLogin(UserInfo userInfo) {
        bindUserInfo(userInfo);
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        bindUserInfo(userInfo);
    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {
        System.out.println("onUserInfoModified........................");
        bindUserInfo(userInfo);
    }
}
