/*
 * Base class for the logged-in user's paged relation lists. It holds the list view, footer, load
 * view and empty hint, while subclasses give the layout and adapter. mUserId is taken at creation
 * if someone is logged in, then follows the AccountManager callbacks, which are registered in
 * onCreate and removed in onDestroy. requestData here only marks a request as running, stores the
 * offset and updates the footer. A pull-down refresh, the load view's reload and a login call it
 * with 0, and the footer calls it with mOffsetId.
 */
package com.melmenex.koreanclass.app.relation;

import android.os.Bundle;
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
 * A paged relation list of the logged-in user (mUserId): pull down reloads from offset 0, the
 * footer loads the page at mOffsetId, and a login reloads the list.
 */
public abstract class BaseRelationListFragment extends BaseFragment
        implements AccountManager.AccountObserver, AdapterView.OnItemClickListener {

    /**
     * Set by requestData; while it is true, a pull-down is stopped at once, and neither the reload
     * hook nor a login starts another load.
     */
    protected boolean mIsDataRequesting;
    /**
     * Offset of the next page that the footer asks for; 0 means the first page.
     */
    protected int mOffsetId;
    protected String mUserId;
    protected boolean mHasStarted;
    protected BottomMore mBottomMore;
    protected DataLoadView mDataLoadView;
    protected DragUpdateListView mListView;

    private TextView mNoContentHint;

    protected abstract BaseDataAdapter onCreateAdapter();

    protected abstract int onLoadLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountManager.instance().isLogin()) {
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
        // The footer is added before the adapter is set and is not selectable, so taps on it reach
        // only its own listener.
        mListView.addFooterView(mBottomMore.getView(), null, false);
        mListView.setAdapter(onCreateAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setOnStartRefreshListener(new DragUpdateHelper.OnStartRefreshListener() {
            @Override
            public void onStartRefreshEvent() {
                // A refresh that begins while a load is running is ended at once instead of
                // starting a second load.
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
                // When nobody is logged in, the retry opens the login check instead of loading.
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
        // Only loads past the first page put the footer in its started state; a first-page load
        // shows its progress through the pull-down or the load view.
        if (offsetId > 0 && mBottomMore != null) {
            mBottomMore.update(DataRequestStatus.STARTED);
        }
    }

    public void setOffsetId(int offsetId) {
        mOffsetId = offsetId;
    }

    /**
     * Nobody is logged in, so there is no list to show.
     */
    public boolean isMyselfAndNoLogin() {
        return !AccountManager.instance().isLogin();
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
        mUserId = userInfo.getUserId();
        // mDataLoadView is null before onCreateView, so a login that comes earlier only records
        // the user id.
        if (mDataLoadView != null && !mIsDataRequesting) {
            mDataLoadView.startLoading(null);
            requestData(0);
        }
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        mUserId = null;
        hideNoContentHint();
        if (mDataLoadView != null) {
            // Shows the login prompt; its retry then goes to the login check through
            // isMyselfAndNoLogin.
            mDataLoadView.loadFail("没有登录，点击登录...");
        }
    }

    @Override
    public void onUserInfoModified(UserInfo userInfo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        AccountManager.instance().unregisterAccountObserver(this);
    }
}
