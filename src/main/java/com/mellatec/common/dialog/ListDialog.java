/*
 * Shows a list of ActionItem entries in a dialog with two buttons and records which entry was
 * tapped last. The ListView is created in onCreateBodyView, which must have run before the
 * constructor sets the adapter. The adapter comes from onCreateListDialogAdapter, so a subclass
 * can supply its own. A tap stores the item, informs the optional listener, calls the
 * onListItemClickEvent hook and then redraws the list, while the dialog stays open.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 列表弹出窗口
 */
public class ListDialog<M extends ActionItem> extends BaseDialog {        
    private ListView mListView;
    private PopupsListAdapter<M> mAdapter;
    private ActionItem.OnItemClickListener mOnItemClickListener;
    /**
     * Null until the first tap and replaced on every tap; this is what getLastClickedItem returns.
     */
    private M mClickedItem;
    
    public ListDialog(Context context, List<M> actionItemList,
            int positiveButtonText, OnButtonClickListener<? extends ListDialog> positiveButtonClickListener,
            int negativeButtonText, OnButtonClickListener<? extends ListDialog> negativeButtonClickListener) {
        super(context);
        setButton(positiveButtonText, positiveButtonClickListener,
                negativeButtonText, negativeButtonClickListener);
        // Created through the overridable factory, so a subclass's version runs while this
        // constructor is still executing.
        mAdapter = onCreateListDialogAdapter(context, actionItemList);
        mListView.setAdapter(mAdapter);
    }
    
    public ListDialog(Context context, M[] actionItems,
            int positiveButtonText, OnButtonClickListener<? extends ListDialog> positiveButtonClickListener,
            int negativeButtonText, OnButtonClickListener<? extends ListDialog> negativeButtonClickListener) {
        // Copies the array into a new ArrayList, so the adapter gets a growable list separate from
        // the caller's array.
        this(context, new ArrayList<M>(Arrays.asList(actionItems)), positiveButtonText, positiveButtonClickListener,
                negativeButtonText, negativeButtonClickListener);
    }
    
    public ListDialog(Context context, List<M> actionItemList,
            OnButtonClickListener<? extends ListDialog> positiveButtonClickListener,
            OnButtonClickListener<? extends ListDialog> negativeButtonClickListener) {
        this(context, actionItemList,
                R.string.ok, positiveButtonClickListener,
                R.string.cancel, negativeButtonClickListener);
    }
    
    public ListDialog(Context context, M[] actionItems,
            OnButtonClickListener<? extends ListDialog> positiveButtonClickListener,
            OnButtonClickListener<? extends ListDialog> negativeButtonClickListener) {
        this(context, actionItems,
                R.string.ok, positiveButtonClickListener,
                R.string.cancel, negativeButtonClickListener);

    }
    
    /**
     * Subclass hook that runs after the external listener for each tap; it does nothing here.
     */
    protected void onListItemClickEvent(M mi, int index) {}
    
    public void setOnItemClickListener(ActionItem.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }


    /**
     * 最后一次点击项
     * @return  已泛型约束的列表条目
     */
    public M getLastClickedItem() {
        return mClickedItem;
    }
    
    /**
     * @param actionItemList 操作项列表数据
     * @return 列表适配器对象
     */
    protected PopupsListAdapter<M> onCreateListDialogAdapter(Context context, List<M> actionItemList) {
        return new PopupsListAdapter<M>(context, actionItemList);
    }

    @Override
    protected View onCreateBodyView(Context context) {
        mListView = (ListView) View.inflate(context, R.layout.popups_body_list, null);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved before any callback runs, so listeners and the hook can read it through
                // getLastClickedItem.
                mClickedItem = mAdapter.getItem(position);
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mClickedItem, position);
                }
                onListItemClickEvent(mClickedItem, position);
                // Redraws the rows after the callbacks, so changes they made to items show at
                // once.
                mAdapter.notifyDataSetChanged();
            }
        });
        return mListView;
    }

    @Override
    protected ListDialog onButtonClickEvent() {
        return this;
    }
}
