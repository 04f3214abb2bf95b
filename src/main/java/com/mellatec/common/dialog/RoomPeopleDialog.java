/*
 * Dialog with two number wheels for choosing a male and a female count, each from 0 to 12, with OK
 * and cancel buttons and no header. onCreateBodyView supplies the wheels, and the constructor
 * configures them after super(context).
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;

import com.melmenex.common.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RoomPeopleDialog extends BaseDialog {
	
	private WheelView mMaleCount;
	private WheelView mFemaleCount;

	public RoomPeopleDialog(Context context, int male, int female,
			OnButtonClickListener<RoomPeopleDialog> positiveClick,
			OnButtonClickListener<RoomPeopleDialog> negativeClick) {
		super(context);
		setButton(R.string.ok, positiveClick, R.string.cancel, negativeClick);
		setHeaderVisible(false);

		// The range 0 to 12 gives 13 entries. Because it starts at 0, each entry's index equals
		// its value, so setCurrentItem and getCurrentItem work directly in counts; male 3 selects
		// the entry showing 3.
		NumericWheelAdapter adapter = new NumericWheelAdapter(context, 0, 12);
		adapter.setItemResource(R.layout.wheel_dialog_txt_item);
		adapter.setItemTextResource(R.id.wheel_txt);
		mMaleCount.setViewAdapter(adapter);

		// Each wheel gets its own adapter instance.
		adapter = new NumericWheelAdapter(context, 0, 12);
		adapter.setItemResource(R.layout.wheel_dialog_txt_item);
		adapter.setItemTextResource(R.id.wheel_txt);
		mFemaleCount.setViewAdapter(adapter);
		
		mMaleCount.setCurrentItem(male);
		mFemaleCount.setCurrentItem(female);
		// Cyclic wheels wrap, so scrolling past 12 comes back to 0.
		mMaleCount.setCyclic(true);
		mFemaleCount.setCyclic(true);
	}
	
	public int getMaleCount() {
		return mMaleCount.getCurrentItem();
	}

	public int getFemaleCount() {
		return mFemaleCount.getCurrentItem();
	}

	@Override
	protected View onCreateBodyView(Context context) {
		View bodyView = View.inflate(context, R.layout.room_people_dialog_layout, null);
		mMaleCount = (WheelView) bodyView.findViewById(R.id.male_count);
		mFemaleCount = (WheelView) bodyView.findViewById(R.id.female_count);
		return bodyView;
	}

	@Override
	protected RoomPeopleDialog onButtonClickEvent() {
		return this;
	}

}
