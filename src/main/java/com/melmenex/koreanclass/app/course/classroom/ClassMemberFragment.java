/*
 * Shows the classroom member list, with a footer that counts auditors. The caller pushes members
 * through setMembers and repaints with notifyDataSetChanged. Each row reads admin status and ban
 * state from the host ClassRoomActivity while binding, so that activity's ban maps drive the ban
 * icons. Tapping a row forwards the member's id and nickname to the registered
 * OnUserActionListener.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.ClassMemberInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;

import java.util.List;

/**
 * 成员
 */

public class ClassMemberFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mMemberList;
    private TextView mFooterTitle;
    private ClassMemberAdapter mClassMemberAdapter;
    private OnUserActionListener mOnUserActionListener;
    private ClassRoomActivity mActivity;
    private int mVisitorCount;
    private String mUserType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be attached to a ClassRoomActivity or this cast throws. Every row bind
        // reads mActivity for the admin check and the ban maps.
        mActivity = (ClassRoomActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.class_member_layout, null, false);
        mMemberList = (ListView) view.findViewById(R.id.class_member_list);
        mMemberList.setOnItemClickListener(this);
        View footerView = inflater.inflate(R.layout.class_member_footer_layout, null, false);
        mFooterTitle = (TextView) footerView.findViewById(R.id.class_member_footer_title);
        // ListView on older platform versions accepts footer views only before setAdapter, so the
        // footer is added first.
        mMemberList.addFooterView(footerView);
        mClassMemberAdapter = new ClassMemberAdapter(getActivity());
        mMemberList.setAdapter(mClassMemberAdapter);
        return view;
    }

    @Override
    protected void onLoadData() {

    }

    public void setOnUserActionListener(OnUserActionListener onUserActionListener) {
        mOnUserActionListener = onUserActionListener;
    }

    public void setMembers(List<ClassMemberInfo> memberInfos) {
        // Before onCreateView the adapter is null, so members passed this early are dropped rather
        // than queued.
        if (mClassMemberAdapter != null) {
            mClassMemberAdapter.setDatas(memberInfos);
        }
    }

    public void notifyDataSetChanged() {
        if (mClassMemberAdapter != null) {
            mClassMemberAdapter.notifyDataSetChanged();
        }
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public void setVisitorCount(int visitorCount) {
        // Call this only after onCreateView, because mFooterTitle is assigned there. For example,
        // 12 renders the footer label with the number 12.
        mVisitorCount = visitorCount;
        mFooterTitle.setText(String.format("旁听人数:%d人", visitorCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row also receives clicks. Any exception while resolving or reading the item
        // is caught and only logged, so a bad position leaves the click without effect.
        try {
            ClassMemberInfo classMemberInfo = mClassMemberAdapter.getItem(position);
            if (mOnUserActionListener != null) {
                mOnUserActionListener.onUserAction(classMemberInfo.getUserId(), classMemberInfo.getNickname());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are created by onNewItemView and filled by onBindItemView. The holder kept in each
     * view's tag links the two.
     */
    class ClassMemberAdapter extends BaseDataAdapter<ClassMemberInfo> {

        public ClassMemberAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.class_member_item_layout, null, false);
            ClassMemberHolder classMemberHolder = new ClassMemberHolder(view);
            // The tag lets onBindItemView reuse the cached child views instead of looking them up
            // on every bind.
            view.setTag(classMemberHolder);
            return view;
        }

        @Override
        protected void onBindItemView(View viewItem, ClassMemberInfo data, int position, ViewGroup container) {
            ClassMemberHolder classMemberHolder = (ClassMemberHolder) viewItem.getTag();
            // The avatar is requested square at 56dp converted to pixels, with the default avatar
            // drawable used as placeholder.
            int imageSize = DisplayUtils.dp2px(56);
            ImageCacheUtils.requestImage(classMemberHolder.mAvatar,
                    data.getAvatar(), imageSize, imageSize, R.drawable.icon_setting_avatar_default);
            // The login check runs first, so getUserInfo is reached only for a logged-in user.
            // That user's own row shows the label for "me" instead of a nickname.
            classMemberHolder.mTitle.setText(AccountManager.instance().isLogin() &&
                    AccountManager.instance().getUserInfo().getUserId().equals(data.getUserId()) ? "我" : data.getNickname());
            // An empty or null city falls back to a fixed city label.
            classMemberHolder.mSubtitle.setText(TextUtils.isEmpty(data.getCity()) ? "上海" : data.getCity());
            classMemberHolder.mCert.setVisibility(mActivity.isAdministrator(data.getUserId()) ? View.VISIBLE : View.GONE);
            classMemberHolder.mVIP.setVisibility(data.getVIPLevel() == 0 ? View.GONE : View.VISIBLE);
            // The current user is always shown as online. Others count as online only when
            // getIsOnline is 1; any other value shows the absent label.
            classMemberHolder.mStatus.setText(AccountManager.instance().isSelf(data.getUserId()) ? "在线" :
                    data.getIsOnline() == 1 ? "在线" : "旷课");
            // The colour follows the same rule as the label: red for online and grey otherwise.
            classMemberHolder.mStatus.setTextColor(AccountManager.instance().isSelf(data.getUserId()) ? 0xffda444f : data.getIsOnline() == 1 ? 0xffda444f : 0xff848f95);
            // An icon shows whenever the activity's ban map holds a non-null value for this user
            // id. The value itself is not read.
            classMemberHolder.mForbidTxt.setVisibility(mActivity.getBanTxtMap().get(data.getUserId()) == null ?
                    View.GONE : View.VISIBLE);
            classMemberHolder.mForbidVoice.setVisibility(mActivity.getBanVoiceMap().get(data.getUserId()) == null ?
                    View.GONE : View.VISIBLE);
        }
    }

    class ClassMemberHolder {
        private View mRoot;
        private ImageView mAvatar;
        private TextView mTitle;
        private TextView mCall;
        private ImageView mCert;
        private ImageView mVIP;
        private TextView mStatus;
        private TextView mSubtitle;
        private ImageView mForbidTxt;
        private ImageView mForbidVoice;

        public ClassMemberHolder(View root) {
            mRoot = root;
            mAvatar = (ImageView) root.findViewById(R.id.member_avatar);
            mTitle = (TextView) root.findViewById(R.id.member_title);
            mCall = (TextView) root.findViewById(R.id.member_call);
            mCert = (ImageView) root.findViewById(R.id.member_cert);
            mVIP = (ImageView) root.findViewById(R.id.member_vip);
            mStatus = (TextView) root.findViewById(R.id.member_status);
            mSubtitle = (TextView) root.findViewById(R.id.member_subtitle);
            mForbidTxt = (ImageView) root.findViewById(R.id._forbid_txt);
            mForbidVoice = (ImageView) root.findViewById(R.id._forbid_voice);
        }
    }
}
