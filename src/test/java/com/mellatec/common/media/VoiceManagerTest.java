/*
 * Checks VoiceManager's record-and-play cycle with Robolectric's shadow media classes. Recording
 * is checked through the shadow of the private MediaRecorder, which is read by reflection.
 * Playback uses a shadow MediaPlayer whose duration is registered for the file path, and looper
 * time is advanced to fire the prepared and completion callbacks in turn.
 */
package com.mellatec.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaRecorder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    @Test
    public void recordsToTheAudioCacheAndPlaysBackToTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoiceManager voice = VoiceManager.instance(app);
        String path = voice.getRecordFilePath("practice_3");
        // Recordings go into an audio folder with the .amr suffix.
        assertTrue(path.endsWith(File.separator + "audio" + File.separator + "practice_3.amr"));
        // A .nomedia file in that folder keeps Android's media scanner from listing the clips.
        assertTrue(new File(new File(path).getParentFile(), ".nomedia").exists());
        // an earlier take at the same path is removed first
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[] { 1, 2, 3 });
        }

        voice.record("practice_3");
        // record deleted the old file before starting.
        assertFalse(new File(path).exists());
        // The recorder field is private, so reflection is used to reach it.
        Field field = VoiceManager.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(voice));
        assertEquals(path, recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        voice.stopRecord();
        // stopRecord releases the recorder, not only stops it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // the take as the recorder would have left it
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
        }
        // Registers a 1500 ms clip with a 10 ms prepare delay for this path, so the shadow player
        // can prepare and complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 10));
        final List<String> events = new ArrayList<String>();
        voice.play(new File(path), mp -> events.add("prepared"), mp -> events.add("completed"));
        // 100 ms covers the 10 ms prepare delay but not the 1500 ms clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[prepared]", events.toString());
        assertTrue(voice.isPlaying());
        // Another 1500 ms reaches the end of the clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[prepared, completed]", events.toString());
        assertFalse(voice.isPlaying());
    }
}
