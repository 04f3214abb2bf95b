/*
 * Shows the sentences of one chapter section as a list in which a single expanded row offers
 * course audio playback, hold-to-record of the learner's voice, playback of that recording, and a
 * compare action that plays the course audio and then the recording. Arguments give the chapter
 * and the section index, and setSectionInfos supplies the sections either before or after the view
 * exists; both paths autoplay the first sentence once. The fields mExpendItem, mPlayedId and
 * mPlayedSource decide how each row is drawn, and every playback or recording change updates them
 * and then redraws rows through updateItemView. Recording lengths are kept in Preference under a
 * per-sentence key, and a recording counts as present only when its file exists and its stored
 * length is positive.
 */
package com.melmenex.koreanclass.app.garden;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.SectionInfo;
import com.melmenex.koreanclass.core.data.Sentence;
import com.melmenex.koreanclass.core.module.course.CourseDownloadManager;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.media.VoiceManager;
import com.mellatec.common.view.LongPressImageView;

import java.io.File;
import java.util.List;

public class CoursePracticeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Prefix of the Preference key holding a sentence's recorded length in whole seconds, so
	 * sentence 42 is stored under "record_42".
	 */
	private static final String	KEY_RECORD_PREFIX	= "record_";

	/**
	 * Values of mPlayedSource, telling whether the sentence named by mPlayedId is playing the
	 * course audio or the learner's own recording.
	 */
	private static final int	SOURCE_ORIGIN		= 0;
	private static final int	SOURCE_VOICE		= 1;

	private ListView			mListView;
	private PracticeAdapter		mPracticeAdapter;

	private ChapterInfo			mChapterInfo;
	private List<SectionInfo>	mSectionInfos;
	/**
	 * Index into mSectionInfos of the section whose sentences fill the list, taken from the
	 * "position" argument with a default of 0.
	 */
	private int					mPlayedSection;

	/**
	 * Adapter position of the single expanded row, or -1 when no row is expanded; only this row
	 * shows the action panel and the white background.
	 */
	private int					mExpendItem			= -1;

	/**
	 * Id of the sentence that is playing, or -1 when nothing is; completion listeners, item clicks
	 * and the start of a recording reset it to -1.
	 */
	private int					mPlayedId;
	private int					mPlayedSource		= SOURCE_ORIGIN;

	/**
	 * Wall-clock milliseconds at which the current recording began, used on release to compute its
	 * length.
	 */
	private long				mRecordStartTime;
	private int					mRecordId;

	private View				mVolumePanel;
	private ImageView			mVolumeAni;

	@SuppressLint("HandlerLeak")
	private static final int	WHAT_RECORD_COUNT	= 1;
	@SuppressLint("HandlerLeak")
	private static final int	DELAY_UPDATE_RECORD	= 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them mChapterInfo stays null and mPlayedSection stays 0.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mChapterInfo = (ChapterInfo) bundle.getSerializable("chapter_info");
			mPlayedSection = bundle.getInt("position", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.course_pratice_layou, null, false);
		mListView = (ListView) rootView.findViewById(R.id.practice_listview);
		mVolumePanel = rootView.findViewById(R.id.volume_panel);
		mVolumeAni = (ImageView) rootView.findViewById(R.id.voice_volume);
		mPracticeAdapter = new PracticeAdapter(getActivity());
		mListView.setAdapter(mPracticeAdapter);
		mListView.setOnItemClickListener(this);
		// The panel starts hidden and is shown only while a record button is held.
		hideVolumePanel();

		// Sections may already have arrived through setSectionInfos before the view was created;
		// otherwise the adapter stays empty until they arrive.
		if (mSectionInfos != null && !mSectionInfos.isEmpty()) {
			mPracticeAdapter.setDatas(mSectionInfos.get(mPlayedSection).getSentences());
		}

		return rootView;
	}

	private void showVolumePanel() {
		mVolumePanel.setVisibility(View.VISIBLE);
		AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_volume);
		mVolumeAni.setImageDrawable(animationDrawable);
		animationDrawable.start();
	}

	private void hideVolumePanel() {
		if (mVolumeAni != null) {
			mVolumeAni.setImageResource(R.drawable.icon_volume_1);
		}
		if (mVolumePanel != null) {
			mVolumePanel.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onLoadData() {

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 第一句自动播放一次
		if (mSectionInfos != null && !mSectionInfos.isEmpty()) {
			// The check keeps the first sentence from starting again when it is already the one
			// marked as playing, for example after setSectionInfos has started it.
			if (mPlayedId != mSectionInfos.get(mPlayedSection).getSentences().get(0).getId()) {
				mExpendItem = 0;
				playOriginSentence(mSectionInfos.get(mPlayedSection).getSentences().get(0));
			}
		}

	}

	/**
	 * Accepts the sections at any point of the lifecycle and ignores null. The adapter is filled
	 * only once the view exists, and autoplay runs here only when the fragment is resumed;
	 * otherwise onViewCreated handles it.
	 */
	public void setSectionInfos(List<SectionInfo> sectionInfos) {
		if (sectionInfos != null) {
			mSectionInfos = sectionInfos;
			if (mPracticeAdapter != null && !mSectionInfos.isEmpty()) {
				mPracticeAdapter.setDatas(mSectionInfos.get(mPlayedSection).getSentences());
			}
			if (isResumed() && mSectionInfos != null && !mSectionInfos.isEmpty()) {
				// 第一句自动播放一次
				if (mPlayedId != mSectionInfos.get(mPlayedSection).getSentences().get(0).getId()) {
					mExpendItem = 0;
					playOriginSentence(mSectionInfos.get(mPlayedSection).getSentences().get(0));
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicking the row that is already expanded does nothing. Clicking another row collapses
		// the old one, stops any playback and starts the new sentence's course audio.
		if (mExpendItem != position) {
			mExpendItem = position;
			// Cleared before stopping so that the redraw shows no row as playing.
			mPlayedId = -1;
			VoiceManager.instance(getActivity()).stop();
			mPracticeAdapter.notifyDataSetChanged();
			playOriginSentence(mSectionInfos.get(mPlayedSection).getSentences().get(position));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops playback when the fragment stops, so audio does not continue after the page is no
		// longer visible.
		VoiceManager.instance(getActivity()).stop();
	}

	/**
	 * Adapter over the sentences of one section. Each row view carries a PracticeHolder as its
	 * tag, so binding reuses the looked-up child views and leaves all drawing to updateItemView.
	 */
	class PracticeAdapter extends BaseDataAdapter<Sentence> {

		public PracticeAdapter(Context context) {
			super(context);
		}

		@Override
		protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
			View convertView = inflater.inflate(R.layout.course_practice_item_layout, null, false);
			convertView.setTag(new PracticeHolder(convertView));
			return convertView;
		}

		@Override
		protected void onBindItemView(View viewItem, Sentence sentence, int position, ViewGroup parent) {
			PracticeHolder viewHolder = (PracticeHolder) viewItem.getTag();
			updateItemView(viewHolder, sentence, position);
		}
	}

	/**
	 * Cached child views of one row, plus helpers that switch the play button and the recording
	 * banner between their static and animated states.
	 */
	class PracticeHolder {
		private View				mRoot;
		private TextView			mSentence;
		private TextView			mSentenceDef;
		private View				mActionPanel;
		private ImageView			mPlay;
		private ImageView			mPlayAni;
		private LongPressImageView	mRecord;
		private View				mVoiceBanner;
		private ImageView			mVoiceAni;
		private TextView			mVoiceDuration;
		private TextView			mCompare;

		public PracticeHolder(View convertView) {
			mRoot = convertView;
			mSentence = (TextView) convertView.findViewById(R.id.sentence);
			mSentenceDef = (TextView) convertView.findViewById(R.id.sentence_def);
			mActionPanel = convertView.findViewById(R.id.practice_action);
			mPlay = (ImageView) convertView.findViewById(R.id.practice_play);
			mPlayAni = (ImageView) convertView.findViewById(R.id.practice_play_ani);
			mRecord = (LongPressImageView) convertView.findViewById(R.id.practice_record);
			mVoiceBanner = convertView.findViewById(R.id.practice_voice_banner);
			mVoiceAni = (ImageView) convertView.findViewById(R.id.practice_voice_ani);
			mVoiceDuration = (TextView) convertView.findViewById(R.id.practice_voice_duration);
			mCompare = (TextView) convertView.findViewById(R.id.practice_compare);
		}

		public void showPlay() {
			mPlay.setVisibility(View.VISIBLE);
			mPlayAni.clearAnimation();
			mPlayAni.setVisibility(View.INVISIBLE);
		}

		public void showPlayAni() {
			mPlay.setVisibility(View.INVISIBLE);
			mPlayAni.setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_play_ani);
			mPlayAni.setImageDrawable(animationDrawable);
			animationDrawable.start();
		}

		/**
		 * The voice animation and the still image are applied only when the banner is visible,
		 * which happens only when a recording exists.
		 */
		public void showVoiceAni() {
			if (mVoiceBanner.getVisibility() == View.VISIBLE) {
				AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_practice_voice_ani);
				mVoiceAni.setImageDrawable(animationDrawable);
				animationDrawable.start();
			}
		}

		public void showVoiceStick() {
			if (mVoiceBanner.getVisibility() == View.VISIBLE) {
				mVoiceAni.setImageResource(R.drawable.icon_voice_ani_4);
			}
		}

		public void showActionPanel() {
			mActionPanel.setVisibility(View.VISIBLE);
		}

		public void hideActionPanel() {
			mActionPanel.setVisibility(View.GONE);
		}
	}

	private void updateItemView(final PracticeHolder practiceHolder, final Sentence sentence, final int position) {
		practiceHolder.mSentence.setText(sentence.getDialectContent());
		practiceHolder.mSentenceDef.setText(sentence.getContent());

		// Collapsed rows show only their text. In the expanded row, course playback of its
		// sentence disables recording and animates the play icon, playback of the recording
		// animates the banner, and any other state leaves both idle.
		if (mExpendItem == position) {
			practiceHolder.mRoot.setBackgroundColor(0xFFFFFFFF);
			practiceHolder.showActionPanel();
			File recordFile = new File(VoiceManager.instance(getActivity()).getRecordFilePath(String.valueOf(sentence.getId())));
			int recordTime = getRecordTime(sentence.getId());
			// The banner and the compare action need both the file and a positive stored length,
			// so a file with no saved length keeps them hidden.
			practiceHolder.mVoiceBanner.setVisibility(recordFile.exists() && recordTime > 0 ? View.VISIBLE : View.GONE);
			practiceHolder.mCompare.setVisibility(recordFile.exists() && recordTime > 0 ? View.VISIBLE : View.GONE);
			// Shows the length in seconds followed by two quote marks, for example 3'' for a value
			// of 3.
			practiceHolder.mVoiceDuration.setText(String.format("%d''", recordTime));

			if (mPlayedId == sentence.getId()) {
				if (mPlayedSource == SOURCE_ORIGIN) {
					practiceHolder.mRecord.setEnabled(false);
					practiceHolder.mRecord.setImageResource(R.drawable.icon_practice_voice_disable);
					practiceHolder.showPlayAni();
					practiceHolder.showVoiceStick();
				} else {
					practiceHolder.mRecord.setEnabled(true);
					practiceHolder.mRecord.setImageResource(R.drawable.icon_practice_voice_normal);
					practiceHolder.showPlay();
					practiceHolder.showVoiceAni();
				}
			} else {
				practiceHolder.mRecord.setEnabled(true);
				practiceHolder.mRecord.setImageResource(R.drawable.icon_practice_voice_normal);
				practiceHolder.showPlay();
				practiceHolder.showVoiceStick();
			}
		} else {
			practiceHolder.mRoot.setBackgroundColor(0xFFF2F2F2);
			practiceHolder.hideActionPanel();
		}

		// Listeners are set again on every bind because rows are recycled and must capture the
		// sentence and position they currently show.
		practiceHolder.mPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playOriginSentence(sentence);
			}
		});

		practiceHolder.mVoiceBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playVoice(sentence);
			}
		});

		practiceHolder.mCompare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				compare(sentence);
			}
		});

		practiceHolder.mRecord.setOnLongPressListener(new LongPressImageView.OnLongPressListener() {

			@Override
			public void onPressStart() {
				// Starting a recording stops any playback and clears mPlayedId so that no row is
				// drawn as playing, then redraws only this row through updateItemView(int).
				practiceHolder.mRecord.setImageResource(R.drawable.icon_practice_voice_pressed);
				mPlayedId = -1;
				VoiceManager.instance(getActivity()).stop();
				mRecordId = sentence.getId();
				mRecordStartTime = System.currentTimeMillis();
				VoiceManager.instance(getActivity()).record(String.valueOf(sentence.getId()));
				showVolumePanel();
				updateItemView(position);
			}

			@Override
			public void onPressRelease() {
				practiceHolder.mRecord.setImageResource(R.drawable.icon_practice_voice_normal);
				VoiceManager.instance(getActivity()).stopRecord();
				hideVolumePanel();
				// The length is rounded up to whole seconds: a hold of 2300 ms gives 2.3, which is
				// stored as 3. A release in the same millisecond stores 0, and the banner then
				// stays hidden.
				float time = (System.currentTimeMillis() - mRecordStartTime) / 1000.0f;
				putRecordTime(sentence.getId(), (int) Math.ceil(time));
				mRecordStartTime = System.currentTimeMillis();
				//保证录音存在时，正常显示
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPracticeAdapter.notifyDataSetChanged();
					}
				}, 200);
			}

			@Override
			public void onClick() {

			}
		});
	}

	/**
	 * Handler bound to the thread that creates the fragment, used only to post the delayed list
	 * refresh after a recording; it ignores any message it receives.
	 */
	@SuppressLint("HandlerLeak")
	private Handler	mHandler	= new Handler() {
									@Override
									public void handleMessage(Message msg) {
									}
								};

	/**
	 * Marks the sentence as playing from course audio and redraws at once so the animation starts;
	 * the completion listener clears the mark and redraws again. It uses the chapter's downloaded
	 * file when there is one and otherwise streams voiceUrl.
	 */
	private void playOriginSentence(final Sentence sentence) {
		mPlayedId = sentence.getId();
		mPlayedSource = SOURCE_ORIGIN;
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayedId = -1;
				mPracticeAdapter.notifyDataSetChanged();
			}
		};

		// Needs mChapterInfo, which is set only from the fragment arguments.
		if (CourseDownloadManager.isSentenceExist(mChapterInfo.getId(), sentence.getId())) {
			VoiceManager.instance(getActivity()).play(
					new File(CourseDownloadManager.getSentenceLocalPath(mChapterInfo.getId(), sentence.getId())), null, completionListener);
		} else {
			VoiceManager.instance(getActivity()).playOnline(sentence.getVoiceUrl(), null, completionListener);
		}

		mPracticeAdapter.notifyDataSetChanged();
	}

	/**
	 * Plays the learner's recording of the sentence when its file exists, and otherwise clears
	 * mPlayedId so no row shows as playing; the list is redrawn in both cases.
	 */
	private void playVoice(final Sentence sentence) {
		File voiceFile = new File(VoiceManager.instance(getActivity()).getRecordFilePath(String.valueOf(sentence.getId())));
		if (voiceFile.exists()) {
			mPlayedId = sentence.getId();
			mPlayedSource = SOURCE_VOICE;
			VoiceManager.instance(getActivity()).play(voiceFile, null, new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayedId = -1;
					mPracticeAdapter.notifyDataSetChanged();
				}
			});
		} else {
			mPlayedId = -1;
		}

		mPracticeAdapter.notifyDataSetChanged();
	}

	/**
	 * Works like playOriginSentence, but its completion listener calls playVoice, so the course
	 * audio is followed by the recording. While the first part plays, the row is drawn as course
	 * playback.
	 */
	private void compare(final Sentence sentence) {
		mPlayedId = sentence.getId();
		mPlayedSource = SOURCE_ORIGIN;
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayedId = -1;
				playVoice(sentence);
			}
		};

		if (CourseDownloadManager.isSentenceExist(mChapterInfo.getId(), sentence.getId())) {
			VoiceManager.instance(getActivity()).play(
					new File(CourseDownloadManager.getSentenceLocalPath(mChapterInfo.getId(), sentence.getId())), null, completionListener);
		} else {
			VoiceManager.instance(getActivity()).playOnline(sentence.getVoiceUrl(), null, completionListener);
		}

		mPracticeAdapter.notifyDataSetChanged();
	}

	/**
	 * A missing key gives 0, which updateItemView treats as having no recording.
	 */
	private int getRecordTime(int sentenceId) {
		return Preference.getInt(KEY_RECORD_PREFIX + sentenceId, 0);
	}

	public void putRecordTime(int sentenceId, int time) {
		Preference.putInt(KEY_RECORD_PREFIX + sentenceId, time);
	}

	/**
	 * Redraws one row without notifying the adapter by turning its adapter position into a child
	 * index of the ListView: when the first visible position is 5, position 7 is child 2.
	 * Positions before the first visible one are skipped.
	 */
	private void updateItemView(int position) {
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		if (position - firstVisiblePosition >= 0) {
			View itemView = mListView.getChildAt(position - firstVisiblePosition);
			PracticeHolder holder = (PracticeHolder) itemView.getTag();
			final Sentence sentence = mSectionInfos.get(mPlayedSection).getSentences().get(position);
			updateItemView(holder, sentence, position);
		}
	}

}
