package com.melmenex.koreanclass.app.relation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.view.BottomMore;
import com.mellatec.common.view.DataLoadView;

/**
 * A paged relation list of one user (argument PARAM_USER_ID; without it, the logged-in user):
 * pull down reloads from offset 0, the footer loads the page at mOffsetId, and a login reloads
 * the list.
 */
public abstract class BaseRelationListFragment extends BaseFragment
        implements AccountManager.AccountObserver, AdapterView.OnItemClickListener {

    public static final String PARAM_USER_ID = "user_id";

    protected boolean mIsDataRequesting;
    protected int mOffsetId;
    protected String mUserId;
    protected boolean mHasStarted;
    protected BottomMore mBottomMore;
    protected DataLoadView mDataLoadView;
    protected DragUpdateListView mListView;

    private boolean mIsMyself;
    private TextView mNoContentHint;

    protected abstract BaseDataAdapter onCreateAdapter();

    protected abstract int onLoadLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mUserId = arguments == null ? null : arguments.getString(PARAM_USER_ID);
        mIsMyself = TextUtils.isEmpty(mUserId);
        if (mIsMyself && AccountManager.instance().isLogin()) {
            mUserId = AccountManager.instance().getUserInfo().getUserId();
        }
        AccountManager.instance().registerAccountObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(onLoadLayoutId(), container, false);
        mNoContentHint = (TextView) root.findViewById(R.id.relation_no_content);
        mListView = (DragUpdateListView) root.findViewById(R.id.relation_list_view);
        mBottomMore = new BottomMore(inflater, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData(mOffsetId);
            }
        });
        mListView.addFooterView(mBottomMore.getView(), null, false);
        mListView.setAdapter(onCreateAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setOnStartRefreshListener(new DragUpdateHelper.OnStartRefreshListener() {
            @Override
            public void onStartRefreshEvent() {
                if (mIsDataRequesting) {
                    mListView.stopRefresh();
                } else {
                    requestData(0);
                }
            }
        });
        mDataLoadView = new DataLoadView(getActivity(), new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                if (isMyselfAndNoLogin()) {
                    AccountManager.instance().checkLogin(getActivity());
                } else if (!mIsDataRequesting) {
                    mDataLoadView.startLoading(null);
                    requestData(0);
                }
            }
        }, root);
        return root;
    }

    public void requestData(int offsetId) {
        mIsDataRequesting = true;
        mOffsetId = offsetId;
        if (offsetId > 0 && mBottomMore != null) {
            mBottomMore.update(DataRequestStatus.STARTED);
        }
    }

    public void setOffsetId(int offsetId) {
        mOffsetId = offsetId;
    }

    /**
     * The list is the logged-in user's own and nobody is logged in.
     */
    public boolean isMyselfAndNoLogin() {
        return mIsMyself && !AccountManager.instance().isLogin();
    }

    public void showNoContentHint(String hint) {
        if (mNoContentHint != null) {
            mNoContentHint.setText(hint);
            mNoContentHint.setVisibility(View.VISIBLE);
        }
    }

    public void hideNoContentHint() {
        if (mNoContentHint != null) {
            mNoContentHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLogin(UserInfo userInfo) {
        if (mIsMyself) {
            mUserId = userInfo.getUserId();
            if (mDataLoadView != null && !mIsDataRequesting) {
                mDataLoadView.startLoading(null);
                requestData(0);
            }
        }
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        if (mIsMyself) {
            mUserId = null;
            hideNoContentHint();
            if (mDataLoadView != null) {
                mDataLoadView.loadFail("没有登录，点击登录...");
            }
        }
    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.instance().unregisterAccountObserver(this);
    }
}
