/*
 * Lets the user pick a year, a month and a day on three cyclic wheels whose item index is offset
 * from the value: the year index plus 1900, and the month and day indices plus one. Every wheel
 * change runs adjustDay, which pulls the selection back to the lower or upper limit and caps the
 * day at the month's length. The button listeners receive this dialog itself, so they read the
 * choice through getYear, getMonth and getDay.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;

import com.melmenex.common.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * app通用日期选择对话框
 * 
 */
public class BirthdayPickDialog extends BaseDialog {

	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mDay;

	private Calendar mLowLimitCalendar; // 日期下限
	private Calendar mUpLimitCalendar; // 日期上限
	/**
	 * Captured at construction and used both as the top of the year wheel and as the default upper
	 * limit.
	 */
	private Calendar mToday = Calendar.getInstance();

	/**
	 * Day counts for January to December, indexed by month minus one; adjustDay handles February
	 * separately.
	 */
	private static final int[] DAY_OF_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private static final int LOWER_YEAR = 1900;

	/**
	 * @param yearSelected
	 *            默认选择的年份
	 * @param monthSelected
	 *            默认选择的月份
	 * @param daySelected
	 *            默认选择的日期
	 * @param positiveClick
	 *            确定按钮点击回调
	 * @param negativeClick
	 *            取消按钮点击回调
	 */
	public BirthdayPickDialog(Context context, int yearSelected, int monthSelected,
			int daySelected, OnButtonClickListener<BirthdayPickDialog> positiveClick,
			OnButtonClickListener<BirthdayPickDialog> negativeClick) {
		super(context);
		setButton(R.string.ok, positiveClick, R.string.cancel, negativeClick); // 设置对话框按钮
		setHeaderVisible(false); // 设置标题栏

		// 初始化上下时间限制
		mLowLimitCalendar = getMinCalendar();
		mUpLimitCalendar = mToday;
		// 初始化万年历
		// WheelView 通用处理
		// 限定年
		NumericWheelAdapter yads = new NumericWheelAdapter(context, LOWER_YEAR, mToday.get(Calendar.YEAR));
		yads.setItemResource(R.layout.wheel_dialog_txt_item);
		yads.setItemTextResource(R.id.wheel_txt);
		mYear.setViewAdapter(yads);

		mYear.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				adjustDay();
			}
		});

		// 限定月
		NumericWheelAdapter mads = new NumericWheelAdapter(context, 1, 12);
		mads.setItemResource(R.layout.wheel_dialog_txt_item);
		mads.setItemTextResource(R.id.wheel_txt);
		mMonth.setViewAdapter(mads);
		mMonth.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				adjustDay();
			}
		});

		// 限定日
		NumericWheelAdapter dads = new NumericWheelAdapter(context, 1, 31);
		dads.setItemResource(R.layout.wheel_dialog_txt_item);
		dads.setItemTextResource(R.id.wheel_txt);
		mDay.setViewAdapter(dads);
		mDay.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				adjustDay();
			}
		});

		// 设置默认选择
		int nowYear = Math.abs(mToday.get(Calendar.YEAR) - 18 - LOWER_YEAR); // 18岁
		// With no year given, index currentYear - 18 - 1900 selects the year 18 before now; month
		// 3 and day 15 map to indices 2 and 14.
		mYear.setCurrentItem(yearSelected <= 0 ? nowYear : Math.abs(yearSelected - LOWER_YEAR));
		mMonth.setCurrentItem(Math.abs(monthSelected - 1));
		mDay.setCurrentItem(Math.abs(daySelected - 1));

		// 循环选择
		mYear.setCyclic(true);
		mMonth.setCyclic(true);
		mDay.setCyclic(true);
	}

	/** 可选择的最大时间 */
	public void setUpLimitTime(Calendar t) {
		// A new limit takes effect only at the next wheel change, since adjustDay runs solely from
		// the wheel listeners; null restores today.
		if (t == null) { // 恢复默认值：今天
			mUpLimitCalendar = mToday;
		} else {
			mUpLimitCalendar = t;
		}
	}

	/** 可选择的最早时间 */
	public void setLowLimitTime(Calendar t) {
		if (t == null) { // 恢复默认值：最早可选择时间
			mLowLimitCalendar = getMinCalendar();
		} else {
			mLowLimitCalendar = t;
		}
	}

	/** 获取最早可选择时间，年份为1900年 */
	public Calendar getMinCalendar() {
		// Keeps the current month, day and time of day and replaces only the year.
		Calendar lowerLimit = Calendar.getInstance();
		lowerLimit.set(Calendar.YEAR, LOWER_YEAR);
		return lowerLimit;
	}

	private void adjustDay() {
		// Only the year, month and day are replaced; the lenient Calendar turns April 31 into May
		// 1 for the comparisons below.
		final Calendar now = Calendar.getInstance();
		now.set(Calendar.YEAR, getYear());
		now.set(Calendar.MONTH, getMonth() - 1);
		now.set(Calendar.DAY_OF_MONTH, getDay());

		// 注意：1天的时间毫秒值 = 24*60*60*1000
		long dayInMills = 24 * 60 * 60 * 1000;

		// 上限判断达到
		if (now.getTimeInMillis() - mUpLimitCalendar.getTimeInMillis() > dayInMills) {
			mYear.setCurrentItem(Math.abs(mUpLimitCalendar.get(Calendar.YEAR) - LOWER_YEAR));
			mMonth.setCurrentItem(mUpLimitCalendar.get(Calendar.MONTH));
			mDay.setCurrentItem(mUpLimitCalendar.get(Calendar.DAY_OF_MONTH) - 1);
		}

		// 下限判断达到
		if (mLowLimitCalendar.getTimeInMillis() - now.getTimeInMillis() > dayInMills) {
			mYear.setCurrentItem(Math.abs(mLowLimitCalendar.get(Calendar.YEAR) - LOWER_YEAR));
			mMonth.setCurrentItem(mLowLimitCalendar.get(Calendar.MONTH));
			mDay.setCurrentItem(mLowLimitCalendar.get(Calendar.DAY_OF_MONTH) - 1);
		}

		// 按月份调整日期的上限
		if (getMonth() == 2) {
			if (isLeapYear(getYear())) {
				if (getDay() > 29) {
					mDay.setCurrentItem(29 - 1);
				}
			} else {
				if (getDay() > 28) {
					mDay.setCurrentItem(28 - 1);
				}
			}
		} else {
			if (getDay() > DAY_OF_MONTH[getMonth() - 1]) {
				mDay.setCurrentItem(DAY_OF_MONTH[getMonth() - 1] - 1);
			}
		}
	}

	/** 当前选择的年份 */
	public int getYear() {
		return mYear.getCurrentItem() + LOWER_YEAR;
	}

	/** 当前选择的月份 */
	public int getMonth() {
		return mMonth.getCurrentItem() + 1;
	}

	/** 当前选择的日期 */
	public int getDay() {
		return mDay.getCurrentItem() + 1;
	}

	@Override
	protected View onCreateBodyView(Context context) {
		View view = View.inflate(context, R.layout.birthday_dialog_layout, null);
		mYear = (WheelView) view.findViewById(R.id.year);
		mMonth = (WheelView) view.findViewById(R.id.month);
		mDay = (WheelView) view.findViewById(R.id.day);
		return view;
	}

	/** 是否为闰年 */
	private boolean isLeapYear(int year) {
		// Century years count as leap only when divisible by 400, so 1900 is not a leap year;
		// other years count when divisible by 4.
		boolean isLeapyear = true;
		if (year % 100 == 0) {
			if (year % 400 != 0) {
				isLeapyear = false;
			}
		} else {
			if (year % 4 != 0) {
				isLeapyear = false;
			}
		}
		return isLeapyear;
	}

	@Override
	protected BirthdayPickDialog onButtonClickEvent() {
		// The dialog itself is what the button listeners receive.
		return this;
	}

}
