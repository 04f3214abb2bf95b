/*
 * Shows a course introduction screen that mixes five fixed text blocks, set once in onCreate, with
 * a title, prices, counts and a lesson list taken from a course-intro object. onCreate first asks
 * ObjectCache for an intro stored under KEY_COURSE_INTRO and binds it at once if there is one.
 * Whether or not there was, it then calls requestCourseIntro, which fetches from CourseAPI,
 * rebinds and writes the fresh result back under the same key. bindView fills the summary fields
 * and then calls bindLessons, which adds one inflated row per lesson. mRequestCount is shared by
 * the cache callback and the request callbacks to cap retries.
 */
package com.melmenex.koreanclass.app.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.CourseAPI;
import com.melmenex.koreanclass.core.data.CourseIntroResult;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.app.AppUtils;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;

public class CourseIntroActivity extends StickActionBarActivity{

	/**
	 * The read in onCreate and the write after a successful request both use this key, so they
	 * must match for a stored intro to be found next time.
	 */
	private final static String KEY_COURSE_INTRO = "course_intro";
	private TextView mGoalView;
	private TextView mTearchView;
	private TextView mCourseView;
	private TextView mFeatureView;
	private TextView mStudentView;
	private TextView mCourseTitle;
	private TextView mCoursePrice;
	private TextView mCourseMPrice;
	private TextView mCourseLesson;
	private TextView mCourseStudent;
	private LinearLayout mLessonList;
	private View mPhoneCall;
	
	/**
	 * Counts network attempts in the current retry run; it returns to 0 after a success, after a
	 * cache hit and once the limit is reached.
	 */
	private int mRequestCount = 0;
	
	/**
	 * These texts are shown as they are and do not change when the cache or network result
	 * arrives.
	 */
	private final static String GOAL_CONTENT = " 发音课程：20课时，基本掌握韩语发音，需要1个月;\n"+
											   "初级课程：80课时，掌握日常简单交流，需要6个月;\n"+
			                                   "  中级课程：80课时，基本看懂一半韩剧，需要6个月;";
	
	private final static String TEACCHER_CONTENT = "韩通学院资深韩语讲师，天津外国语大学韩国语专业毕业，韩国语能力考试六级， "
			+ "曾赴韩国中央大学学习，2009年开始从事韩国语网络教学工作，2011年开始在韩通韩国语学院中心进行面授教学，"
			+ " 网络授课与面授课教学经验丰富，韩语发音纯正，授课风格严谨不失幽默，知识点讲解深入浅出，清晰易懂，受到广大学员的喜欢。";
	
	private final static String COURSE_CONTENT = "1. 作业批改\n"+
								                 "2. 问题解答\n"+
												 "3. 语音复习课\n"+
			                                     "4. 班主任点对点跟踪\n"+
												 "5. 期末测评报告\n"+
			                                     "6. 课程复习讲义资料\n"+
												 "7. 一站式服务，免费指导材料，办签证 ";
	
	private final static String FEATURE_CONTENT = "1. 韩语零基础同学;\n"+
	                                              "2. 计划去韩国留学的同学。";
	
	private final static String STUDENT_CONTENT = "1. 能够与韩国人进行日常简单会话;\n"+
												  "2. 减少留学成本，缩短学语言时间，快速融入韩国文化;\n"+
	                                              "3. 掌握近5000词汇量、300多个语法知识;\n"+
	                                              "4. 达到韩国语能力考试TOPIK中级水平。";

	/**
	 * The last intro that was bound, from the cache or the network. bindLessons reads this field
	 * rather than a parameter, so it must be set before bindView runs.
	 */
	private CourseIntroResult.CourseIntro mCourseIntro;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("课程介绍");
		setContentView(R.layout.course_intro_layout);
		
		mGoalView = (TextView)findViewById(R.id.goal_view);
		mTearchView = (TextView)findViewById(R.id.tearch_view);
		mCourseView = (TextView)findViewById(R.id.course_view);
		mFeatureView = (TextView)findViewById(R.id.feature_view);
		mStudentView = (TextView)findViewById(R.id.student_view);
		mCourseTitle = (TextView)findViewById(R.id.course_title);
		mCoursePrice = (TextView)findViewById(R.id.course_price);
		mCourseMPrice = (TextView)findViewById(R.id.course_m_price);
		mCourseLesson = (TextView)findViewById(R.id.course_lessons);
		mCourseStudent = (TextView)findViewById(R.id.course_student);
		mLessonList = (LinearLayout)findViewById(R.id.course_list);
		mPhoneCall = findViewById(R.id.phone_call);
		
		mGoalView.setText(GOAL_CONTENT);
		mFeatureView.setText(FEATURE_CONTENT);
		mStudentView.setText(STUDENT_CONTENT);
		mTearchView.setText(TEACCHER_CONTENT);
		mCourseView.setText(COURSE_CONTENT);
		
		
		// A cached intro is shown at once when present, and the request below runs either way so
		// the screen is refreshed with current data.
		ObjectCache.getInstance().get(KEY_COURSE_INTRO,new ObjectCache.ObjectCacheCallback<CourseIntroResult.CourseIntro>(){

			@Override
			public void onCacheLoadFinished(CourseIntroResult.CourseIntro data) {
				if(data != null){
					mCourseIntro = data;
					bindView(mCourseIntro);
					mRequestCount = 0;
				}
				requestCourseIntro();
			}
			
		});
		
		mPhoneCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.callPhone(CourseIntroActivity.this,getString(R.string.official_phone));
			}
		});
	}
	
	/**
	 * The count is raised before sending. The first call makes it 1; after the fifth failure it is
	 * 5, so no further call is made and it returns to 0. One run therefore sends at most 5
	 * requests.
	 */
	private void requestCourseIntro(){
		mRequestCount++;
		CourseAPI.requestCourseIntro(new BaseAPI.APIRequestListener<CourseIntroResult>() {

			@Override
			public void onAPIRequestSuccess(CourseIntroResult result) {
				mCourseIntro = result.getCourseIntro();
				bindView(mCourseIntro);
				mRequestCount = 0;
				// Only successful responses are stored, so a run where every request fails leaves
				// the earlier cached intro in place.
				ObjectCache.getInstance().put(KEY_COURSE_INTRO,mCourseIntro);
			}

			@Override
			public void onAPIRequestFail(CourseIntroResult result,
					String failMsg) {
				if(mRequestCount < 5){
					requestCourseIntro();
				}else{
					mRequestCount = 0;
				}
			}
		});
	}
	
	private void bindView(CourseIntroResult.CourseIntro courseIntro){
		mCourseTitle.setText(courseIntro.getTitle());
		
		// For a price of 1980, priceStr is "1980元" and contentStr is "RMB:1980元". indexOf returns
		// 4 and endIndex is 9, so only the amount and unit are colored. The "RMB:" prefix cannot
		// contain priceStr, so the match always starts at 4.
		String priceStr = courseIntro.getPrice()+"元";
		String contentStr = "RMB:"+priceStr;
		SpannableString spanString = new SpannableString(contentStr);
		ForegroundColorSpan span = new ForegroundColorSpan(0xFFDA444F);
		int startIndex = contentStr.indexOf(priceStr);
		int endIndex = startIndex + priceStr.length();
		spanString.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mCoursePrice.setText(spanString);
		// This %d conversion and the ones below need integer-typed getters; any other type makes
		// String.format throw IllegalFormatConversionException.
		mCourseMPrice.setText(String.format("(市场价%d元)",courseIntro.getMarketPrice()));
		// setFlags replaces every flag on this view's paint rather than adding these two to the
		// existing ones.
		mCourseMPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 设置中划线并加清晰
		mCourseLesson.setText(String.format("标准课时:%d个", courseIntro.getLessonCount()));
		mCourseStudent.setText(String.format("班级人数:%d人", courseIntro.getStudentCount()));
		bindLessons();
	}
	
	private void bindLessons(){
		for(CourseIntroResult.LessonContent content : mCourseIntro.getLessonContents()){
			// Inflating with a null parent drops the layout params of the item's root, so explicit
			// MATCH_PARENT and WRAP_CONTENT params are passed to addView.
			TextView contentView = (TextView) getLayoutInflater().inflate(R.layout.course_intro_item, null, false);
			contentView.setText(String.format("%s  %s", content.getTitle(),content.getContent()));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mLessonList.addView(contentView, lp);
		}
	}
	/**
	 * Starts the screen with no extras; all dynamic data comes from the cache and the request made
	 * in onCreate.
	 */
	public static void start(Context context){
		Intent intent = new Intent(context,CourseIntroActivity.class);
		context.startActivity(intent);
	}
}
