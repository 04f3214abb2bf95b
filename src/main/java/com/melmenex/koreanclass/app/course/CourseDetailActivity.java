/*
 * Shows one course's price, lesson count, time description and timetable, loaded by the course id
 * in the launching intent, with a single action button whose meaning depends on login, role and
 * course state. onCreate builds the views and hands the intent to onNewIntent, which reads the
 * extras and calls requestCourseDetailInfo. Its success callback stores mCourseDetailInfo and
 * calls bindCourseInfo, which sets mActionStatus. The button's click handler reads that shared
 * field: apply opens CourseApplyActivity for a result, edit turns on calendar editing, and save
 * posts the chosen lesson days. The account observer registered in onCreate re-requests the
 * details after a login.
 */
package com.melmenex.koreanclass.app.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.classroom.CourseApplyActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.CourseDetailResult;
import com.melmenex.koreanclass.core.data.TeacherAPI;
import com.melmenex.koreanclass.core.data.TimetableItem;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.view.CalendarView;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.lib.app.AppUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.DataLoadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class CourseDetailActivity extends StickActionBarActivity implements AccountManager.AccountObserver,
		CalendarView.OnCalendarCellClickListener
{
	/**
	 * Button states stored in mActionStatus and switched on by the click handler in
	 * bindCourseInfo; only DISABLE hides the panel.
	 */
	private static final int ACTION_STATUS_APPLY = 0;
	private static final int ACTION_STATUS_EDIT  = 1;
	private static final int ACTION_STATUS_SAVE  = 2;
	private static final int ACTION_STATUS_DISABLE  = 3;

	/**
	 * 是否可以编辑课时安排，主要是老师查看自己的课程会出现这种情况
	 * */
	private boolean          mIsEditable         = false;
	/**
	 * Written by bindCourseInfo, the click handler and onActivityResult, and read when a click
	 * happens, so changing it changes what the next tap does.
	 */
	private int              mActionStatus       = ACTION_STATUS_DISABLE;
	/**
	 * Passed to CourseApplyActivity; onActivityResult only reacts to results that come back with
	 * this code.
	 */
	public  static final int REQUEST_CODE_APPLY_COURSE = 12;
	/**
	 * Key of the boolean result extra; a true value marks the application as done.
	 */
	public static final  String PARAM_APPLY_RESULT     = "apply_result";
	private DataLoadView mDataLoadView;

	private CalendarView mCalendarView;
	private TextView mCourseExtraInfo;
	private View mCourseAction;
	private TextView mCourseActionTxt;
	private String mCourseTitle;
	private WaitingDialog          mWaitingDialog;
	private View                   mPhoneAction;

	/**
	 * Null until the first successful request; isApplied and isTeacher read it directly, so they
	 * are only reached from bindCourseInfo after it is set.
	 */
	private CourseDetailResult.CourseDetailInfo mCourseDetailInfo;
	/**
	 * Kept so the reload callback and onLogin can request the same course again.
	 */
	private String mCourseId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionText("详情");
		setContentView(R.layout.course_preview_layout);
		mCalendarView = (CalendarView) findViewById(R.id.calendar_view);
		mCalendarView.setIsEditModel(false);
		mCalendarView.setOnCalendarCellClickListener(this);
		mCourseExtraInfo = (TextView) findViewById(R.id.course_extra_info);
		mCourseAction = findViewById(R.id.course_action_panel);
		mCourseActionTxt = (TextView) findViewById(R.id.course_action_txt);
		mPhoneAction = findViewById(R.id.course_phone_call);
		mPhoneAction.setVisibility(View.VISIBLE);
		// The reload callback restarts loading and re-requests the current course id.
		mDataLoadView = new DataLoadView(this, new DataLoadView.OnReloadListener()
		{
			@Override
			public void onReload()
			{
				mDataLoadView.startLoading(null);
				requestCourseDetailInfo(mCourseId);
			}
		}, (ViewGroup) getContentView());

		// First launch reuses the same extra parsing and request path as later intents; this must
		// come after mDataLoadView is created, because the request calls startLoading on it.
		onNewIntent(getIntent());
		// Paired with the unregister in onDestroy, so onLogin only refreshes while this screen
		// exists.
		AccountManager.instance().registerAccountObserver(this);
	}

	@Override
	protected void onActionEvent()
	{
		super.onActionEvent();
		// The action-bar text opens the course intro screen.
		CourseIntroActivity.start(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AccountManager.instance().unregisterAccountObserver(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A null intent changes nothing and sends no request.
		if (intent != null)
		{
			mCourseId = intent.getStringExtra("course_id");
			mCourseTitle = intent.getStringExtra("course_title");
			// Defaults to false; edit mode appears only when this is true and the logged-in user
			// is the course's teacher.
			mIsEditable = intent.getBooleanExtra("editable", false);
			setTitle(TextUtils.isEmpty(mCourseTitle) ? "课程详情" : mCourseTitle);
			requestCourseDetailInfo(mCourseId);
		}
	}

	/**
	 * These extra keys must match the ones onNewIntent reads.
	 */
	public static void start(Context context, String sourceId, String title, boolean editable)
	{
		System.out.println("CourseDetailActivity:id=================" + sourceId);
		context.startActivity((new Intent(context, CourseDetailActivity.class)).putExtra("course_id", sourceId)
				.putExtra("course_title", title).putExtra("editable", editable));
	}

	private void toggleCourseActionStatus(int status, String actionTxt)
	{
		// The text is set even when the panel is hidden.
		mCourseAction.setVisibility(status == ACTION_STATUS_DISABLE ? View.GONE : View.VISIBLE);
		mCourseActionTxt.setText(actionTxt);
	}

	private void bindCourseInfo(final CourseDetailResult.CourseDetailInfo courseInfo)
	{
		if (courseInfo != null)
		{
			setTitle(TextUtils.isEmpty(courseInfo.getTitle()) ? "课程详情" : courseInfo.getTitle());
			// Fills the price, lesson count and time description into one line; the description is
			// then located with indexOf, and the span runs from that index for its length.
			String txt = String.format("￥%s/%d课时，授课时间段为%s", courseInfo.getmPrice(), courseInfo.getLessonCount(),
					courseInfo.getLessonTimeDes());
			SpannableString spannableString = new SpannableString(txt);
			// Only a non-empty description is coloured.
			if (!TextUtils.isEmpty(courseInfo.getLessonTimeDes()))
			{
				ForegroundColorSpan span = new ForegroundColorSpan(0xFFDA444F);
				int startIdx = txt.indexOf(courseInfo.getLessonTimeDes());
				int endIdx = startIdx + courseInfo.getLessonTimeDes().length();
				spannableString.setSpan(span, startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mCourseExtraInfo.setText(spannableString);
			// Shows the timetable read-only with no choosing. The max selection becomes the number
			// of cells selected right after loading, so a later save needs that same count of
			// days.
			mCalendarView.setCalendarCells(TimetableItem.convertTo(courseInfo.getTimetableItems()));
			mCalendarView.setChooseModel(CalendarView.ChooseModel.NONE);
			mCalendarView.setIsEditModel(false);
			mCalendarView.setMaxSelect(mCalendarView.getSelectedCalendar().size());

			// Branch order matters. Logged-out users are handled first, before any getUserInfo
			// call; then an editable teacher; then an applicant; then user type "1", the teacher,
			// or a started course. For example, a logged-in user who is not the teacher, has not
			// applied, has a type other than "1" and whose course starts tomorrow reaches the
			// final branch.
			if (!AccountManager.instance().isLogin())
			{
				mActionStatus = ACTION_STATUS_APPLY;
				// A logged-out user gets APPLY even after the start day; only the label differs,
				// and tapping goes through checkLogin.
				toggleCourseActionStatus(mActionStatus, isCourseStarted() ? "报名已结束" : "立即报名");
			} else if (isTeacher() && mIsEditable)
			{
				mActionStatus = ACTION_STATUS_EDIT;
				toggleCourseActionStatus(mActionStatus, "编辑课时");
			} else if (isApplied())
			{
				mActionStatus = ACTION_STATUS_DISABLE;
				// For user type "1" the label is empty, and the panel is hidden anyway.
				toggleCourseActionStatus(mActionStatus, isTeacher() ? "不能报名" : AccountManager.instance().getUserInfo().getUserType().equals(String.valueOf(1))?"":"已报名");
			} else if (AccountManager.instance().getUserInfo().getUserType().equals(String.valueOf(1)) || isTeacher() || isCourseStarted())
			{
				mActionStatus = ACTION_STATUS_DISABLE;
				toggleCourseActionStatus(mActionStatus, isCourseStarted() ? "报名已结束" : "不能报名");
			} else
			{
				mActionStatus = ACTION_STATUS_APPLY;
				toggleCourseActionStatus(mActionStatus, "立即报名");
			}

		    mCourseAction.setOnClickListener(new View.OnClickListener()
		    {
			@Override
			public void onClick(View v)
			{
				switch (mActionStatus)
				{
				case ACTION_STATUS_APPLY:
					// The apply screen opens only when checkLogin returns true.
					if(AccountManager.instance().checkLogin(CourseDetailActivity.this)){
						CourseApplyActivity.startForResult(CourseDetailActivity.this, mCourseDetailInfo, REQUEST_CODE_APPLY_COURSE);
					}
					break;
				case ACTION_STATUS_EDIT:
					// The first tap enables multi-select editing and relabels the button; the next
					// tap reaches the SAVE case.
					mActionStatus = ACTION_STATUS_SAVE;
					mCalendarView.setChooseModel(CalendarView.ChooseModel.MULTI);
					mCalendarView.setIsEditModel(true);
					toggleCourseActionStatus(mActionStatus, "保存");
					break;
				case ACTION_STATUS_SAVE:
					int calendarSize = mCalendarView.getSelectedCalendar().size();
					// Saving needs the full count; for example, with a max of 10 and 8 selected, a
					// toast asks for 10.
					if (calendarSize < mCalendarView.getMaxSelect())
					{
						ToastUtils.show(String.format("请选满%d个课时", mCalendarView.getMaxSelect()));
					} else
					{
						mWaitingDialog = new WaitingDialog(CourseDetailActivity.this);
						mWaitingDialog.setMessage("正在保存，请稍后...");
						mWaitingDialog.show();

						// The selected values are millisecond times. They are sorted ascending and
						// paired by index with the existing timetable items, so the i-th earliest
						// chosen day goes to the i-th item's id; 86,400,000 ms is sent as 86,400
						// s.
						List<Long> daySeconds = new ArrayList<Long>(mCalendarView.getSelectedCalendar().values());
						Collections.sort(daySeconds);
						List<TimetableItem> timeItems = mCourseDetailInfo.getTimetableItems();
						JSONArray update = new JSONArray();
						try
						{
							for (int i = 0; i < daySeconds.size(); i++)
							{
								JSONObject child = new JSONObject();
								child.put("id", timeItems.get(i).getId());
								child.put("course_day",
										TimeUnit.MILLISECONDS.toSeconds(daySeconds.get(i)));
								update.put(child);
							}
						} catch (JSONException e)
						{
							// Only logged; the entries built so far are still sent.
							e.printStackTrace();
						}

						TeacherAPI.updateCourse(update.toString(), new BaseAPI.APIRequestListener<BaseData>()
						{
							@Override
							public void onAPIRequestSuccess(BaseData data)
							{
								if (mWaitingDialog != null && mWaitingDialog.isShowing())
								{
									mWaitingDialog.dismiss();
								}
								// Puts the button back in the edit state before the screen closes.
								mActionStatus = ACTION_STATUS_EDIT;
								toggleCourseActionStatus(mActionStatus, "编辑课时");
								mCalendarView.setIsEditModel(false);
								ToastUtils.show("编辑课时成功");
								CourseDetailActivity.this.finish();
							}

							@Override
							public void onAPIRequestFail(BaseData data, String errorDesc)
							{
								if (mWaitingDialog != null && mWaitingDialog.isShowing())
								{
									mWaitingDialog.dismiss();
								}
								// Shows the message carried in the failed response.
								ToastUtils.show(data.getMessage());
							}
						});
					}
					break;
                    default:
				}

			}
		});
		mPhoneAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Dials the official number taken from resources.
			AppUtils.callPhone(CourseDetailActivity.this, getString(R.string.official_phone));
				
			}
		});
		}
	}

	/**
	 * A course counts as started when today's date is on or after the first timetable item's date,
	 * compared by year and then day of year, ignoring the time of day. For example, in the same
	 * year, a first lesson on day 120 and today on day 120 give true. Missing details or an empty
	 * timetable give false.
	 */
	private boolean isCourseStarted()
	{
		if(mCourseDetailInfo == null)
		{
			return false;
		}
		else if (mCourseDetailInfo.getTimetableItems() == null || mCourseDetailInfo.getTimetableItems().isEmpty())
		{
			return false;
		} else
		{
			Calendar currentCalendar = Calendar.getInstance();
			Calendar firstCalendar = TimetableItem.convertTo(mCourseDetailInfo.getTimetableItems().get(0)).getCalendar();
			return currentCalendar.get(Calendar.YEAR)>firstCalendar.get(Calendar.YEAR)
					|| currentCalendar.get(Calendar.YEAR) == firstCalendar.get(Calendar.YEAR) &&
					currentCalendar.get(Calendar.DAY_OF_YEAR) >= firstCalendar.get(Calendar.DAY_OF_YEAR);
		}
	}

	private boolean isApplied()
	{
		// A positive sign id means the current user has applied.
		return mCourseDetailInfo.getSignId() > 0;
	}
	private boolean isTeacher()
	{
		// Compares the logged-in user's id with the course's teacher user id.
		return AccountManager.instance().getUserInfo().getUserId().equals(mCourseDetailInfo.getTeacherUserId());
	}

	private void requestCourseDetailInfo(String courseId)
	{
		// Shows the loading state on every request, including the refresh after a login.
		mDataLoadView.startLoading(null);
		CourseAPI.requestCourseDetail(courseId, new BaseAPI.APIRequestListener<CourseDetailResult>()
		{
			@Override public void onAPIRequestSuccess(CourseDetailResult courseDetailResult)
			{
				if (mDataLoadView != null)
				{
					mDataLoadView.loadSuccess();
				}
				// Stored before binding so the status helpers see the new data.
				mCourseDetailInfo = courseDetailResult.getCourseDetailInfo();
				bindCourseInfo(mCourseDetailInfo);
			}

			@Override public void onAPIRequestFail(CourseDetailResult courseDetailResult, String errorDesc)
			{
				if (mDataLoadView != null)
				{
					// Shows the reload view; previously bound data is kept.
					mDataLoadView.loadFail(null);
				}
			}
		});
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with the apply code and a data intent is handled.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_APPLY_COURSE && data != null)
		{
			boolean applyResult = data.getBooleanExtra(PARAM_APPLY_RESULT, false);
			if(applyResult)
			{
				//报名成功
				mActionStatus = ACTION_STATUS_DISABLE;
				// The screen closes right after, so the new label is shown only briefly.
				toggleCourseActionStatus(mActionStatus, "已报名");
				finish();
			}
		}
	}
	@Override public void onLogin(UserInfo userInfo)
	{
		// Re-fetching lets the action button reflect the newly logged-in account.
		requestCourseDetailInfo(mCourseId);
	}

	@Override public void onLogout(UserInfo userInfo)
	{

	}

	@Override public void onUserInfoModified(UserInfo userInfo)
	{
	}

	@Override
	public void onCalendarCellClick(CalendarView.CalendarCell calendarCell)
	{
		Object object = calendarCell.getTag();
		if(object instanceof TimetableItem)
		{

		}
	}
}
