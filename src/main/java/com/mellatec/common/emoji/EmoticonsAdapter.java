/*
 * Feeds one page of Emoji cells to an adapter view and draws the delete icon, blank padding cells
 * and ordinary emoticons differently. The item count is fixed from the list size at construction.
 */
package com.mellatec.common.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmenex.common.R;

import java.util.List;

public class EmoticonsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Emoji> mData;
	private int mSize = 0;

	public EmoticonsAdapter(Context ctx, List<Emoji> data) {
		mInflater = LayoutInflater.from(ctx);
		this.mData = data;
		// Later changes to the list's size are not reflected in getCount.
		mSize = data.size();
	}

	@Override
	public int getCount() {
	    return mSize;
	}

	@Override
	public Object getItem(int position) {
	    return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Emoji entity = mData.get(pos);
		ImageView iv_face = null;
		// A new cell stores its ImageView as the view's tag, so recycled cells skip findViewById.
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.emoticons_item, null);
			iv_face = (ImageView) convertView.findViewById(R.id.item_iv_face);
			convertView.setTag(iv_face);
		} else {
			iv_face = (ImageView) convertView.getTag();
		}
		// The delete cell is recognised by its drawable id alone; cells with an empty name are
		// padding and get no image.
		if (entity.getId() == R.drawable.xml_emoticons_delete) {
			convertView.setBackgroundDrawable(null);
			iv_face.setImageResource(entity.getId());
		} else if (TextUtils.isEmpty(entity.getName())) {
			convertView.setBackgroundDrawable(null);
			iv_face.setImageDrawable(null);
		} else {
			// Ordinary cells attach their Emoji to the ImageView's tag.
			iv_face.setTag(entity);
			iv_face.setImageResource(entity.getId());
		}
		return convertView;
	}

}
