package com.quanoria.uv.stream.recorder;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.amf.support.DefaultObjectEncoder;
import com.quanoria.uv.core.codec.CommandWriter;
import com.quanoria.uv.core.command.Command;
import com.quanoria.uv.core.media.VideoTagHeader;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * A flexible and lightweight FLV output.
 */
public final class FlvRecorder implements IMediaStreamAcceptor {

	private final String   filePath;
	private final boolean  append;
	private final int      bufferSize;
	private final long     audioOffset;
	private final long     videoOffset;

	private long              baseTime        = -1;
	private long              audioTimestamp  = -1;
	private long              videoTimestamp  = -1;
	private OutputStream      output          = null;
	private Executor          executor        = null;
	private RecorderListener  listener        = null;
    private LinkedList<Tag>    audioQueue      = null;
    private LinkedList<Tag>    videoQueue      = null;


	public FlvRecorder(File file, int bufferSize) throws Exception {
		this(file.getAbsolutePath(), false, bufferSize);
	}

	public FlvRecorder(File file, boolean append, int bufferSize) throws Exception {
		this(file.getAbsolutePath(), append, bufferSize);
	}


	/**
	 * @param filePath
	 *          the path to destination file
	 * @param bufferSize
	 *          buffer size, 0 means unbuffered
	 */
	public FlvRecorder(String filePath, int bufferSize) throws Exception {
		this(filePath, false, bufferSize);
	}

	/**
	 * @param filePath
	 *          the path to destination file
	 * @param bufferSize
	 *          buffer size, 0 means unbuffered
	 */
	public FlvRecorder(String filePath, boolean append, int bufferSize) throws Exception {
		this.filePath = filePath;
		this.append = append;
		this.bufferSize = bufferSize;

		// The listener is never null, so callbacks need no null check.
		this.listener = new NoOpListener();

		if (append) {
			this.audioOffset = 0;
			this.videoOffset = 0;
		} else {
			this.audioOffset = 0;
			this.videoOffset = 0;
		}

		this.audioQueue = new LinkedList<Tag>();
		this.videoQueue = new LinkedList<Tag>();
	}

	/**
	 * @return first tag in the queue, null if queue is empty
	 */
	private Tag takeFirst(LinkedList<Tag> queue) {
	  return queue.isEmpty() ? null : queue.removeFirst();
	}

	/**
	 * Write buffered content to disk.
	 *
	 * @param audio
	 *          the number of pending audio chunks to keep
	 * @param video
	 *          the number of pending video chunks to keep
	 */
	private void writePending(int audio, int video) {
    // audio and video give how many tags to keep queued in each. While both queues hold tags, the
    // earliest is written, with video first on equal timestamps. Keeping one tag lets a late
    // packet from the other stream still be ordered before it.
    final int asize = audioQueue.size();
    final int vsize = videoQueue.size();

    if (asize == 0) {
      final int offset;
      if (video == 0)
        offset = vsize;
      else {
        // With no audio queued, video is held until 8 tags build up, and then half is written (10
        // queued, 5 written). A keep count of 0 flushes everything.
        if (vsize < 8)
          offset = 0;
        else
          offset = vsize / 2;
      }

      for (int i = 0; i < offset; ++i)
        writeTag(takeFirst(videoQueue));
    } else {
      if (vsize == 0) {
        final int offset;
        if (audio == 0)
          offset = asize;
        else {
          // The same rule for audio alone, with a threshold of 16 tags.
          if (asize < 16)
            offset = 0;
          else
            offset = asize / 2;
        }

        for (int i = 0; i < offset; ++i)
          writeTag(takeFirst(audioQueue));
      } else {
        while (audioQueue.size() > audio && videoQueue.size() > video) {
          final Tag atag = audioQueue.getFirst();
          final Tag vtag = videoQueue.getFirst();
          if (vtag.timestamp <= atag.timestamp)
            writeTag(takeFirst(videoQueue));
          else
            writeTag(takeFirst(audioQueue));
        }
      }
    }
  }

  /**
   * Serialize single tag to disk.
   */
  private void writeTag(Tag tag) {
    try {
      final OutputStream output = getOutputStream();

      // FLV tag types: 8 is audio, 9 is video, 18 is script data. Any other type writes nothing.
      switch (tag.type) {
        case 8:
        case 9: {
          final MediaData data = (MediaData) tag.data;
          final int size = data.size();
          Flv.writeTagHeader(output, tag.type, tag.timestamp, size);
          data.write(output, 0, size);
          Flv.writeTagTrailer(output, size);
          break;
        }

        case 18: {
          final Command cmd = (Command) tag.data;
          // The command is first serialized into a fixed 16 KiB buffer, because the tag header
          // needs its size.
          final byte[] buffer = new byte[16 * 1024];
          final ByteArrayOutputStream aos = new ByteArrayOutputStream(buffer);
          CommandWriter.writeCommand(aos, cmd, new DefaultObjectEncoder(), null);
          final int size = aos.getWritten();
          Flv.writeTagHeader(output, tag.type, tag.timestamp, size);
          output.write(buffer, 0, size);
          Flv.writeTagTrailer(output, size);
          break;
        }
      }
    } catch (Exception e) {
      listener.onError(e);
    }
  }

  private synchronized void runOnExecutor(Runnable task) {
    // With no executor, the task runs on the calling thread while holding this lock.
    if (executor == null)
      task.run();
    else
      executor.execute(task);
  }

  private static final long computeTimestamp(long reference, MediaData data) {
    if (data.hasAbsoluteTimestamp())
      return data.timestamp;

    // With reference 1000, rtime 1040 returns 1040, and rtime 40 is taken as relative and also
    // returns 1040.
    return data.rtime > reference ? data.rtime : data.rtime + reference;
  }

  /**
   * Get serialization destination.
   * 
   * @return output where to write ser content
   * @throws IOException
   *           on problems with file/stream operations
   */
  public final OutputStream getOutputStream() throws IOException {
    if (output == null) {
      // The file is opened lazily on the first written tag. An FLV header flagged for audio and
      // video is written each time the file is opened, append mode included.
      output = new FileOutputStream(filePath, append);

      if (bufferSize > 0)
        output = new BufferedOutputStream(output, bufferSize);

      Flv.writeHeader(output, new Flv.Header(true, true));
    }
    return output;
  }

  /**
   * Set recording events callback listener.
   * 
   * @param listener
   *          the listener to use
   */
  public void setListener(RecorderListener listener) {
    this.listener = listener == null ? new NoOpListener() : listener;
  }

  /**
   * Set executor to perform recording in background.
   * 
   * @param executor
   *          the <code>Executor</code> to use
   */
  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void onAudioData(final MediaData data) {
    runOnExecutor(new Runnable() {
      @Override
      public void run() {
        // .. ignore empty packets
        if (data.size() > 0) {
          // baseTime comes from whichever stream delivers data first. The other stream then starts
          // from -baseTime. Empty packets are dropped before any of this.
          if (baseTime < 0) {
            baseTime = data.rtime;
            audioTimestamp = -data.rtime;
          } else {
            if (audioTimestamp < 0) {
              audioTimestamp = -baseTime;
           }
          }

          audioTimestamp = computeTimestamp(audioTimestamp, data);
          audioQueue.add(new Tag(8, audioOffset + audioTimestamp, data));

          writePending(1, 1);
        }
      }
    });
  }

  @Override
  public void onNotify(final Object notification) {
    if (notification instanceof Command) {
      runOnExecutor(new Runnable() {
        @Override
        public void run() {
          // A script tag joins the longer queue (video on a tie). It takes the later of the two
          // current timestamps, which are -1 before any data arrives.
          final LinkedList<Tag> q = audioQueue.size() > videoQueue.size() ? audioQueue : videoQueue;
          q.add(new Tag(18, Math.max(audioOffset + audioTimestamp, videoOffset + videoTimestamp), notification));
          writePending(1, 1);
        }
      });
    }
  }

  @Override
  public void onVideoData(final MediaData data) {
    runOnExecutor(new Runnable() {
      @Override
      public void run() {
        // .. ignore empty packets
        if (data.size() > 0) {
          if (baseTime < 0) {
            baseTime = data.rtime;
            videoTimestamp = -data.rtime;
          } else {
            if (videoTimestamp < 0) {
              videoTimestamp = -baseTime;
            }
          }


          final int tag = data.tag();

          // .. process codec identifier
          final int codec = VideoTagHeader.codecId(tag);
          // .. process frame type
          final int kind = VideoTagHeader.frameType(tag);

          // Frame types of 5 and above are dropped after baseTime may already have been set.
          if (kind >= 5)
            return;

          // Only for AVC (codec 7) keyframes, the second payload byte must be 0 or 1. If that byte
          // cannot be read, it stays 0 and the tag is kept.
          if (codec == 7 && kind == 1) {
            byte fcode = (byte) 0;
            
            if (data instanceof MediaDataByteArray) {
              final MediaDataByteArray byteArray = (MediaDataByteArray) data;
              fcode = byteArray.payload.array[byteArray.payload.offset + 1];
              
            } else {
              final byte[] bytes = new byte[2];
              try {
                data.read().read(bytes);
                fcode = bytes[1];
              } catch (IOException e) {
              }
            }            
            
            final int code = 0xFF & fcode; // .. convert to unsigned byte and skip packets whose type is above 1
            if (code > 1 )
              return;
          }

          // The timestamp advances only for tags that are actually queued.
          videoTimestamp = computeTimestamp(videoTimestamp, data);
          videoQueue.add(new Tag(9, videoOffset + videoTimestamp, data));

          writePending(1, 1);
        }
      }
    });
  }

	/**
	 * Finish recording.
	 */
	@Override
	public void release() {
    // Does nothing if no tag was ever queued. Otherwise all queues are flushed with keep counts of 0
    // (a second pass writes what the first left once one queue ran empty) before the file is closed.
      runOnExecutor(new Runnable() {
        @Override
        public void run() {
          if (output == null && audioQueue.isEmpty() && videoQueue.isEmpty())
            return;
          try {
            // .. flush remaining pending tags
            writePending(0, 0);
            writePending(0, 0);

            output.flush();
            output.close();
            listener.onFileClosed(filePath);
            output = null;

            executor = null;
            listener = null;
          } catch (Exception e) {
            listener.onError(e);
          }
        }
      });
	}

  private final class Tag {

    public final int     type;
    public final long    timestamp;
    public final Object  data;

    public Tag(int type, long timestamp, Object data) {
      this.type = type;
      this.timestamp = timestamp;
      this.data = data;
    }
  }

	/**
	 * An abstraction over IO-specific callbacks can be received from the recorder.
	 */
	public static interface RecorderListener {

		/**
		 * Called when the file is closed.
		 * 
		 * @param filePath
		 *          the path to closed file
		 */
		void onFileClosed(String filePath);

		/**
		 * Called on recorder errors.<br/>
		 * Possible reasons:
		 * <ul>
		 * <li>see {@link java.io.FileOutputStream#FileOutputStream(String, boolean)}</li>
		 * <li>IO errors during write operations</li>
		 * <li>I/O problems</li>
		 * </ul>
		 * 
		 * @param e
		 *          details of happened exception
		 */
		void onError(Exception e);
	}

	public static class NoOpListener implements RecorderListener {

		@Override
		public void onError(Exception e) {
		}

		@Override
		public void onFileClosed(String filePath) {
		}
	}
}
