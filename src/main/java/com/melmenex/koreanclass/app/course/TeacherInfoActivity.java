/*
 * Shows a teacher's profile header above a pull-to-refresh list of that teacher's courses. A
 * launch intent carries either a serialized TeacherInfo or a bare teacher id, and onNewIntent
 * turns it into a CourseAPI detail request while a waiting dialog is shown. The request callback
 * rebinds the header from the detail result and hands its course list to the adapter, and
 * pull-to-refresh repeats the same request with the stored mTeacherId. Course rows can open a
 * classroom, after login, ownership and free-lesson checks and a network-type confirmation, or
 * open course details; both buttons are gated by the mIsClickEnable flag, which each handler
 * clears.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomActivity;
import com.melmenex.koreanclass.app.course.classroom.ClassRoomManager;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.CourseInfo;
import com.melmenex.koreanclass.core.data.TeacherDetailInfoResult;
import com.melmenex.koreanclass.core.data.TeacherInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.view.RateView;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.dialog.WaitingDialog;
import com.mellatec.common.dragupdatelist.DragUpdateHelper;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.ImageCacheUtils;
import com.mellatec.common.lib.utils.ListViewUtils;

/**
 * 课程老师详情页面
 */
public class TeacherInfoActivity extends StickActionBarActivity implements AdapterView.OnItemClickListener, DragUpdateHelper.OnStartRefreshListener
{

	/**
	 * Holds the inflated header at the top and the course rows below it, so list positions are
	 * offset by the header count.
	 */
	private DragUpdateListView mListView;
	private TeacherBriefInfoHolder mTeacherBriefInfoHolder;
	private TeacherCourseAdapter mTeacherCourseAdapter;

	/**
	 * Set only on the "teacher_info" launch path; the "teacher_id" path leaves it untouched.
	 */
	private TeacherInfo mTeacherInfo;
	/**
	 * Boxed so that null can mean no id has been received yet, which onStartRefreshEvent checks
	 * before refreshing.
	 */
	private Integer mTeacherId;
	/**
	 * Latest detail result; overwritten on every successful request, including refreshes.
	 */
	private TeacherDetailInfoResult.TeacherDetailInfo mTeacherDetailInfo;
	/**
	 * A new dialog is created for each intent that carries an extra, replacing the reference the
	 * callbacks dismiss.
	 */
	private WaitingDialog mWaitingDialog;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setTitle( "课程老师" );
		setContentView( R.layout.teacher_info_layout );

		mListView = (DragUpdateListView) findViewById( R.id.teacher_info_list );
		mListView.setOnItemClickListener( this );
		mListView.setOnStartRefreshListener( this );

		// The header is inflated without a parent and registered before the adapter is set, so it
		// stays the first list row.
		View header = LayoutInflater.from( this ).inflate( R.layout.teacher_info_head_layout, null, false );
		mListView.addHeaderView( header );
		mTeacherBriefInfoHolder = new TeacherBriefInfoHolder( header );

		mTeacherCourseAdapter = new TeacherCourseAdapter( this );
		mListView.setAdapter( mTeacherCourseAdapter );

		// Sends the launch intent through onNewIntent so the first launch and later relaunches
		// share one loading path.
		onNewIntent( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// The "teacher_info" or "teacher_id" extra is acted on; without either nothing is bound,
		// requested or shown.
		if( intent != null && intent.hasExtra( "teacher_info" ) )
		{
			// With a full TeacherInfo the header is filled at once, before the detail request
			// returns.
			mTeacherInfo = (TeacherInfo) intent.getSerializableExtra( "teacher_info" );
			mTeacherId = mTeacherInfo.getId();
			bindTeacherBriefInfo( mTeacherInfo );
			requestTeacherDetailInfo( mTeacherInfo.getId() );
			
			mWaitingDialog = new WaitingDialog( this );
			mWaitingDialog.show();
		}
		else if( intent != null && intent.hasExtra( "teacher_id" ) )
		{
			// Only an id is known here, so the header stays empty until the detail result arrives.
			mTeacherId = intent.getIntExtra( "teacher_id", 0 );
			requestTeacherDetailInfo( mTeacherId );

			mWaitingDialog = new WaitingDialog( this );
			mWaitingDialog.show();
		}
	}

	/**
	 * Fills the header from the lightweight TeacherInfo: no VIP badge (all compound drawables
	 * cleared) and the description shown as-is, even if empty.
	 */
	private void bindTeacherBriefInfo( TeacherInfo teacherInfo )
	{

		// The avatar is requested as a 90dp square, with the default avatar drawable as
		// placeholder.
		int wh = DisplayUtils.dp2px( 90 );
		ImageCacheUtils.requestImage( mTeacherBriefInfoHolder.mAvatar, teacherInfo.getAvatar(), wh, wh,
				R.drawable.icon_avatar_default );
		mTeacherBriefInfoHolder.mNickName.setText( teacherInfo.getNickName() );
		mTeacherBriefInfoHolder.mNickName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		// For example, a count of 12 displays as "12人学习过".
		mTeacherBriefInfoHolder.mStudentCount.setText( String.format( "%d人学习过", teacherInfo.getRatePeopleCount() ) );
		mTeacherBriefInfoHolder.mRateView.setRate( teacherInfo.getRate() );
		mTeacherBriefInfoHolder.mInfo.setText( teacherInfo.getDescription() );
	}

	/**
	 * Fills the header from the detail result; unlike the overload above, it can show a VIP badge
	 * and substitutes a default text for an empty description.
	 */
	private void bindTeacherBriefInfo( TeacherDetailInfoResult.TeacherDetailInfo teacherDetailInfo )
	{

		int wh = DisplayUtils.dp2px( 90 );
		ImageCacheUtils.requestImage( mTeacherBriefInfoHolder.mAvatar, teacherDetailInfo.getAvatar(), wh, wh,
				R.drawable.icon_avatar_default );
		mTeacherBriefInfoHolder.mNickName.setText( teacherDetailInfo.getNickName() );
		// The badge goes on the right of the nickname only when the VIP level is exactly 1; level
		// 0 or 2 shows none.
		mTeacherBriefInfoHolder.mNickName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, teacherDetailInfo.getVIPLevel() == 1 ? R.drawable.icon_vip : 0, 0 );
		mTeacherBriefInfoHolder.mStudentCount.setText( String.format( "%d人学习过", teacherDetailInfo.getRatePeopleCount() ) );
		mTeacherBriefInfoHolder.mRateView.setRate( teacherDetailInfo.getRate() );
		mTeacherBriefInfoHolder.mInfo.setText( TextUtils.isEmpty( teacherDetailInfo.getDescription() ) ? getString( R.string.teacher_info_default ) : teacherDetailInfo.getDescription() );
	}

	/**
	 * Serves both the initial load and pull-to-refresh: both callbacks dismiss the dialog and stop
	 * the refresh indicator, so neither can be left spinning.
	 */
	private void requestTeacherDetailInfo( int teacherId )
	{

		CourseAPI.requestTeacherInfo( teacherId, new BaseAPI.APIRequestListener<TeacherDetailInfoResult>()
				{
					@Override
					public void onAPIRequestSuccess( TeacherDetailInfoResult teacherDetailInfoResult )
					{
						if(mWaitingDialog!=null && mWaitingDialog.isShowing())
						{
							mWaitingDialog.dismiss();
						}
						
						if(mListView!=null)
						{
							mListView.stopRefresh();
						}
						
						// Only success replaces the stored detail, header and course list; a
						// failure keeps whatever was shown before.
						mTeacherDetailInfo = teacherDetailInfoResult.getTeacherDetailInfo();
						
						bindTeacherBriefInfo( mTeacherDetailInfo );
						// Replaces the adapter's rows with the teacher's courses from this
						// response.
						mTeacherCourseAdapter.setDatas(mTeacherDetailInfo.getCourseInfos());
					}

					@Override
					public void onAPIRequestFail( TeacherDetailInfoResult teacherDetailInfoResult, String errorInfo )
					{
						if(mWaitingDialog!=null && mWaitingDialog.isShowing())
						{
							mWaitingDialog.dismiss();
						}
						if(mListView!=null)
						{
							mListView.stopRefresh();
						}
					}
				} );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * The extra name decides which onNewIntent branch runs; "teacher_info" is checked first if
	 * both are present.
	 */
	public static void start( Context context, TeacherInfo teacherInfo )
	{

		context.startActivity( new Intent( context, TeacherInfoActivity.class ).putExtra( "teacher_info", teacherInfo ) );
	}

	public static void start( Context context, int teacherId )
	{

		context.startActivity( new Intent( context, TeacherInfoActivity.class ).putExtra( "teacher_id", teacherId ) );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{

		ListViewUtils.getValidListViewItemPosition( mListView.getHeaderViewsCount(), position, mTeacherCourseAdapter.getCount() );
	}

	/**
	 * Finds the header's views once so each rebind can set them without another lookup.
	 */
	class TeacherBriefInfoHolder
	{
		private ImageView mAvatar;
		private TextView mNickName;
		private RateView mRateView;
		private TextView mStudentCount;
		private TextView mInfo;

		public TeacherBriefInfoHolder( View parent )
		{
			mAvatar = (ImageView) parent.findViewById( R.id.teacher_cover );
			mNickName = (TextView) parent.findViewById( R.id.teacher_nickname );
			mRateView = (RateView) parent.findViewById( R.id.teacher_rate );
			mStudentCount = (TextView) parent.findViewById( R.id.student_count );
			mInfo = (TextView) parent.findViewById( R.id.teacher_intro );
		}
	}

	/**
	 * The base adapter calls onNewItemView for fresh rows and onBindItemView for every row,
	 * including reused ones, so click listeners are reattached on each bind.
	 */
	class TeacherCourseAdapter extends BaseDataAdapter<CourseInfo>
	{

		public TeacherCourseAdapter( Context context )
		{
			super( context );
		}

		@Override
		protected View onNewItemView( LayoutInflater inflater, ViewGroup parent )
		{
			View view = inflater.inflate( R.layout.teacher_course_item_layout, null, false );
			// The holder is kept in the view tag and read back on each bind.
			view.setTag( new TeacherCourseHolder( view ) );
			return view;
		}

		@Override
		protected void onBindItemView( View viewItem, final CourseInfo courseInfo, int position, ViewGroup parent )
		{
			TeacherCourseHolder holder = (TeacherCourseHolder) viewItem.getTag();
			holder.mCourseName.setText( courseInfo.getTitle() );
			holder.mCourseTime.setText( String.format( "上课时间:%s", courseInfo.getStartEndTime() ) );
			// For example, price 199 and 10 classes display as "￥199/10课时".
			holder.mCoursePrice.setText( String.format( "￥%d/%d课时", courseInfo.getPrice(), courseInfo.getClassCount() ) );
			holder.mStudentCount.setText( String.format( "%d人报名...", courseInfo.getStudentApplyCount() ) );
			// The classroom entry is hidden for courses whose status is 0 and shown for any other
			// status.
			holder.mCourseEntry.setVisibility( courseInfo.getCourseStatus() == 0 ? View.GONE : View.VISIBLE );
			holder.mCourseEntry.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							if( mIsClickEnable )
							{
								// If the login check fails, no classroom is opened, but the click
								// flag is still cleared below.
								if( AccountManager.instance().checkLogin( TeacherInfoActivity.this ) )
								{
									// A teacher entering their own course skips the free-lesson
									// check.
									if( AccountManager.instance().getUserInfo().getUserId().equals( courseInfo.getTeacherUserId() ) )
									{
										// When a network is available and its type is not 2, a
										// dialog asks for confirmation and only its "进入" button
										// opens the classroom; "取消" has no listener. With no
										// network available, the classroom opens directly.
										if( EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2 )
										{
											DialogUtils.showMessageDialog( TeacherInfoActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>()
													{
														@Override
														public void onClick( MessageDialog result )
														{
															ClassRoomActivity.start( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ) );
														}
													}, "取消", null );
										}
										else
										{
											ClassRoomActivity.start( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ) );
										}
									}
									else if(!ClassRoomManager.instance().checkShowFreeLessonDialog( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ), new ClassRoomManager.OnFreeLessonConsumeListener()
											{
												@Override
												public void onFreeLessonConsume() {
													if( EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2 )
													{
														DialogUtils.showMessageDialog( TeacherInfoActivity.this, "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>()
																{
																	@Override
																	public void onClick( MessageDialog result )
																	{
																		ClassRoomActivity.start( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ) );
																	}
																}, "取消", null );
													}
													else
													{
														ClassRoomActivity.start( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ) );
													}
												}
											})){
										if(EnvironmentUtils.Network.isNetWorkAvailable() && EnvironmentUtils.Network.type() != 2)
										{
											DialogUtils.showMessageDialog(TeacherInfoActivity.this , "温馨提示", "非Wi-Fi网络环境会消耗你的手机流量，是否继续？", "进入", new BaseDialog.OnButtonClickListener<MessageDialog>(){
												@Override
												public void onClick( MessageDialog result )
												{
													ClassRoomActivity.start(TeacherInfoActivity.this,String.valueOf(courseInfo.getId()));
												}
											} , "取消" , null);
										}
										else
										{
											ClassRoomActivity.start(TeacherInfoActivity.this,String.valueOf(courseInfo.getId()));
										}
									}
								}
								// Runs whenever the flag was set, whatever branch was taken, so a
								// second tap is ignored until the flag is set again elsewhere.
								setIsClickEnable(false);
							}
						}
					}
					);
			// Opens the course detail page for this row's id and title, gated by the same click
			// flag as the entry button.
			holder.mCourseDetail.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							if( mIsClickEnable )
							{
								CourseDetailActivity.start( TeacherInfoActivity.this, String.valueOf( courseInfo.getId() ), courseInfo.getTitle(), false);
								setIsClickEnable( false );
							}
						}
					} );
		}
	}

	/**
	 * Per-row view cache stored in each item view's tag by onNewItemView.
	 */
	class TeacherCourseHolder
	{
		private TextView mCourseName;
		private TextView mCourseTime;
		private TextView mCoursePrice;
		private TextView mStudentCount;
		private TextView mCourseEntry;
		private TextView mCourseDetail;

		public TeacherCourseHolder( View parent )
		{
			mCourseName = (TextView) parent.findViewById( R.id.course_name );
			mCourseTime = (TextView) parent.findViewById( R.id.course_time );
			mCoursePrice = (TextView) parent.findViewById( R.id.course_price );
			mStudentCount = (TextView) parent.findViewById( R.id.student_count );
			mCourseEntry = (TextView) parent.findViewById( R.id.course_entry );
			mCourseDetail = (TextView) parent.findViewById( R.id.course_detail );
		}
	}

	@Override
	public void onStartRefreshEvent()
	{
		// Relies on mTeacherId having been set from the intent in onNewIntent.
		if( mTeacherId == null )
		{
			// Without an id there is nothing to request, so the pull indicator is stopped at once
			// instead of waiting for a callback.
			mListView.stopRefresh();
			return;
		}
		// The result arrives through the same callbacks as the first load, which stop the refresh
		// and rebind the list.
		requestTeacherDetailInfo(mTeacherId);
	}
}
