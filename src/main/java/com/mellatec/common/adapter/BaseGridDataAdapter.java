/*
 * Binds data items into grid cells, inflating a cell only when no recycled view is passed in; the
 * cell for position 0 is remembered and, with two or more items, bound only once position 1 is
 * requested.
 */
package com.mellatec.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @描述 第一个位置可以添加其他类型View的GridView的Adapter
 * 
 * @param <Data>
 */
public abstract class BaseGridDataAdapter<Data> extends BaseDataAdapter<Data> {

	private View mFirstView;

	public BaseGridDataAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 要复用的View
		if (convertView == null) {
			convertView = onNewItemView(LayoutInflater.from(getContext()), parent);
		}

		if (position == 0) { // 第一个
			mFirstView = convertView;
			// 只有一项时直接渲染第一个位置
			if (getCount() <= 1) {
				onBindItemView(mFirstView, getItem(0), 0, parent);
			}
			// 添加第一个View
			convertView = mFirstView;
		} else { // 其他
			// Binding item 0 into the remembered cell here covers the binding that position 0 put
			// off.
			if (position == 1 && mFirstView != null) {
				onBindItemView(mFirstView, getItem(0), 0, parent);
			}
			onBindItemView(convertView, getItem(position), position, parent);
		}
		return convertView;
	}

}
