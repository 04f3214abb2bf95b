/*
 * Screen for the practice-chat record list: onCreate sets the title, inflates the simple list
 * layout, finds its ListView and attaches a DataLoadView to the content view. The reload callback
 * and the item click handler have empty bodies, and the nested ChatRecordAdapter extends
 * BaseDataAdapter for ChatInfo items.
 */
package com.melmenex.koreanclass.app.plaza;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.ChatInfo;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.view.DataLoadView;

/**
 * 陪练纪录列表
 */
public class ChatRecordActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private DataLoadView mDataLoadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("陪练纪录");
        setContentView(R.layout.simple_list_layout);
        mListView = (ListView) findViewById(R.id.simple_listview);
        // DataLoadView receives this activity, a reload listener and the content view cast to
        // ViewGroup; the cast throws if the content view is not a ViewGroup.
        mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {

            }
        }, (ViewGroup) getContentView());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Adapter over ChatInfo items whose onNewItemView returns null and whose onBindItemView does
     * nothing.
     */
    private class ChatRecordAdapter extends BaseDataAdapter<ChatInfo> {

        public ChatRecordAdapter(Context context) {
            super(context);
        }

        @Override
        protected View onNewItemView(LayoutInflater layoutInflater, ViewGroup parent) {
            return null;
        }

        @Override
        protected void onBindItemView(View viewItem, ChatInfo itemData, int position, ViewGroup parent) {

        }

    }
}
