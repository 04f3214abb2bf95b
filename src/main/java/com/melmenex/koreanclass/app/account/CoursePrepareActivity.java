/*
 * Lists the pre-class preparation sections of one course and reports the sections the user
 * completes. The course id comes from the launching Intent: onNewIntent reads it, and
 * requestPrepareContent loads the lesson through CourseAPI. A DataLoadView shows the loading,
 * success or failure state, and its reload action repeats the request. Tapping a section opens
 * CoursePlayActivity for the lesson's chapter. A "finished_section" broadcast then marks the
 * matching section as prepared, redraws the list and calls finishPrepare, which retries failed
 * requests. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.melmenex.koreanclass.app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.garden.CoursePlayActivity;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.BaseData;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.PrepareLessonResult;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.view.DataLoadView;

import java.util.ArrayList;
import java.util.List;

public class CoursePrepareActivity extends
		StickActionBarActivity implements AdapterView.OnItemClickListener {
	private ListView mPrepareListView;
	private DataLoadView mDataLoadView;
	private PrepareAdapter mPrepareAdapter;
	private TextView mTitleView;
	private PrepareLessonResult.PrepareLessonInfo mPrepareLessonInfo;
	/**
	 * Starts empty and is replaced by the loaded list on success, so a broadcast that arrives
	 * before the first load finds nothing to mark.
	 */
	private List<PrepareLessonResult.PrepareSection> mPrepareSections = new ArrayList<PrepareLessonResult.PrepareSection>();
	private int mCourseId;
	/**
	 * Marks the first section whose id equals param_section_id as prepared, using 0 when the extra
	 * is missing. finishPrepare is called even when no listed section matches.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("finished_section".equals(action)) {
				int sectionId = intent.getIntExtra("param_section_id", 0);
				for(PrepareLessonResult.PrepareSection section:mPrepareSections){
					if(section.getId() == sectionId){
						section.setIsPrepared(true);
						break;
					}
				}
				if(mPrepareAdapter != null){
					mPrepareAdapter.notifyDataSetChanged();
				}
				finishPrepare(sectionId);
			}
		}
	};
	/**
	 * Request code passed to CoursePlayActivity.startForResult.
	 */
	private static final int REQUEST_CODE_PREPARE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("课前预习");
		setContentView(R.layout.course_prepare_layout);

		mTitleView = (TextView) findViewById(R.id.p_title);
		mPrepareListView = (ListView) findViewById(R.id.p_section_listview);
		mPrepareListView.setOnItemClickListener(this);
		mPrepareAdapter = new PrepareAdapter(this);
		mPrepareListView.setAdapter(mPrepareAdapter);
		// The load view wraps the content view; its reload callback restarts loading and requests
		// the current mCourseId again.
		mDataLoadView = new DataLoadView(this,
				new DataLoadView.OnReloadListener() {

					@Override
					public void onReload() {
						mDataLoadView.startLoading(null);
						requestPrepareContent(mCourseId);
					}
				}, (ViewGroup) getContentView());
		// Called directly so the first launch reads course_id and starts loading the same way a
		// later Intent would. It must run after mDataLoadView is built, because
		// requestPrepareContent uses that view.
		onNewIntent(getIntent());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finished_section");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing course_id extra yields 0.
		if (intent != null) {
			mCourseId = intent.getIntExtra("course_id", 0);
		}
		requestPrepareContent(mCourseId);
	}

	/**
	 * Needs a loaded mPrepareLessonInfo; shows the chapter content as the title and hands the
	 * sections to the adapter.
	 */
	private void bindView() {
		mTitleView.setText(mPrepareLessonInfo.getChapterContent());
		mPrepareAdapter.setDatas(mPrepareSections);
	}

	//用于标识完成课前预习的计数器（请求次数）
	private int mFinishPrepareCount = 0;
	/**
	 * Reports one finished section and retries on failure. The counter counts attempts: starting
	 * from 0, a run of failures makes calls at counts 1 to 5, then stops. Success or giving up
	 * resets the counter to 0.
	 */
	private void finishPrepare(final int sectionId) {
		mFinishPrepareCount++;
		CourseAPI.finishPrepare(sectionId, new BaseAPI.APIRequestListener<BaseData>() {

			@Override
			public void onAPIRequestSuccess(BaseData content) {
				mFinishPrepareCount = 0;
			}

			@Override
			public void onAPIRequestFail(BaseData content, String errorMsg) {
				if(mFinishPrepareCount < 5){
					finishPrepare(sectionId);
				}else{
					mFinishPrepareCount = 0;
				}
			}
		});
	}
	
	/**
	 * Shows the loading state first. On success it replaces the sections and binds them before
	 * marking the load done. On failure it shows the failed state with its reload option and
	 * toasts the result's message.
	 */
	private void requestPrepareContent(int cId) {
		mDataLoadView.startLoading(null);
		CourseAPI.requestPrepareLesson(cId, new BaseAPI.APIRequestListener<PrepareLessonResult>() {

			@Override
			public void onAPIRequestSuccess(PrepareLessonResult result) {
				mPrepareLessonInfo = result.getPrepareLessonInfo();
				mPrepareSections = mPrepareLessonInfo.getPrepareSectionList();
				bindView();
				if(mDataLoadView != null){
					mDataLoadView.loadSuccess();
				}
			}

			@Override
			public void onAPIRequestFail(PrepareLessonResult result, String errorMsg) {
				if(mDataLoadView != null){
					mDataLoadView.loadFail(null);
				}
				ToastUtils.show(result.getMessage());
			}
		});
	}
	
	/**
	 * Fills a ChapterInfo from the loaded lesson's chapter id and content, so CoursePlayActivity
	 * can open that chapter at the tapped position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PrepareLessonResult.PrepareSection fakeSection = mPrepareAdapter.getItem(position);
		ChapterInfo fakeInfo = new ChapterInfo();
		fakeInfo.setId(mPrepareLessonInfo.getChapterId());
		fakeInfo.setContent(mPrepareLessonInfo.getChapterContent());
		CoursePlayActivity.startForResult(this, fakeInfo, position, true, REQUEST_CODE_PREPARE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@SuppressWarnings("rawtypes")
	class PrepareAdapter extends BaseDataAdapter<PrepareLessonResult.PrepareSection> {

		public PrepareAdapter(Context context) {
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.prepare_item_layout, null, false);
			view.setTag(new PrepareItemHolder(view));
			return view;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onBindItemView(View viewItem, PrepareLessonResult.PrepareSection data, int position, ViewGroup parent) {
			PrepareItemHolder holder = (PrepareItemHolder)viewItem.getTag();
			// Rows are numbered from 1, e.g. position 0 with title T shows 第1节：T.
			holder.mTitleView.setText(String.format("第%d节：%s", position+1, data.getTitle()));
			// Prepared sections get the done background and label; all others get the to-prepare
			// background and label.
			if(data.getIsPrepared()){
				holder.mStatus.setBackgroundResource(R.drawable.bg_has_prepared);
				holder.mStatus.setText("已预习");
			}else{
				holder.mStatus.setBackgroundResource(R.drawable.bg_to_prepare);
				holder.mStatus.setText("预习");
			}
		}
	}

	class PrepareItemHolder{
		private TextView mTitleView;
		private TextView mStatus;
		public PrepareItemHolder(View parent){
			mTitleView = (TextView)parent.findViewById(R.id.p_section_title);
			mStatus = (TextView)parent.findViewById(R.id.p_section_status);
		}
	}
	
	public static void start(Context context, String courseId){
		// the course id is read back as an int extra
		int id = 0;
		// A non-numeric or null string makes parseInt throw NumberFormatException, which leaves id
		// at 0, so the screen then requests course 0.
		try {
			id = Integer.parseInt(courseId);
		} catch (NumberFormatException e) {
		}
		context.startActivity(new Intent(context, CoursePrepareActivity.class)
		.putExtra("course_id", id));
	}
}
