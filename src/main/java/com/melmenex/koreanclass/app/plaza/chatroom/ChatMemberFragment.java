/*
 * Lists the members of a chat room channel and forwards taps on a member to an
 * OnUserActionListener. The host ChatRoomActivity pushes data in through setChannelInfo and
 * setMembers. While binding each row, the adapter reads the channel owner from mChannelInfo and
 * the text and voice ban maps from the activity. The adapter only exists after onCreateView, so
 * member updates sent before then are dropped, and setChannelInfo must be called before any row is
 * bound.
 */
package com.melmenex.koreanclass.app.plaza.chatroom;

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
import com.melmenex.koreanclass.app.course.classroom.OnUserActionListener;
import com.melmenex.koreanclass.core.data.ChannelInfo;
import com.melmenex.koreanclass.core.data.ChannelMemberInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;

import java.util.List;

public class ChatMemberFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mMemberList;

    private ChannelInfo mChannelInfo;
    private ChatMemberAdapter mChatMemberAdapter;
    private OnUserActionListener mOnUserActionListener;
    private ChatRoomActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ChatRoomActivity, or this cast fails; the ban maps are read from it
        // on every row bind.
        mActivity = (ChatRoomActivity) getActivity();
    }

    /**
     * Does nothing; members arrive only through setMembers.
     */
    @Override
    protected void onLoadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.class_member_layout, null, false);
        mMemberList = (ListView) view.findViewById(R.id.class_member_list);
        mMemberList.setOnItemClickListener(this);
        mChatMemberAdapter = new ChatMemberAdapter(getActivity());
        mMemberList.setAdapter(mChatMemberAdapter);
        return view;
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        mChannelInfo = channelInfo;
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        mOnUserActionListener = listener;
    }

    public void setMembers(List<ChannelMemberInfo> datas) {
        // The null check covers calls made before onCreateView has created the adapter; data
        // passed then is not kept.
        if (mChatMemberAdapter != null)
            mChatMemberAdapter.setDatas(datas);
    }

    public void notifyDataSetChanged() {
        if (mChatMemberAdapter != null)
            mChatMemberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Passes the tapped member's id and nickname to the listener, if one is set.
        ChannelMemberInfo memberInfo = mChatMemberAdapter.getItem(i);
        if (mOnUserActionListener != null)
            mOnUserActionListener.onUserAction(memberInfo.getUserId(), memberInfo.getNickname());
    }

    class ChatMemberAdapter extends BaseDataAdapter<ChannelMemberInfo> {

        public ChatMemberAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            // Each new row gets a holder stored as its tag, so onBindItemView can reuse the views
            // it looked up.
            View view = inflater.inflate(R.layout.chat_member_item_layout, null, false);
            view.setTag(new ChatMemberItemHolder(view));
            return view;
        }

        @Override
        protected void onBindItemView(View viewItem, ChannelMemberInfo data, int position, ViewGroup parent) {
            ChatMemberItemHolder holder = (ChatMemberItemHolder) viewItem.getTag();
            // The avatar is requested as a fixed 56dp square converted to pixels.
            int size = DisplayUtils.dp2px(56);
            ImageCacheUtils.requestImage(holder.mAvatar, data.getAvatar(), size, size, R.drawable.icon_setting_avatar_default);
            // The title shows a self label instead of the nickname only when a user is logged in
            // and the ids match; the subtitle falls back to a fixed city name when the member's
            // city is empty.
            holder.mTitle.setText(AccountManager.instance().isLogin() && (AccountManager.instance().getUserInfo().getUserId().equals(data.getUserId())) ? "我" : data.getNickname());
            holder.mSubtitle.setText(TextUtils.isEmpty(data.getCityName()) ? "上海" : data.getCityName());
            // User type 1 gets the teacher badge and type 2 the student badge; any other type
            // hides the badge and sets resource id 0 on it.
            holder.mCert.setVisibility((data.getUserType() == 1 || data.getUserType() == 2) ? View.VISIBLE : View.GONE);
            holder.mCert.setImageResource(data.getUserType() == 1 ? R.drawable.icon_teacher : (data.getUserType() == 2 ? R.drawable.icon_student : 0));
            holder.mVip.setVisibility(data.getVIPType() == 0 ? View.GONE : View.VISIBLE);
            // The owner label appears only on the row whose user id equals the channel's user id.
            holder.mStatus.setVisibility(mChannelInfo.getUserId().equals(data.getUserId()) ? View.VISIBLE : View.GONE);
            holder.mStatus.setText(mChannelInfo.getUserId().equals(data.getUserId()) ? "房主" : "");
            holder.mActive.setVisibility(View.GONE);
            // Only the presence of a key in the activity's ban maps matters; any non-null value
            // shows the icon.
            holder.mForbidTxt.setVisibility(mActivity.getBanTxtMap().get(data.getUserId()) == null ? View.GONE : View.VISIBLE);
            holder.mForbidVoice.setVisibility(mActivity.getBanVoiceMap().get(data.getUserId()) == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Caches the row's child views, looked up once when the row is created.
     */
    class ChatMemberItemHolder {
        private ImageView mAvatar;
        private ImageView mCert;
        private ImageView mVip;
        private TextView mTitle;
        private TextView mSubtitle;
        private TextView mStatus;
        private ImageView mActive;
        private ImageView mForbidTxt;
        private ImageView mForbidVoice;

        public ChatMemberItemHolder(View parent) {
            mAvatar = (ImageView) parent.findViewById(R.id.member_avatar);
            mTitle = (TextView) parent.findViewById(R.id.member_title);
            mCert = (ImageView) parent.findViewById(R.id.member_cert);
            mVip = (ImageView) parent.findViewById(R.id.member_vip);
            mStatus = (TextView) parent.findViewById(R.id.member_status);
            mActive = (ImageView) parent.findViewById(R.id.member_active);
            mSubtitle = (TextView) parent.findViewById(R.id.member_subtitle);
            mForbidTxt = (ImageView) parent.findViewById(R.id._forbid_txt);
            mForbidVoice = (ImageView) parent.findViewById(R.id._forbid_voice);
        }
    }

}
