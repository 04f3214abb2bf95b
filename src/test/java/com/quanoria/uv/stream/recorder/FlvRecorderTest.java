/*
 * Checks FlvRecorder by reading its file back: a 9-byte header, PreviousTagSize0, then tags, each
 * with an 11-byte header and a back-pointer. frame builds packets whose last payload byte is their
 * size, so readTags can confirm that each payload was copied whole. listener collects closed and
 * error events in order.
 */
package com.quanoria.uv.stream.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.core.command.Command;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlvRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();

    @Test
    public void recordsFramesAndScriptInTimestampOrder() throws Exception {
        final File file = tmp.newFile("rec.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 4096);
        recorder.setListener(listener());

        recorder.onVideoData(frame(0, 0x17, 0x00, 5));   // AVC sequence header
        recorder.onAudioData(frame(0, 0xAF, 0x00, 4));   // AAC sequence header
        recorder.onNotify(new Command("onMetaData", Collections.singletonMap("duration", 0.12)));
        recorder.onAudioData(frame(23, 0xAF, 0x01, 20));
        recorder.onVideoData(frame(40, 0x27, 0x01, 30));
        recorder.onAudioData(frame(46, 0xAF, 0x01, 21));
        recorder.onVideoData(frame(80, 0x27, 0x01, 31));
        // Audio at 69 arrives after video at 80, yet the expected list puts 8@69 before 9@80, so
        // tags come out sorted by timestamp.
        recorder.onAudioData(frame(69, 0xAF, 0x01, 22));
        recorder.release();
        // Release reports only the close, with no error.
        assertEquals(Arrays.asList("closed " + file.getAbsolutePath()), events);

        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        final byte[] header = new byte[9];
        in.readFully(header);
        assertEquals("FLV", new String(header, 0, 3, "US-ASCII"));
        assertEquals(1, header[3]);
        assertEquals(0x05, header[4]);                    // audio and video present
        // Header bytes are signed, but 0 and 9 need no masking to give the data offset 9.
        assertEquals(9, ((header[5] << 24) | (header[6] << 16) | (header[7] << 8) | header[8]));
        assertEquals(0, in.readInt());                    // PreviousTagSize0

        final List<String> tags = readTags(in);
        assertEquals(Arrays.asList(
                "9@0:5", "18@0:40", "8@0:4", "8@23:20", "9@40:30", "8@46:21", "8@69:22", "9@80:31"), tags);
    }

    @Test
    public void dropsPacketsItCannotRecord() throws Exception {
        final File file = tmp.newFile("drop.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 0);
        recorder.setListener(listener());

        recorder.onVideoData(frame(0, 0x17, 0x00, 5));
        recorder.onAudioData(frame(0, 0xAF, 0x00, 4));
        recorder.onAudioData(frame(10, 0xAF, 0x01, 0)); // empty: ignored
        recorder.onVideoData(frame(20, 0x57, 0x00, 6));  // frame type 5 (info/command): dropped
        recorder.onVideoData(frame(30, 0x17, 0x02, 6));  // AVC end of sequence: dropped
        char[] big = new char[20000];
        Arrays.fill(big, 'x');
        recorder.onNotify(new Command("onTextData", new String(big))); // over the 16 KiB script buffer
        recorder.release();                              // nothing written yet: release writes the queued tags

        // Exactly one error is reported, and it comes before the close.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error "));
        assertEquals("closed " + file.getAbsolutePath(), events.get(1));

        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        // Skips the 9-byte header and the 4-byte PreviousTagSize0.
        in.skipBytes(13);
        // Only the two sequence headers survive.
        assertEquals(Arrays.asList("9@0:5", "8@0:4"), readTags(in));
    }

    /** Reads all tags as "type@timestamp:size", checking each back-pointer and the script tag's AMF0 name. */
    private static List<String> readTags(DataInputStream in) throws IOException {
        final List<String> tags = new ArrayList<String>();
        int type;
        // read() returns -1 at end of file, which ends the loop at a tag boundary.
        while ((type = in.read()) >= 0) {
            // Data size is 24-bit big-endian, one byte followed by a short.
            final int size = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
            // Timestamp: the lower 24 bits come first, then an extended byte that supplies bits 24
            // to 31. For example, 80 is 00 00 50 and then 00.
            final int ts = (in.readUnsignedByte() << 16) | in.readUnsignedShort() | (in.readUnsignedByte() << 24);
            // The 24-bit stream id must be zero.
            assertEquals(0, (in.readUnsignedByte() << 16) | in.readUnsignedShort());
            final byte[] body = new byte[size];
            in.readFully(body);
            // Each back-pointer equals the body size plus the 11-byte tag header; for a 5-byte
            // frame it is 16.
            assertEquals(size + 11, in.readInt());
            if (type == 18) {
                assertEquals(2, body[0]);                 // AMF0 string
                // The AMF0 string length is a big-endian short, masked so that bytes above 127 do
                // not sign-extend.
                assertEquals("onMetaData", new String(body, 3, ((body[1] & 0xFF) << 8) | (body[2] & 0xFF), "UTF-8"));
            } else {
                // Masking reads the size byte as unsigned.
                assertEquals(size, body[body.length - 1] & 0xFF); // our frame's own last byte
            }
            tags.add(type + "@" + ts + ":" + size);
        }
        return tags;
    }

    /** A frame of size bytes: tag header byte, packet type byte, filler, ending with its size. */
    private static MediaDataByteArray frame(long rtime, int tag, int packetType, int size) {
        // The checks read the payload as bytes 1 through size, leaving index 0 and the final index
        // as spare bytes.
        final byte[] bytes = new byte[size + 2];
        // With size 0 the array has length 2, so writing bytes[2] would throw; empty frames stay
        // all zero.
        if (size > 0) {
            bytes[1] = (byte) tag;
            bytes[2] = (byte) packetType;
            bytes[size] = (byte) size;
        }
        return new MediaDataByteArray(-1, rtime, bytes, 1, size);
    }

    /**
     * Each callback appends to events, which the tests compare after release.
     */
    private FlvRecorder.RecorderListener listener() {
        return new FlvRecorder.RecorderListener() {
            @Override
            public void onFileClosed(String filePath) {
                events.add("closed " + filePath);
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        };
    }
}
