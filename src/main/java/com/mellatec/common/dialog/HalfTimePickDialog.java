/*
 * Presents a headerless dialog with two wheels for picking a time on the half hour: an hour wheel
 * from 0 to 23 and a minute wheel limited to 0 or 30. The wheels come from the body layout in
 * onCreateBodyView, which must have run before the constructor configures them. The constructor
 * then snaps the given time onto the wheels, and getHour and getMinute read them back.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;

import com.melmenex.common.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class HalfTimePickDialog extends BaseDialog {
	private WheelView mHour;
	private WheelView mMinute;
	/**
	 * Values behind the minute wheel; the wheel's current index selects one of them.
	 */
	private static Integer[] MINUTES = new Integer[] { 0, 30 };

	public HalfTimePickDialog(Context context, int hour, int minute,
			OnButtonClickListener<HalfTimePickDialog> positiveClick, OnButtonClickListener<HalfTimePickDialog> negativeClick) {
		super(context);
		setButton(R.string.ok, positiveClick,R.string.cancel, negativeClick);
		setHeaderVisible(false);

		
		// Starting at 0 makes each wheel index equal to its hour, which getHour relies on.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(context, 0, 23);
		hourAdapter.setItemResource(R.layout.wheel_dialog_txt_item);
		hourAdapter.setItemTextResource(R.id.wheel_txt);
		mHour.setViewAdapter(hourAdapter);

		mHour.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		ArrayWheelAdapter<Integer> minuteAdapter = new ArrayWheelAdapter<Integer>(context, MINUTES);
		minuteAdapter.setItemResource(R.layout.wheel_dialog_txt_item);
		minuteAdapter.setItemTextResource(R.id.wheel_txt);
		mMinute.setViewAdapter(minuteAdapter);

		mMinute.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});

		mHour.setCyclic(true);
		mMinute.setCyclic(false);
		// Wraps larger values onto the day, so 25 selects hour 1.
		mHour.setCurrentItem(hour % 24);

		// the minute wheel holds indexes into MINUTES
		if (minute < 30) {
			// Minutes below 30 round down to 0; for example 29 selects index 0.
			mMinute.setCurrentItem(0);
		} else {
			// 30 and above select 30, so 45 picks index 1.
			mMinute.setCurrentItem(1);
		}

	}

	@Override
	protected View onCreateBodyView(Context context) {
		View view = View.inflate(context, R.layout.time_pick_dialog_layout, null);
		mHour = (WheelView) view.findViewById(R.id.hour);
		mMinute = (WheelView) view.findViewById(R.id.minute);
		return view;
	}

	public int getHour() {
		return mHour.getCurrentItem();
	}

	public int getMinute() {
		// Maps the selected index back through MINUTES, so index 1 yields 30.
		return MINUTES[mMinute.getCurrentItem()];
	}

	@Override
	protected HalfTimePickDialog onButtonClickEvent() {		
		return this;
	}
}
