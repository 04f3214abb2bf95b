/*
 * Robolectric tests drive the garden screens against the stub backend started in setUp: the tab
 * and pager pair, the course chapter list, sentence playback and practice recording, chapter
 * downloads, and the video list, detail, comment, like and share flows. Each test builds its
 * fragment, activity or service, then pumps the main looper with idle or advance and polls with
 * waitFor, because the backend answers arrive on background threads. mSources is shared by every
 * test and records, in order, each source the shadow media player is asked to play. The account
 * singleton is logged out before and after each test so a login never carries over. The helpers at
 * the bottom host screens, bind the play service, log in and read or tap dialog text.
 */
package com.melmenex.koreanclass.app.garden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.app.account.ApplyVIPActivity;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.SelfStudyAPI;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.data.ChapterListResult;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.VideoInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.melmenex.koreanclass.core.module.course.CourseDownloadManager;
import com.melmenex.koreanclass.core.module.download.DownloadService;
import com.melmenex.koreanclass.core.module.playserver.PlayService;
import com.melmenex.koreanclass.stub.Backend;
import com.melmenex.koreanclass.stub.GardenActions;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.media.VoiceManager;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Every test starts logged out, on a connected mobile network. Tests that replace a stub action
 * restore the stub's actions in a finally block, so a failure cannot leak into later tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GardenTest {

    /**
     * Logins used with the fixed password in login(). In the download tests the first is refused a
     * chapter download and sent towards membership, while the second and third are allowed to
     * start it.
     */
    private static final String STUDENT = "13790000001";
    private static final String VIP = "13790000002";
    private static final String INTERNAL_STUDENT = "13790000003";

    /** what the audio players were asked to play, in order (each plays for 1 s) */
    private final List<DataSource> mSources = new ArrayList<DataSource>();
    /**
     * The application whose shadow records started services, sent broadcasts and bindService
     * answers, which the tests and helpers read back.
     */
    private Application mApp;

    @Before
    public void setUp() {
        // Started before any screen is built, because hostGarden, startPlay and startVideo create
        // screens whose server data the tests then wait for.
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        // AccountManager is a singleton that outlives a test, so a login left by an earlier test
        // is cleared here.
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
        // Every source gets a 1000 ms duration and is appended to mSources. advance(1100)
        // therefore always lets one sentence finish, and the last entry tells what is playing now.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // a mobile connection, so the video list asks before playing
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(ConnectivityManager.class);
        // A connected, available mobile network with subtype 0. The video tests depend on it to
        // see the data-usage warning before entering a video.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        if (AccountManager.instance().isLogin()) {
            AccountManager.instance().logout();
        }
    }

    @Test
    public void gardenSubTabsSwitchByTapAndByPage() {
        MainGardenFragment garden = hostGarden();
        TabHost tabHost = garden.getView().findViewById(android.R.id.tabhost);
        ViewPager pager = garden.getView().findViewById(R.id.garden_pager);
        // Reads the indicator view built for the tab spec tagged videoDialogue, to check the label
        // it shows.
        View videoTab = shadowOf(shadowOf(tabHost).getSpecByTag("videoDialogue")).getIndicatorAsView();
        assertEquals("玩转台词", text(videoTab, R.id.main_tab_title));
        assertEquals(0, pager.getCurrentItem());

        // a tap on the tab strip selects the tab
        tabHost.setCurrentTab(1);
        // The idle lets the tab change reach the pager; without it the pager would still report
        // page 0.
        idle();
        assertEquals(1, pager.getCurrentItem());

        // The reverse direction: paging alone must move the selected tab back to 0.
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, tabHost.getCurrentTab());
    }

    @Test
    public void courseListShowsChaptersAndSectionsAndFallsBackToTheCache() {
        MainGardenFragment garden = hostGarden();
        ExpandableListView list = garden.getView().findViewById(R.id.daily_phrase_list);
        // The stub's course list has three chapters; the count is only reached once the background
        // request has answered.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        View group = list.getChildAt(0);
        assertEquals("主题1:见面问候", text(group, R.id.daily_issue_title));
        assertEquals("共计2小节", text(group, R.id.segment_count));
        // The first chapter offers a download icon and the third hides it, so the icon follows
        // per-chapter data and not the row position.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icon_download).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.icon_download).getVisibility());

        // Flat position 0 is the first group's header, so the click expands that group.
        list.performItemClick(group, 0, 0);
        idle();
        assertTrue(list.isGroupExpanded(0));
        // The child view is built straight from the adapter, so it exists whether or not the list
        // has laid out its expanded rows yet.
        View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("第2节:初次见面", text(child, R.id.section_title));
        // Flat position 2 with group 0 expanded is group 0's second child (header 0, child 0 at 1,
        // child 1 at 2), so the started intent carries position 1.
        list.performItemClick(child, 2, 0);
        Intent play = shadowOf(garden.getActivity()).getNextStartedActivity();
        assertEquals(CoursePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, ((ChapterInfo) play.getSerializableExtra("chapter_info")).getId());
        assertEquals(1, play.getIntExtra("position", -1));

        // From here every course list request fails with a 500. A new garden must still show three
        // chapters, taken from what the first load left behind.
        Backend.action("studylist", c -> {
            throw new Backend.Fail(500, "服务器错误");
        });
        try {
            ExpandableListView offline = hostGarden().getView().findViewById(R.id.daily_phrase_list);
            // Requiring the failed request in the log first makes sure the three rows come after
            // that failure, not from an earlier answer.
            waitFor(() -> Backend.log().lastIndexOf("studylist") >= 0 && offline.getChildCount() == 3);
            assertEquals("主题3:问路", text(offline.getChildAt(2), R.id.daily_issue_title));
        } finally {
            // Puts the default stub actions back, so later tests get a working course list again.
            GardenActions.register();
        }
    }

    @Test
    public void readModePlaysSentencesInOrderAndMovesBetweenSections() {
        ChapterInfo chapter = chapter(101);
        // Bound before the activity starts, so the activity's bindService is answered by this
        // service.
        PlayService service = bindPlayService();
        CoursePlayActivity activity = startPlay(chapter);
        TextView counter = activity.findViewById(R.id.play_duration);
        TextView title = activity.findViewById(R.id.section_title);
        ListView sentences = activity.findViewById(R.id.section_content_list);

        // Waits until the service reports status 2, the value these tests wait on before checking
        // the last played source.
        waitFor(() -> service.getPlayStatus() == 2);
        assertTrue(mSources.get(mSources.size() - 1).equals(DataSource.toDataSource(sentenceUrl(10111))));
        assertEquals("第1节", title.getText().toString());
        // The first section has three sentences and the first is playing.
        assertEquals("1/3", counter.getText().toString());

        // 1100 ms is past the 1000 ms source duration, so the first sentence completes and the
        // second is requested.
        advance(1100);
        waitFor(() -> service.getPlayStatus() == 2 && "2/3".equals(counter.getText().toString()));
        assertTrue(mSources.get(mSources.size() - 1).equals(DataSource.toDataSource(sentenceUrl(10112))));
        ListAdapter rows = sentences.getAdapter();
        // Only the row of the sentence playing now, row 1, shows its subtitle; row 0 hides it
        // again.
        assertEquals(View.VISIBLE, rows.getView(1, null, sentences).findViewById(R.id.sentence_subtitle).getVisibility());
        assertEquals(View.GONE, rows.getView(0, null, sentences).findViewById(R.id.sentence_subtitle).getVisibility());

        // Two more steps finish sentences 2 and 3, which ends the section: the finished broadcast
        // names section 1011 and the second section starts with sentence 10121.
        advance(1100);
        advance(1100);
        waitFor(() -> "第2节".equals(title.getText().toString()) && service.getPlayStatus() == 2);
        assertEquals(1011, finishedSection());
        assertTrue(mSources.get(mSources.size() - 1).equals(DataSource.toDataSource(sentenceUrl(10121))));

        // Back to the first section; a second tap there cannot go further and only shows a toast.
        activity.findViewById(R.id.play_prev).performClick();
        idle();
        assertEquals("第1节", title.getText().toString());
        activity.findViewById(R.id.play_prev).performClick();
        assertEquals("已经是第一节了", ShadowToast.getTextOfLatestToast());
        // Next returns to the second section, which has two sentences, so the counter restarts at
        // 1/2.
        activity.findViewById(R.id.play_next).performClick();
        idle();
        assertEquals("第2节", title.getText().toString());
        assertEquals("1/2", counter.getText().toString());
    }

    @Test
    public void practiceRecordsASentenceKeepsItsLengthAndComparesBothPlays() throws Exception {
        ChapterInfo chapter = chapter(101);
        bindPlayService();
        CoursePlayActivity activity = startPlay(chapter);
        waitFor(() -> activity.findViewById(R.id.section_content_list) != null
                && ((ListView) activity.findViewById(R.id.section_content_list)).getCount() == 3);

        // Switches to practice mode; the same action text then offers sequential play instead.
        activity.getActionText().performClick();
        waitFor(() -> activity.findViewById(R.id.practice_listview) != null
                && ((ListView) activity.findViewById(R.id.practice_listview)).getChildCount() == 3);
        assertEquals("顺序播放", activity.getActionText().getText().toString());
        ListView list = activity.findViewById(R.id.practice_listview);
        // the first sentence opens and plays once
        assertTrue(mSources.get(mSources.size() - 1).equals(DataSource.toDataSource(sentenceUrl(10111))));
        View row = list.getChildAt(0);
        // A sentence with no recording shows its action row and hides the banner that would play a
        // recording.
        assertEquals(View.VISIBLE, row.findViewById(R.id.practice_action).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.practice_voice_banner).getVisibility());
        // Lets the first sentence finish, so playback does not overlap the recording.
        advance(1100);

        View record = row.findViewById(R.id.practice_record);
        long down = SystemClock.uptimeMillis();
        // Press and hold: the down event uses the current uptime for both its down time and its
        // event time.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        advance(600);
        // The path the voice manager gives for sentence 10111's recording. The test writes it
        // while the button is held and expects it back in the compare playback.
        File recording = new File(VoiceManager.instance(activity).getRecordFilePath("10111"));
        // the microphone's part: the recorder writes its file while the button is held
        try (OutputStream out = new FileOutputStream(recording)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[320]);
        }
        // held for a little over a second of wall time, which the fragment measures
        Thread.sleep(1200);
        long up = SystemClock.uptimeMillis();
        // The up event keeps the original down time, so the gesture spans the whole hold.
        record.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets the fragment handle the release and store the recording before the checks.
        advance(300);
        // The hold of a little over one second is stored as 2 under the sentence's key, and the
        // banner shows the same value.
        assertEquals(2, Preference.getInt("record_10111", 0));
        // The row is looked up again, since the list may have rebound its children after the
        // recording changed.
        row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.practice_voice_banner).getVisibility());
        assertEquals("2''", text(row, R.id.practice_voice_duration));

        // Compare plays the sentence, then the recording. After the first 1 s play ends, two new
        // sources appear in that order.
        int before = mSources.size();
        row.findViewById(R.id.practice_compare).performClick();
        idle();
        advance(1100);
        assertEquals(before + 2, mSources.size());
        assertTrue(mSources.get(before).equals(DataSource.toDataSource(sentenceUrl(10111))));
        assertTrue(mSources.get(before + 1).equals(DataSource.toDataSource(recording.getAbsolutePath())));
    }

    @Test
    public void chapterDownloadIsForVipsAndItsSentencesThenPlayFromDisk() throws Exception {
        // A logged-in non-member, so the download is refused with the membership dialog and no
        // service is started.
        login(STUDENT);
        MainGardenFragment garden = hostGarden();
        ExpandableListView list = garden.getView().findViewById(R.id.daily_phrase_list);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.icon_download).performClick();
        idle();
        assertEquals("会员才能下载到本地哦", dialogText());
        // The dialog's join button leads to the membership application screen.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加入会员");
        assertEquals(ApplyVIPActivity.class.getName(),
                shadowOf(garden.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(mApp).getNextStartedService());

        // a login rescans the downloads off the main thread, once per course list listening (as the
        // start and the first login did); the download comes after those scans
        int scans = scans();
        // Only after the member login, and the scans it triggers, does the same icon start the
        // download.
        login(VIP);
        waitFor(() -> scans() >= 2 * scans);
        list.getChildAt(0).findViewById(R.id.icon_download).performClick();
        idle();
        // The progress bar shows as soon as the download is asked for, before any service runs.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.download_progress).getVisibility());
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test builds
        // DownloadService with the captured intent and delivers one start command.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        // the platform downloader's part: fetch the request into its destination, then report it done
        ShadowDownloadManager downloads = shadowOf((DownloadManager) mApp.getSystemService(DownloadManager.class));
        // Exactly one platform download request is enqueued for the chapter.
        assertEquals(1, downloads.getRequestCount());
        android.database.Cursor cursor = ((DownloadManager) mApp.getSystemService(DownloadManager.class))
                .query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        DownloadManager.Request request = downloads.getRequest(id);
        File target = new File(shadowOf(request).getDestination().getPath());
        // The archive is fetched under a temporary .zip.tmp name before the app handles it.
        assertTrue(target.getName().endsWith(".zip.tmp"));
        // Copies the bytes from the stub server's URL into the request's destination file.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
             OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
        // The request is marked successful before the completion broadcast, so the app's query for
        // that id finds the success status.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        String local = CourseDownloadManager.getSentenceLocalPath(101, 10111);
        // Waits until the sentence file is unpacked and the chapter row has switched from progress
        // to the expand icon.
        waitFor(() -> new File(local).isFile()
                && list.getChildAt(0).findViewById(R.id.issue_expend_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.download_progress).getVisibility());
        // A sentence from the chapter's second section is present too, so the whole chapter was
        // unpacked, not just the first sentence.
        assertTrue(CourseDownloadManager.isSentenceExist(101, 10122));

        PlayService service = bindPlayService();
        startPlay(chapter(101));
        waitFor(() -> service.getPlayStatus() == 2);
        // Playback now uses the local file path instead of the sentence's URL.
        assertTrue(mSources.get(mSources.size() - 1).equals(DataSource.toDataSource(local)));
    }

    @Test
    public void internalStudentsMayDownloadAndLoggedOutUsersAreAskedToLogIn() {
        MainGardenFragment garden = hostGarden();
        ExpandableListView list = garden.getView().findViewById(R.id.daily_phrase_list);
        waitFor(() -> list.getChildCount() == 3);
        // Logged out, the second chapter's download asks for a login and starts no service.
        list.getChildAt(1).findViewById(R.id.icon_download).performClick();
        idle();
        assertEquals("登录后才能使用本功能，是否登录？", dialogText());
        assertEquals(null, shadowOf(mApp).getNextStartedService());

        // An internal student, though not a member, is allowed to start the same chapter's
        // download.
        login(INTERNAL_STUDENT);
        list.getChildAt(1).findViewById(R.id.icon_download).performClick();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void videoListShowsCoversAndCountsAndPagesToTheEnd() {
        MainGardenFragment garden = hostGarden();
        ((ViewPager) garden.getView().findViewById(R.id.garden_pager)).setCurrentItem(1);
        // Lets the page change settle and the video page request its first page.
        advance(300);
        ListView list = garden.getView().findViewById(R.id.video_listview);
        // rows() leaves out the load-more footer. Each row holds two videos, so two rows here.
        waitFor(() -> rows(list).getCount() == 2);
        View first = rows(list).getView(0, null, list).findViewById(R.id.video_dialogue_1);
        assertEquals("机智的医生生活 日常", text(first, R.id.video_title));
        Map<String, Object> video = Backend.find("video", "id", 205);
        // The info line is built from the backend row's own counts, so it follows the stub's data
        // rather than fixed numbers.
        assertEquals(Backend.text(video.get("student_count")) + "学习 赞" + Backend.text(video.get("fav_count")),
                text(first, R.id.video_info));
        // The cover image has been loaded into the row.
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.video_cover)).getDrawable());

        // The footer is the adapter's last position. Tapping it loads the next page, and when
        // nothing is left its text changes to the no-more-data message.
        View footer = footer(list);
        assertEquals("点击加载更多...", text(footer, R.id.bottom_more_txt));
        footer.performClick();
        waitFor(() -> rows(list).getCount() == 3);
        View last = rows(list).getView(2, null, list);
        assertEquals("请回答1988 名场面", text(last.findViewById(R.id.video_dialogue_1), R.id.video_title));
        // The third row holds a single video, so its second slot is hidden.
        assertEquals(View.GONE, last.findViewById(R.id.video_dialogue_2).getVisibility());
        assertEquals("没有更多数据", text(footer, R.id.bottom_more_txt));

        // Taken from the live list child so the click reaches the real row's listener.
        first = list.getChildAt(0).findViewById(R.id.video_dialogue_1);
        first.performClick();
        // On the mobile network from setUp the tap first warns about data use; only the dialog's
        // enter button opens the detail screen for video 205.
        assertEquals("非Wi-Fi网络最好不要看视频，省点流量哦~", dialogText());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "进入");
        Intent detail = shadowOf(garden.getActivity()).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(205, ((VideoInfo) detail.getSerializableExtra("video_info")).getId());
    }

    @Test
    public void videoDetailPlaysThroughTheStandInPlayerAndPauses() {
        // frames wait for the clock instead of moving it on, and the wait steps the clock one frame
        // at a time, so the player's 1 s ticks fall where the clock says, however long the answers take
        ShadowChoreographer.setPaused(true);
        try {
            VideoDetailActivity activity = startVideo(202);
            View loading = activity.findViewById(R.id._video_loading);
            TextView time = activity.findViewById(R.id.video_duration);
            // Each turn moves the clock one 16 ms frame, so loading finishes without skipping the
            // player's first ticks.
            waitFor(() -> loading.getVisibility() == View.GONE, () -> advance(16));
            assertEquals("来自星星的你 告白", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
            // The shown time starts at zero against a one-minute length.
            assertEquals("00:00/01:00", time.getText().toString());

            // Two seconds on the clock give two 1 s ticks.
            advance(2000);
            assertEquals("00:02/01:00", time.getText().toString());

            // Paused, three more seconds leave the time unchanged; resuming and one second moves
            // it to three.
            activity.findViewById(R.id.video_play_button).performClick();
            advance(3000);
            assertEquals("00:02/01:00", time.getText().toString());
            activity.findViewById(R.id.video_play_button).performClick();
            advance(1000);
            assertEquals("00:03/01:00", time.getText().toString());
        } finally {
            // Restores normal frames even if an assertion failed, since the setting is global to
            // the shadow.
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void videoDetailOffersARetryWhenItsInfoFails() {
        // Video 299's info request fails, which the retry dialog below confirms.
        startVideo(299);
        waitFor(() -> "获取数据失败，是否重试?".equals(dialogText()));
        Dialog first = ShadowDialog.getLatestDialog();
        // Log size before the retry, so only requests sent after it are checked.
        int asked = Backend.log().size();
        clickText(first.getWindow().getDecorView(), "重试");
        // A new dialog instance is required, so the wait cannot be met by the first dialog still
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && "获取数据失败，是否重试?".equals(dialogText()));
        assertTrue(Backend.log().subList(asked, Backend.log().size()).contains("videoinfo"));
    }

    @Test
    public void commentsPageAndANewCommentShowsFirstWithTheServersCount() {
        VideoDetailActivity activity = startVideo(201);
        ListView comments = activity.findViewById(R.id.video_comment_list);
        waitFor(() -> rows(comments).getCount() == 3);
        // The server-side comment count for video 201; the first page shows three of them.
        int total = count("videocomment", 201);
        assertEquals("点击加载更多...", text(footer(comments), R.id.bottom_more_txt));
        footer(comments).performClick();
        waitFor(() -> rows(comments).getCount() == total);
        assertEquals("小明:发音好清楚！", text(rows(comments).getView(total - 1, null, comments), R.id.class_chat_content));
        assertEquals("没有更多数据", text(footer(comments), R.id.bottom_more_txt));

        // Commenting needs a login, so logged out the panel only shows the login prompt.
        activity.findViewById(R.id.input_panel).performClick();
        idle();
        assertEquals("登录后才能使用本功能，是否登录？", dialogText());

        login(STUDENT);
        // the login reloads the details, then the first page of comments; the comment comes after
        waitFor(() -> rows(comments).getCount() == 3);
        activity.findViewById(R.id.input_panel).performClick();
        idle();
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int sent = Backend.log().size();
        // Sending empty input shows a toast and sends no comment request.
        panel.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        assertEquals("请输入文本或语音", ShadowToast.getTextOfLatestToast());
        assertFalse(Backend.log().subList(sent, Backend.log().size()).contains("commentvideo"));

        ((TextView) panel.findViewById(com.melmenex.common.R.id.et_comment)).setText("台词好经典");
        panel.findViewById(com.melmenex.common.R.id.layout_send).performClick();
        // The new comment appears first, prefixed with the poster's name.
        waitFor(() -> text(rows(comments).getView(0, null, comments), R.id.class_chat_content).equals("花园学员:台词好经典"));
        // The shown count is the server's count after the post, one more than before.
        assertEquals(String.valueOf(count("videocomment", 201)), text(activity.getWindow().getDecorView(), R.id.comment_count));
        assertEquals(total + 1, count("videocomment", 201));
    }

    @Test
    public void likeUnlikeAndShareCountsFollowTheServer() {
        // Logged in, so the like and share taps reach the server.
        login(VIP);
        VideoDetailActivity activity = startVideo(203);
        TextView likes = activity.findViewById(R.id.peak_count);
        Map<String, Object> video = Backend.find("video", "id", 203);
        String before = Backend.text(video.get("fav_count"));
        // Waits for the detail to load the server's like count before any tap.
        waitFor(() -> before.equals(likes.getText().toString()));

        // A like raises the count by one and the shown value equals the server's new value; a
        // second tap brings it back to the original count.
        activity.findViewById(R.id.peak_panel).performClick();
        waitFor(() -> !before.equals(likes.getText().toString()));
        assertEquals(Backend.text(video.get("fav_count")), likes.getText().toString());
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(likes.getText().toString()));
        activity.findViewById(R.id.peak_panel).performClick();
        waitFor(() -> before.equals(likes.getText().toString()));

        // Shares recorded so far by the share service, so the check below sees exactly one more.
        int shares = UMServiceFactory.shares().size();
        activity.findViewById(R.id.share_panel).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(com.melmenex.common.R.id.share_weixin_panel).performClick();
        TextView shareCount = activity.findViewById(R.id.share_count);
        // The shown share count must match the server and be above zero, so the wait is not met by
        // the count the screen started with.
        waitFor(() -> Backend.text(video.get("share_count")).equals(shareCount.getText().toString())
                && !"0".equals(shareCount.getText().toString()));
        assertEquals(shares + 1, UMServiceFactory.shares().size());
        // After a share the activity has set RESULT_OK as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    // ---------------------------------------------------------------------------------------------

    private MainGardenFragment hostGarden() {
        // A bare activity hosts the fragment in its content area. Running pending transactions
        // makes the fragment's view exist before returning, and 300 ms lets its delayed work run.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainGardenFragment garden = new MainGardenFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, garden).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        advance(300);
        return garden;
    }

    /** the system's part in bindService: the bound PlayService's binder goes to the caller */
    private PlayService bindPlayService() {
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        Intent intent = new Intent(mApp, PlayService.class);
        // as on a device, unbinding does not report a disconnection
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bindService with an equal intent is answered with this component and the service's
        // own binder, connecting the activity to the returned instance.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, PlayService.class), service.onBind(intent));
        return service;
    }

    private CoursePlayActivity startPlay(ChapterInfo chapter) {
        // Position 0 starts from the first section, and is_prepare is false for every play started
        // here.
        Intent intent = new Intent(mApp, CoursePlayActivity.class).putExtra("chapter_info", chapter)
                .putExtra("position", 0).putExtra("is_prepare", false);
        CoursePlayActivity activity = Robolectric.buildActivity(CoursePlayActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private VideoDetailActivity startVideo(int id) {
        // Only the id is filled in; the detail screen requests the rest itself, as the retry
        // test's videoinfo request shows.
        VideoInfo info = Backend.gson().fromJson("{\"id\":" + id + "}", VideoInfo.class);
        Intent intent = new Intent(mApp, VideoDetailActivity.class).putExtra("video_info", info);
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
    }

    private ChapterInfo chapter(int id) {
        // A one-element array lets the callback hand back its result. A failure leaves it null, so
        // the wait below fails after its turn limit.
        final ChapterListResult[] result = new ChapterListResult[1];
        SelfStudyAPI.requestCourseList(new BaseAPI.APIRequestListener<ChapterListResult>() {
            @Override
            public void onAPIRequestSuccess(ChapterListResult r) {
                result[0] = r;
            }

            @Override
            public void onAPIRequestFail(ChapterListResult r, String message) {
            }
        });
        waitFor(() -> result[0] != null);
        // Searches the chapters of the fetched list; an unknown id fails the test rather than
        // returning null.
        for (ChapterInfo chapter : result[0].getChapterListInfo().getChapterInfos()) {
            if (chapter.getId() == id) {
                return chapter;
            }
        }
        throw new AssertionError("no chapter " + id);
    }

    private static String sentenceUrl(int id) {
        // The stub's media URL for a sentence id, such as 10111, the same URL the player is
        // expected to be given.
        return GardenActions.mediaUrl("/garden/sentence/" + id + ".mp3");
    }

    private int finishedSection() {
        // Returns the section id of the first finished-section broadcast sent so far, or -1 when
        // there is none.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("finished_section".equals(intent.getAction())) {
                return intent.getIntExtra("param_section_id", -1);
            }
        }
        return -1;
    }

    private static void login(String phone) {
        final LoginResult[] result = new LoginResult[1];
        // Every test account uses the same password.
        AccountAPI.login(phone, "123456", new BaseAPI.APIRequestListener<LoginResult>() {
            @Override
            public void onAPIRequestSuccess(LoginResult r) {
                result[0] = r;
            }

            @Override
            public void onAPIRequestFail(LoginResult r, String message) {
            }
        });
        waitFor(() -> result[0] != null);
        // The result's user info goes to the account singleton, and the idle lets the screens'
        // login listeners run.
        AccountManager.instance().logIn(result[0].getUserInfo());
        idle();
    }

    /** the scans of the downloads folder finished so far (their threads add to the list) */
    private int scans() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        int scans = 0;
        // Locked on the list because, as the javadoc says, the scan threads add to it while this
        // loop reads it.
        synchronized (sent) {
            for (Intent intent : sent) {
                scans += "com.melmenex.koreanclass.scan_finished".equals(intent.getAction()) ? 1 : 0;
            }
        }
        return scans;
    }

    private static int count(String table, int videoId) {
        int count = 0;
        // Iterates a copy, since the stub may add rows from request threads. Ids are compared as
        // text, so a number stored in any numeric type still matches.
        for (Map<String, Object> row : new ArrayList<Map<String, Object>>(Backend.table(table))) {
            count += Backend.text(row.get("video_id")).equals(String.valueOf(videoId)) ? 1 : 0;
        }
        return count;
    }

    private static View footer(ListView list) {
        // The last position of the full adapter is the footer view; this only holds for lists that
        // have a footer.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps a header and footer wrapper so counts and positions cover data rows only; a
        // plain adapter is returned as is.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(View view, int id) {
        // Fails with a cast or null error if the id is missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Returns the longest shown text in the latest dialog. The tests compare it with the
        // dialog's message, which is longer than its title and button labels.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        String longest = "";
        for (String t : texts) {
            longest = t.length() > longest.length() ? t : longest;
        }
        return longest;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first; views that are not shown are left out, so hidden labels cannot win the
        // length comparison.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean clickText(View view, String text) {
        // Clicks the first TextView, in depth-first order, whose text matches exactly, then idles
        // so the click's effects run. Returning true stops the search; when nothing matches it
        // returns false, which callers ignore, so a missing button shows up as a later failed
        // assertion.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        // Runs everything due now on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        // Moves the clock forward and runs each task that comes due along the way, so delayed
        // posts such as player ticks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) {
        // By default each turn only idles, so posted results are handled without moving the clock.
        waitFor(condition, GardenTest::idle);
    }

    /** each turn runs step (an idle, or a step of the clock) and gives the background requests time */
    private static void waitFor(BooleanSupplier condition, Runnable step) {
        // At most 400 turns of step plus a 20 ms sleep, roughly eight seconds. The condition is
        // checked before each step, so one that already holds costs nothing, and the final assert
        // fails the test if it never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            step.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
