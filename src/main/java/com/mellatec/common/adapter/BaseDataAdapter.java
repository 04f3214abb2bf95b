/*
 * List adapter that keeps a caller-supplied data list and hands view work to subclasses:
 * onNewItemView builds a row only when the ListView offers no recycled view, and onBindItemView
 * fills that row for each position. A null list counts as empty.
 */
package com.mellatec.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of data items. Subclasses create an item view once and bind each item to it.
 *
 * @param <Data>
 */
public abstract class BaseDataAdapter<Data> extends BaseAdapter {

	private Context mContext;
	private List<Data> mDatas;

	public BaseDataAdapter(Context context) {
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	public void setDatas(List<Data> datas) {
		// The list is kept by reference; after changing it in place, call notifyDataSetChanged
		// again.
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Data getItem(int position) {
		// Out-of-range positions yield null rather than throwing, so onBindItemView may receive
		// null data.
		if (mDatas == null || position < 0 || position >= mDatas.size()) {
			return null;
		}
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = onNewItemView(LayoutInflater.from(mContext), parent);
		}
		onBindItemView(convertView, getItem(position), position, parent);
		return convertView;
	}

	protected abstract View onNewItemView(LayoutInflater inflater, ViewGroup parent);

	protected abstract void onBindItemView(View viewItem, Data data, int position, ViewGroup parent);

}
