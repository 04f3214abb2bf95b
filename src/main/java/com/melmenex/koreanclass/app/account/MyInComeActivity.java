/*
 * Shows the user's income records for a date range with a total, and lets the range be changed
 * with two date pickers. The range lives in mStartCalendar and mEndCalendar; onCreate sets it to
 * the last month up to now and requests at once. Picking a date only updates a calendar and its
 * label. The search button sends the current range as epoch seconds to requestIncome, which shows
 * a waiting dialog and then fills the adapter on success or offers a retry on failure. Each picker
 * is limited by the other calendar, so start stays no later than end and end no later than the
 * moment the screen opened.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.data.IncomeInfo;
import com.melmenex.koreanclass.core.data.UserIncomeResult;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.BirthdayPickDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.utils.NumberUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyInComeActivity extends StickActionBarActivity {
    private IncomeAdapter mIncomeAdapter;
    private ListView mListView;
    private List<IncomeInfo> mIncomeInfos = new ArrayList<>();
    private WaitingDialog mWaitingDialog;
    private BirthdayPickDialog mBirthdayPickDialog;
    private TextView mTotal;

    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mSearchAction;
    /**
     * Captured once at creation and used as the end picker's upper limit, so it does not advance
     * while the screen stays open.
     */
    private Calendar mToday = Calendar.getInstance();
    private Calendar mEndCalendar = Calendar.getInstance();
    private Calendar mStartCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的收入");
        setActionText("说明");
        setContentView(R.layout.my_income_layout);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mTotal = (TextView) findViewById(R.id.income_total);
        mSearchAction = (TextView) findViewById(R.id.income_action);
        mListView = (ListView) findViewById(R.id.income_list_view);
        mIncomeAdapter = new IncomeAdapter(this);
        mListView.setAdapter(mIncomeAdapter);
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setMessage("正在请求，请稍后...");
        // The activity's own onClick handles these three views by id.
        mSearchAction.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        // Moves start back one calendar month, keeping day and time of day; in January the month
        // value becomes -1, which the default lenient Calendar rolls into December of the previous
        // year.
        mStartCalendar.set(Calendar.MONTH, mEndCalendar.get(Calendar.MONTH) - 1);
        mEndTime.setText(TimeUtils.getFormattedTimeFromMills(mEndCalendar.getTimeInMillis(), "yyyy-MM-dd"));
        mStartTime.setText(TimeUtils.getFormattedTimeFromMills(mStartCalendar.getTimeInMillis(), "yyyy-MM-dd"));
        // Millisecond times are divided by 1000, so the API receives seconds.
        requestIncome(mStartCalendar.getTimeInMillis() / 1000, mEndCalendar.getTimeInMillis() / 1000);
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, MyInComeActivity.class));
    }

    /**
     * start and end are final so the retry dialog can reissue exactly the range that failed, even
     * if the pickers changed since.
     */
    private void requestIncome(final long start, final long end) {
        mWaitingDialog.show();
        AccountAPI.requestIncome(start, end, new BaseAPI.APIRequestListener<UserIncomeResult>() {
            @Override
            public void onAPIRequestSuccess(UserIncomeResult result) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // The total is formatted with two decimals from the response wrapper.
                mTotal.setText(String.format("总计:%.2f元", result.getUserInComeWrap().getTotal()));
                // The field is replaced with the response list rather than refilled, and the
                // adapter receives that same list.
                mIncomeInfos = result.getUserInComeWrap().getIncomeInfos();
                // An empty result shows a toast and still reaches the adapter, which clears the
                // old rows.
                if (mIncomeInfos.size() <= 0) {
                    ToastUtils.show("暂无收入");
                }
                mIncomeAdapter.setDatas(mIncomeInfos);
            }

            @Override
            public void onAPIRequestFail(UserIncomeResult result, String errMsg) {
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                // Retry calls requestIncome again with the same arguments and shows the waiting
                // dialog anew; cancel just closes the dialog.
                DialogUtils.showMessageDialog(MyInComeActivity.this, "提示", "获取数据失败，是否重试?", "重试", new
                        BaseDialog
                                .OnButtonClickListener<MessageDialog>() {

                    @Override
                    public void onClick(MessageDialog result) {
                        requestIncome(start, end);
                    }
                }, "取消", null);
            }
        });
    }

    class IncomeAdapter extends BaseDataAdapter<IncomeInfo> {
        public IncomeAdapter(Context context) {
            super(context);
        }


        @Override
        protected void onBindItemView(View convertView, IncomeInfo item, int position, ViewGroup
                parent) {
            // onNewItemView attached the holder as the tag, so every row view reaching here
            // carries one.
            IncomeHolder incomeHolder = (IncomeHolder) convertView.getTag();
            incomeHolder.mComment.setText(item.getDescription());
            incomeHolder.mMoney.setText(String.format("%.2f元", item.getBalance()));
            incomeHolder.mTime.setText(TimeUtils.getFormattedTimeString(item.getAddTime(), "yyyy-MM-dd"));
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.income_list_item, null, false);
            view.setTag(new IncomeHolder(view));
            return view;
        }
    }

    class IncomeHolder {
        private TextView mTime;
        private TextView mMoney;
        private TextView mComment;

        public IncomeHolder(View convertView) {
            mTime = (TextView) convertView.findViewById(R.id.income_time);
            mMoney = (TextView) convertView.findViewById(R.id.income_money);
            mComment = (TextView) convertView.findViewById(R.id.income_comment);
        }
    }

    /**
     * Splits a dash-separated string into three ints in year, month, day order. Each part is
     * parsed in its own try, so a missing or unparsable part is logged and left as 0; an empty or
     * null string returns all zeros. For example, input with only two parts fills indexes 0 and 1
     * and leaves index 2 at 0.
     */
    private int[] formatDate(String dateValue) {
        int[] birthday = new int[3];
        if (!TextUtils.isEmpty(dateValue)) {
            String[] births = dateValue.split("-");
            try {
                birthday[0] = NumberUtils.toInt(births[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                birthday[1] = NumberUtils.toInt(births[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                birthday[2] = NumberUtils.toInt(births[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return birthday;
    }

    interface OnDatePickerListener {
        public void onDatePicker(int year, int month, int day);
    }

    /**
     * month is 1-based here, since callers pass the Calendar month plus one. The dialog is kept in
     * a field so the caller can set its limits right after this returns and onPause can dismiss
     * it.
     */
    private void showDatePicker(int year, int month, int day, final OnDatePickerListener listener) {
        mBirthdayPickDialog = new BirthdayPickDialog(this, year, month, day, new BaseDialog
                .OnButtonClickListener<BirthdayPickDialog>() {

            @Override
            public void onClick(BirthdayPickDialog result) {
                if (listener != null) {
                    listener.onDatePicker(result.getYear(), result.getMonth(), result.getDay());
                }
            }
        }, null);
        mBirthdayPickDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.start_time:
                // The start picker has no lower bound and is capped at the current end calendar.
                showDatePicker(mStartCalendar.get(Calendar.YEAR), mStartCalendar.get(Calendar.MONTH) + 1,
                        mStartCalendar.get(Calendar.DAY_OF_MONTH), new OnDatePickerListener() {
                            @Override
                            public void onDatePicker(int year, int month, int day) {
                                // The picker month is 1-based, so one is subtracted for Calendar;
                                // the time is reset to midnight so the range starts at the
                                // beginning of the chosen day.
                                mStartCalendar.set(Calendar.YEAR, year);
                                mStartCalendar.set(Calendar.MONTH, month - 1);
                                mStartCalendar.set(Calendar.DAY_OF_MONTH, day);
                                mStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                mStartCalendar.set(Calendar.MINUTE, 0);
                                mStartCalendar.set(Calendar.SECOND, 0);
                                mStartCalendar.set(Calendar.MILLISECOND, 0);
                                // The label is built from the picked values with zero padding,
                                // matching the yyyy-MM-dd text set in onCreate.
                                mStartTime.setText(String.format("%04d-%02d-%02d", year, month, day));
                            }
                        });
                // Limits are set after show(), on the dialog that showDatePicker just stored.
                mBirthdayPickDialog.setLowLimitTime(null);
                mBirthdayPickDialog.setUpLimitTime(mEndCalendar);
                break;
            case R.id.end_time:
                showDatePicker(mEndCalendar.get(Calendar.YEAR), mEndCalendar.get(Calendar.MONTH) + 1,
                        mEndCalendar.get(Calendar.DAY_OF_MONTH), new OnDatePickerListener() {
                            @Override
                            public void onDatePicker(int year, int month, int day) {
                                mEndCalendar.set(Calendar.YEAR, year);
                                mEndCalendar.set(Calendar.MONTH, month - 1);
                                mEndCalendar.set(Calendar.DAY_OF_MONTH, day);
                                // End time is pushed to 23:59:59.999 so records from the whole
                                // chosen day fall within the range.
                                mEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
                                mEndCalendar.set(Calendar.MINUTE, 59);
                                mEndCalendar.set(Calendar.SECOND, 59);
                                mEndCalendar.set(Calendar.MILLISECOND, 999);
                                mEndTime.setText(String.format("%04d-%02d-%02d", year, month, day));
                            }
                        });
                // The end picker ranges from the start calendar up to mToday.
                mBirthdayPickDialog.setLowLimitTime(mStartCalendar);
                mBirthdayPickDialog.setUpLimitTime(mToday);
                break;
            case R.id.income_action:
                // Picking dates alone sends nothing; the range is queried only here.
                requestIncome(mStartCalendar.getTimeInMillis() / 1000, mEndCalendar.getTimeInMillis() / 1000);
                break;
        }
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
        // The action button opens the income explanation screen.
        IncomeIntroActivity.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both dialogs are dismissed on pause, so neither stays shown over a screen going into the
        // background.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        if (mBirthdayPickDialog != null && mBirthdayPickDialog.isShowing()) {
            mBirthdayPickDialog.dismiss();
        }
    }
}
