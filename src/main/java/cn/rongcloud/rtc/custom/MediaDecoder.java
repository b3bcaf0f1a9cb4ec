/*
 * Runs a MediaExtractor-to-MediaCodec decode loop on a worker thread for the first track whose
 * MIME type starts with a given prefix, handing a copy of each output buffer to a subclass. init
 * must come first: open both checks the file and stores the track format, and start creates the
 * thread only when that format is set. Pausing, stopping and repeating are shared with the worker
 * through this object's monitor and volatile fields. The worker reopens the file for every pass
 * and ends with a single onFinished call.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;

/**
 * Decodes the first track of one kind (audio or video) of a file with {@link MediaExtractor} and
 * {@link MediaCodec} on its own thread, handing each decoded buffer to {@link #onOutput}.
 */
abstract class MediaDecoder implements Runnable {
    private static final String TAG = "MediaDecoder";
    /**
     * Wait for input and output buffers (10 ms), so the loop rechecks stopped and paused at least
     * that often.
     */
    private static final long TIMEOUT_US = 10000;

    private final String mimePrefix;
    private String filePath;
    /**
     * Format of the chosen track, set by every successful open; subclasses read sample rate,
     * channels and rotation from it.
     */
    protected MediaFormat format;
    private Thread thread;
    protected volatile boolean stopped;
    /**
     * Guarded by this object's monitor; decode waits on it while true.
     */
    private boolean paused;
    protected volatile boolean repeat;

    MediaDecoder(String mimePrefix) {
        this.mimePrefix = mimePrefix;
    }

    /**
     * @return false when the file cannot be opened or has no track of this kind
     */
    public boolean init(String filePath, Context context) {
        this.filePath = filePath;
        // Opened only to prove the track exists and to fill format; decode opens its own extractor
        // for each pass.
        MediaExtractor extractor = open();
        if (extractor == null) {
            return false;
        }
        extractor.release();
        return true;
    }

    /**
     * Starts decoding, or resumes after a pause.
     */
    public synchronized void start() {
        paused = false;
        // Wakes a worker waiting in decode's pause loop.
        notifyAll();
        // A thread is made once; later calls only clear the pause, since thread is never reset.
        if (thread == null && format != null) {
            thread = new Thread(this, getClass().getSimpleName());
            thread.start();
        }
    }

    /**
     * Holds decoding until {@link #start()}.
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Ends decoding; {@link #onFinished}(false) follows on the decoder's thread.
     */
    public synchronized void stop() {
        // Set before the interrupt so that any failure the interrupt causes is not logged and run
        // reports ended as false.
        stopped = true;
        // Wakes a worker paused in decode so it sees stopped and leaves.
        notifyAll();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            // Each pass restarts the file from its beginning; repeat is reread after every pass,
            // so it can change while playing.
            do {
                decode();
            } while (repeat && !stopped);
        } catch (Exception e) {
            if (!stopped) {
                FinLog.e(TAG, "decode " + filePath + " : " + e);
            }
        }
        // Called once per thread, also after a failure; ended is true unless stop was called.
        onFinished(!stopped);
    }

    private MediaExtractor open() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            // Takes the first matching track only; other tracks are never selected.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    return extractor;
                }
            }
            FinLog.e(TAG, "no " + mimePrefix + " track in " + filePath);
        } catch (Exception e) {
            FinLog.e(TAG, "open " + filePath + " : " + e.getMessage());
        }
        // Reached on no match or on any failure, so the extractor is released either way; format
        // keeps whatever value it had before.
        extractor.release();
        return null;
    }

    /**
     * One pass over the file, from its start to the end of stream (or a stop).
     */
    private void decode() throws Exception {
        MediaExtractor extractor = open();
        if (extractor == null) {
            return;
        }
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        try {
            codec.configure(format, null, null, 0);
            codec.start();
            // Until INFO_OUTPUT_FORMAT_CHANGED arrives, subclasses get the input format, which may
            // lack output keys such as the color format.
            MediaFormat outputFormat = format;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!stopped) {
                synchronized (this) {
                    // Looped because wait can wake spuriously; a stop also ends it.
                    while (paused && !stopped) {
                        wait();
                    }
                }
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer input = codec.getInputBuffer(in);
                        input.clear();
                        // A negative size means no more samples: the end is queued as an empty
                        // buffer flagged END_OF_STREAM and no further input is fed.
                        int size = extractor.readSampleData(input, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample's presentation time travels with it to the output
                            // BufferInfo.
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.getOutputFormat();
                } else if (out >= 0) {
                    // Copied out before the release because the codec reuses the buffer once it is
                    // handed back.
                    byte[] data = new byte[info.size];
                    codec.getOutputBuffer(out).get(data);
                    codec.releaseOutputBuffer(out, false);
                    // Empty buffers, such as a bare end-of-stream buffer, are not passed on, but
                    // their flags are still checked below.
                    if (data.length > 0) {
                        onOutput(data, info.presentationTimeUs, outputFormat);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // Runs on a stop, an end of stream or an exception alike, so the codec and the
            // extractor are freed on every pass.
            codec.stop();
            codec.release();
            extractor.release();
        }
    }

    /**
     * A decoded buffer, on the decoder's thread.
     */
    abstract void onOutput(byte[] data, long timeUs, MediaFormat outputFormat) throws InterruptedException;

    /**
     * Decoding is over: {@code ended} when the file (with its repeats) was played to its end or
     * could not be decoded, false after {@link #stop()}.
     */
    abstract void onFinished(boolean ended);
}
