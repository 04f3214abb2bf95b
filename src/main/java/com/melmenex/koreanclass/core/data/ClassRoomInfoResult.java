/*
 * Response model for a classroom, whose "info" object becomes a ClassRoomInfo. That object holds
 * the teacher, title, prices, lesson count, current chapter and section, start times, room and
 * chat ids, a free lesson count, preparation and ban flags, a nested TeacherInfo and a SectionInfo
 * list. Gson fills it from the annotated keys. Integer flags are exposed as booleans by testing
 * for exactly 1. Setters let callers update position, chapter, section, remaining time, status,
 * free lessons, lapse and preparation after the response arrives.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassRoomInfoResult extends BaseData {

	@SerializedName("info")
	private ClassRoomInfo mClassRoomInfo;

	public ClassRoomInfo getClassRoomInfo() {
		return mClassRoomInfo;
	}

	public static class ClassRoomInfo implements Serializable {

		@SerializedName("id")
		private int mId;

		@SerializedName("teacher_id")
		private int mTeacherId;

		@SerializedName("teacher_userid")
		private String mTeacherUserId;

		@SerializedName("title")
		private String mTitle;

		@SerializedName("sign_id")
		private int mSignId;

		/**
		 * price and single_price are separate values from the server; nothing here derives either
		 * one from the other or from course_hours.
		 */
		@SerializedName("price")
		private int mPrice;

		@SerializedName("single_price")
		private int mUnitPrice;

		@SerializedName("course_hours")
		private int mClassCount;

		@SerializedName("chapter_id")
		private int mChapterId;

		@SerializedName("chapter_title")
		private String mChapterTitle;

		@SerializedName("section_id")
		private int mSectionId;

		@SerializedName("section_title")
		private String mSectionTitle;

		@SerializedName("course_type")
		private int mClassType;

		@SerializedName("lang_type")
		private int mLangType;

		/**
		 * Two start values are kept: course_starttime as a string and class_time as a long, each
		 * returned exactly as parsed.
		 */
		@SerializedName("course_starttime")
		private String mStartTime;

		@SerializedName("duration")
		private int mDuration;

		@SerializedName("isclass")
		private int mCourseStatus;

		@SerializedName("class_time")
		private long mClassStartTime;

		@SerializedName("desc")
		private String mDesc;

		@SerializedName("add_time")
		private long mAddTime;

		@SerializedName("position")
		private int mPosition;

		@SerializedName("room_id")
		private String mRoomId;

		@SerializedName("chat_url")
		private String mChatUrl;

		/**
		 * Read from "lasttrycount" and exposed as the free lesson count; it has a setter, so
		 * callers can change it locally.
		 */
		@SerializedName("lasttrycount")
		private int mFreeLessonCount;

		/**
		 * Stored as the integer from "ispreview". getHasPrepared reports true only for 1, and
		 * setHasPrepared writes 1 or 0, so a server value such as 2 reads as false until it is
		 * overwritten.
		 */
		@SerializedName("ispreview")
		private int mHasPrepared;

		@SerializedName("teacherinfo")
		private TeacherInfo mTeacherInfo;

		/**
		 * Empty by default, so an instance made through the constructor has no sections rather
		 * than null.
		 */
		@SerializedName("sectionlist")
		private List<SectionInfo> mSectionInfos = new ArrayList<>();

		/**
		 * course_hour_rate and course_hour_id have only getters, where they appear as the lesson
		 * rate and lesson id.
		 */
		@SerializedName("course_hour_rate")
		private int mLessonRate;

		@SerializedName("course_hour_id")
		private int mLessonId;

		/**
		 * hasclass_time is held as an int and remain_classtime as a long; neither is derived from
		 * the other here, and each has its own setter.
		 */
		@SerializedName("hasclass_time")
		private int mClassLapse;

        @SerializedName("remain_classtime")
        private long mRemainTime;

        @SerializedName("ban_chat")
        private int mIsBanChat;

        @SerializedName("ban_voice")
        private int mIsBanVoice;
        
        public int getId() {
			return mId;
		}

		public int getTeacherId() {
			return mTeacherId;
		}

		public String getTeacherUserId() {
			return mTeacherUserId;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getPrice() {
			return mPrice;
		}

		public int getUnitPrice() {
			return mUnitPrice;
		}

		public int getClassCount() {
			return mClassCount;
		}

		public int getClassType() {
			return mClassType;
		}

		public int getLangType() {
			return mLangType;
		}

		public String getStartTime() {
			return mStartTime;
		}

		public int getDuration() {
			return mDuration;
		}

        public int getCourseStatus() {
            return mCourseStatus;
        }

        public long getClassStartTime() {
            return mClassStartTime;
        }

        public String getDesc() {
			return mDesc;
		}

		public long getAddTime() {
			return mAddTime;
		}

		public int getChapterId() {
			return mChapterId;
		}

		public String getChapterTitle() {
			return mChapterTitle;
		}

		public int getSectionId() {
			return mSectionId;
		}

		public String getSectionTitle() {
			return mSectionTitle;
		}

		public int getPosition() {
			return mPosition;
		}

		public String getRoomId() {
			return mRoomId;
		}

		public String getChatUrl() {
			return mChatUrl;
		}

        /**
         * Only an exact 1 counts as banned, so 0, 2 or -1 all return false. The two ban flags have
         * no setters, so only deserialization changes them.
         */
        public boolean getIsBanChat() {
            return mIsBanChat == 1;
        }

        public boolean getIsBanVoice() {
            return mIsBanVoice == 1;
        }

		public int getSignId() {
			return mSignId;
		}

        public int getClassLapse() {
            return mClassLapse;
        }

        public void setClassLapse(int classLapse) {
            mClassLapse = classLapse;
        }

        public int getLessonRate() {
            return mLessonRate;
        }

        public int getLessonId() {
            return mLessonId;
        }

		public boolean getHasPrepared() {
			return mHasPrepared == 1;
		}

		public TeacherInfo getTeacherInfo() {
			return mTeacherInfo;
		}

		public List<SectionInfo> getSectionInfos() {
			return mSectionInfos;
		}

		/**
		 * Position, chapter and section can be moved without a new response. Nothing ties a
		 * chapter or section id to its title, so changing one leaves the other as it was.
		 */
		public void setPosition(int position) {
			mPosition = position;
		}

		public void setChapterId(int chapterId) {
			mChapterId = chapterId;
		}

		public void setChapterTitle(String chapterTitle) {
			mChapterTitle = chapterTitle;
		}

		public void setSectionId(int sectionId) {
			mSectionId = sectionId;
		}

		public void setSectionTitle(String sectionTitle) {
			mSectionTitle = sectionTitle;
		}

        public long getRemainTime() {
            return mRemainTime;
        }

        public void setRemainTime(long remainTime) {
            mRemainTime = remainTime;
        }

        public void setCourseStatus(int courseStatus) {
            mCourseStatus = courseStatus;
        }

        public int getFreeLessonCount() {
            return mFreeLessonCount;
        }

        public void setFreeLessonCount(int freeLessonCount) {
            mFreeLessonCount = freeLessonCount;
        }

        /**
         * Converts back to the 1/0 encoding used by "ispreview", so setHasPrepared(true) followed
         * by getHasPrepared() returns true.
         */
        public void setHasPrepared(boolean hasPrepared) {
            mHasPrepared = hasPrepared ? 1 : 0;
        }
    }
}
