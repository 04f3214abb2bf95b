/*
 * Lists the logged-in user's classes with avatar, name, unread count, latest message and date, and
 * opens the class chat on a click. A single request returns every class; each response replaces
 * mClassInfos completely. It updates the request flags, footer, load view and list that
 * BaseRelationListFragment provides. onLoadData starts a request only when nothing is held,
 * onResume refreshes once a first response has arrived, and a logout empties the list.
 */
package com.melmenex.koreanclass.app.relation;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.RelationAPI;
import com.melmenex.koreanclass.core.data.UserClassInfo;
import com.melmenex.koreanclass.core.data.UserClassResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.emoji.EmojiHelper;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ListViewUtils;
import com.mellatec.common.lib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's classes (userclass), each with its latest message and unread count; a row
 * opens the class group chat.
 */
public class UserClassListFragment extends BaseRelationListFragment {
    /**
     * Shown when a successful response has no classes.
     */
    private static final String NO_CONTENT_HINT = "还没有加入任何班级哦~";

    private ClassAdapter mClassAdapter;
    /**
     * The list handed to the adapter; it is cleared and refilled, never replaced.
     */
    private List<UserClassInfo> mClassInfos = new ArrayList<UserClassInfo>();

    @Override
    protected BaseDataAdapter onCreateAdapter() {
        // Kept in a field so clicks and responses can reach the same adapter.
        mClassAdapter = new ClassAdapter(getActivity());
        return mClassAdapter;
    }

    @Override
    protected int onLoadLayoutId() {
        return R.layout.relation_list_layout;
    }

    @Override
    public void requestData(int offsetId) {
        // The base bookkeeping runs first. offsetId is not sent on, because the classes are not
        // paged.
        super.requestData(offsetId);
        RelationAPI.requestUserClass(new BaseAPI.APIRequestListener<UserClassResult>() {

            @Override
            public void onAPIRequestSuccess(UserClassResult response) {
                // Both callbacks clear the running flag and set mHasStarted, so onLoadData and
                // onResume can request again.
                mIsDataRequesting = false;
                mHasStarted = true;
                mClassInfos.clear();
                if (response.getInfos() != null) {
                    mClassInfos.addAll(response.getInfos());
                }
                mClassAdapter.setDatas(mClassInfos);
                // the classes come in one page
                mBottomMore.update(DataRequestStatus.COMPLETE);
                if (mClassInfos.isEmpty()) {
                    showNoContentHint(NO_CONTENT_HINT);
                } else {
                    hideNoContentHint();
                }
                mDataLoadView.loadSuccess();
                mListView.stopRefresh();
            }

            @Override
            public void onAPIRequestFail(UserClassResult response, String message) {
                mIsDataRequesting = false;
                mHasStarted = true;
                mBottomMore.update(DataRequestStatus.FAILED);
                mListView.stopRefresh();
                // If nothing is shown yet, the failure text appears, with a login prompt when
                // isMyselfAndNoLogin(). If classes are already shown, they stay.
                if (mClassInfos.isEmpty()) {
                    mDataLoadView.loadFail(isMyselfAndNoLogin() ? "没有登录，点击登录..." : "数据加载失败，请点击重试...");
                } else {
                    mDataLoadView.loadSuccess();
                }
            }
        });
    }

    @Override
    protected void onLoadData() {
        // With nothing held, a spinner shows and a request starts unless one is already running.
        // Otherwise the held classes are shown again without a request.
        if (mClassInfos.isEmpty()) {
            mDataLoadView.startLoading(null);
            if (!mIsDataRequesting) {
                requestData(0);
            }
        } else {
            mDataLoadView.loadSuccess();
            mClassAdapter.setDatas(mClassInfos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from a group chat the unread counts have changed
        if (mHasStarted && !mIsDataRequesting) {
            requestData(0);
        }
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        super.onLogout(userInfo);
        // The adapter may still be null if the list was never created.
        mClassInfos.clear();
        if (mClassAdapter != null) {
            mClassAdapter.setDatas(mClassInfos);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The raw position counts header rows. A negative result from the helper means the click
        // was not on a class row, and it is ignored.
        int index = ListViewUtils.getValidListViewItemPosition(mListView.getHeaderViewsCount(), position, mClassAdapter.getCount());
        if (index >= 0) {
            UserClassInfo classInfo = mClassAdapter.getItem(index);
            ClassMessageActivity.start(getActivity(), classInfo.getClassId(), classInfo.getClassName());
        }
    }

    class ClassAdapter extends BaseDataAdapter<UserClassInfo> {

        public ClassAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            View itemView = layoutInflater.inflate(R.layout.relation_class_item_layout, null, false);
            // The holder kept in the tag lets onBindItemView reuse the views it has already looked
            // up.
            itemView.setTag(new ItemHolder(itemView));
            return itemView;
        }

        @Override
        protected void onBindItemView(View convertView, UserClassInfo classInfo, int position, ViewGroup viewGroup) {
            ItemHolder holder = (ItemHolder) convertView.getTag();
            // The avatar image is requested at a size of 54 dp square.
            int avatarSize = DisplayUtils.dp2px(54);
            ImageCacheUtils.requestImage(holder.mAvatar, classInfo.getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
            holder.mClassName.setText(classInfo.getClassName());
            // The badge is hidden when there are no unread messages, but its text is still set.
            holder.mMessageCount.setVisibility(classInfo.getUnRed() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.mMessageCount.setText(String.format("%d", classInfo.getUnRed()));
            // Voice comes before text: a latest message with a voice file shows the voice label;
            // otherwise the content is shown with emoji rendered, or an empty string if there is
            // none.
            if (!TextUtils.isEmpty(classInfo.getVoice())) {
                holder.mLatestMsg.setText("[语音]");
            } else if (!TextUtils.isEmpty(classInfo.getContent())) {
                holder.mLatestMsg.setText(EmojiHelper.instance().getExpressionString(getActivity(), new SpannableString(classInfo.getContent())));
            } else {
                holder.mLatestMsg.setText("");
            }
            // A time of 0 or less shows nothing; otherwise it is shown as month-day ("MM-dd").
            holder.mTime.setText(classInfo.getTime() > 0 ? TimeUtils.getFormattedTimeString(classInfo.getTime(), "MM-dd") : "");
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    class ItemHolder {
        ImageView mAvatar;
        TextView mClassName;
        TextView mMessageCount;
        TextView mLatestMsg;
        TextView mTime;

        public ItemHolder(View convertView) {
            mAvatar = (ImageView) convertView.findViewById(R.id.relation_avatar);
            mClassName = (TextView) convertView.findViewById(R.id.relation_nickname);
            mMessageCount = (TextView) convertView.findViewById(R.id.message_count);
            mLatestMsg = (TextView) convertView.findViewById(R.id.latest_message);
            mTime = (TextView) convertView.findViewById(R.id._time);
        }
    }
}
