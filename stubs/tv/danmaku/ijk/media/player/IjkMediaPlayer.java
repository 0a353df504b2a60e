/*
 * Stand-in for ijkplayer's IjkMediaPlayer (Tencent IoT Video's build of ijkplayer, with
 * startRecord/stopRecord/onInfoSEI: native, not served by any registry). Only the members that the
 * app calls. A plain player with no decoder: it keeps its data source, options and state, opens the
 * source on its own thread (a file, a content uri or an http url such as the camera stand-in's FLV
 * stream), reads it at the pace of its FLV timestamps, and reports prepared, first frame (info 3),
 * SEI text, completion and errors through the listeners on the main looper (audio PCM on its own
 * thread). Each video frame it reads is posted to the surface it was given, as a decoder queues a
 * picture to its consumer (nothing is drawn on it). startRecord copies what it reads from then on
 * into the file asked for.
 */
package tv.danmaku.ijk.media.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays nothing. A daemon reader thread started by prepareAsync opens the source and moves
 * PREPARING to PREPARED, or to STARTED when start-on-prepared is set. It then reads FLV tags paced
 * by their timestamps, or any other data as raw bytes. start, pause, seekTo and stop steer it
 * through state, seekTarget and wait/notifyAll on this object. Every listener but the PCM one is
 * posted to the main looper. ijkplayer decodes audio and video with FFmpeg; this stub renders and
 * sounds nothing.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int OPT_CATEGORY_PLAYER = 4;
    private static final int FLV_TAG_AUDIO = 8;
    private static final int FLV_TAG_VIDEO = 9;
    private static final byte[] FLV_FILE_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private final Object recordLock = new Object();

    private volatile State state = State.IDLE;
    private volatile String dataSource;
    private volatile Uri contentUri;
    private ContentResolver contentResolver;
    private volatile Thread reader;
    private volatile InputStream input;
    private volatile long position;
    private volatile long duration;
    private volatile long seekTarget = -1;
    private volatile boolean startWhenPrepared;
    private volatile float frameSpeed = 1f;
    private volatile boolean flvSource;
    private long clockBaseTimestamp = -1;
    private long clockBaseMillis;
    private OutputStream recordOutput;
    private boolean recordHeaderPending;

    private SurfaceHolder display;
    private volatile Surface surface;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    /** Kept as given: this player holds no packet queue to bound. */
    private int maxPacketNum;

    private volatile OnPreparedListener onPreparedListener;
    private volatile OnCompletionListener onCompletionListener;
    private volatile OnBufferingUpdateListener onBufferingUpdateListener;
    private volatile OnErrorListener onErrorListener;
    private volatile OnInfoListener onInfoListener;

    public IjkMediaPlayer() {
    }

    public void setOption(int category, String name, long value) {
        synchronized (options) {
            options.put(category + ":" + name, value);
        }
    }

    private long option(int category, String name, long defaultValue) {
        synchronized (options) {
            Long value = options.get(category + ":" + name);
            return value == null ? defaultValue : value;
        }
    }

    public void setFrameSpeed(float speed) {
        frameSpeed = speed > 0 ? speed : 1f;
    }

    public void setMaxPacketNum(int count) {
        maxPacketNum = count;
    }

    public void setDataSource(String path) throws IOException {
        if (state != State.IDLE) throw new IllegalStateException("setDataSource in state " + state);
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("empty data source");
        dataSource = path;
        contentUri = null;
        state = State.INITIALIZED;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (state != State.IDLE) throw new IllegalStateException("setDataSource in state " + state);
            contentResolver = context.getContentResolver();
            contentUri = uri;
            dataSource = uri.toString();
            state = State.INITIALIZED;
        } else {
            setDataSource(uri == null ? null : uri.toString());
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        surface = holder == null ? null : holder.getSurface();
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Volume is only stored and never applied, since no audio is output, whereas ijkplayer applies
     * it to what it plays.
     */
    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void prepareAsync() {
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = State.PREPARING;
        startWhenPrepared = option(OPT_CATEGORY_PLAYER, "start-on-prepared", 1L) != 0;
        position = 0;
        duration = 0;
        Thread thread = new Thread(this::readSource, "IjkMediaPlayer");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    @Override
    public synchronized void start() {
        if (state == State.PREPARING) {
            startWhenPrepared = true;
        } else if (state == State.PREPARED || state == State.PAUSED) {
            state = State.STARTED;
            clockBaseTimestamp = -1;
            notifyAll();
        }
    }

    public synchronized void pause() {
        if (state == State.STARTED) state = State.PAUSED;
        if (state == State.PREPARING) startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    public void seekTo(long msec) {
        if (state == State.PREPARED || state == State.STARTED || state == State.PAUSED) {
            // The reader reopens the source from its start. For FLV it drops tags timed below the
            // target. Any other source is read again from byte 0, whereas ijkplayer seeks within
            // the stream.
            seekTarget = Math.max(0, msec);
            position = seekTarget;
            closeInput();
        }
    }

    public void stop() {
        endReading();
        if (state != State.END) state = State.STOPPED;
    }

    public void reset() {
        endReading();
        mainHandler.removeCallbacksAndMessages(null);
        dataSource = null;
        contentUri = null;
        position = 0;
        duration = 0;
        state = State.IDLE;
    }

    public void release() {
        reset();
        state = State.END;
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public long getDuration() {
        // Stays 0 until the source ends, then becomes the last position reached (the last FLV
        // tag's timestamp). ijkplayer reports the stream's duration once prepared.
        return duration;
    }

    public long getCurrentPosition() {
        // The timestamp of the last FLV tag read, or a seek target. It stays 0 for other sources,
        // which ijkplayer would report from its playback clock.
        return position;
    }

    /** Copies the stream from now on into path; 0 when recording began, -1 otherwise. */
    public int startRecord(String path) {
        if (path == null || reader == null || (state != State.STARTED && state != State.PAUSED)) return -1;
        synchronized (recordLock) {
            closeRecord();
            try {
                recordOutput = new FileOutputStream(path);
            } catch (IOException e) {
                return -1;
            }
            recordHeaderPending = flvSource;
        }
        return 0;
    }

    /** Closes the recording; 0 when one was open, -1 otherwise. */
    public int stopRecord() {
        synchronized (recordLock) {
            return closeRecord() ? 0 : -1;
        }
    }

    private boolean closeRecord() {
        if (recordOutput == null) return false;
        try {
            recordOutput.close();
        } catch (IOException ignored) {
        }
        recordOutput = null;
        return true;
    }

    private void record(byte[] data, int offset, int length) {
        synchronized (recordLock) {
            if (recordOutput == null) return;
            try {
                if (recordHeaderPending) {
                    recordOutput.write(FLV_FILE_HEADER);
                    recordHeaderPending = false;
                }
                recordOutput.write(data, offset, length);
            } catch (IOException e) {
                closeRecord();
            }
        }
    }

    private void endReading() {
        Thread thread = reader;
        reader = null;
        synchronized (this) {
            notifyAll();
        }
        closeInput();
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (recordLock) {
            closeRecord();
        }
    }

    private void closeInput() {
        InputStream in = input;
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    private InputStream open() throws IOException {
        if (contentUri != null) {
            InputStream in = contentResolver.openInputStream(contentUri);
            if (in == null) throw new IOException("cannot open " + contentUri);
            return in;
        }
        String source = dataSource;
        if (source == null) throw new IOException("no data source");
        if (source.startsWith("file:")) return new FileInputStream(Uri.parse(source).getPath());
        if (!source.contains("://")) return new FileInputStream(source);
        URLConnection connection = new URL(source).openConnection();
        connection.setConnectTimeout(10_000);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + source);
        }
        return connection.getInputStream();
    }

    private void readSource() {
        Thread self = Thread.currentThread();
        boolean firstFrame = true;
        while (reader == self) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(open()))) {
                input = in;
                if (reader != self) break;
                long skipBelow = seekTarget;
                seekTarget = -1;
                in.mark(3);
                byte[] signature = new byte[3];
                int got = in.read(signature);
                in.reset();
                flvSource = got == 3 && signature[0] == 'F' && signature[1] == 'L' && signature[2] == 'V';
                if (state == State.PREPARING) onPrepared();
                if (flvSource) {
                    firstFrame = readFlv(in, self, skipBelow, firstFrame);
                } else {
                    firstFrame = readPlain(in, self, firstFrame);
                }
                if (reader != self) break;
                if (seekTarget >= 0) continue;
                duration = Math.max(duration, position);
                state = State.COMPLETED;
                post(() -> {
                    OnCompletionListener listener = onCompletionListener;
                    if (listener != null) listener.onCompletion(this);
                });
                break;
            } catch (IOException e) {
                if (reader != self) break;
                if (seekTarget >= 0) continue;
                state = State.ERROR;
                post(() -> {
                    OnErrorListener listener = onErrorListener;
                    boolean handled = listener != null && listener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                    OnCompletionListener completion = onCompletionListener;
                    if (!handled && completion != null) completion.onCompletion(this);
                });
                break;
            } finally {
                input = null;
            }
        }
        if (reader == self) reader = null;
    }

    private synchronized void onPrepared() {
        state = State.PREPARED;
        if (startWhenPrepared) state = State.STARTED;
        post(() -> {
            OnPreparedListener listener = onPreparedListener;
            if (listener != null) listener.onPrepared(this);
        });
    }

    private void onFirstFrame() {
        post(() -> {
            OnBufferingUpdateListener buffering = onBufferingUpdateListener;
            if (buffering != null) buffering.onBufferingUpdate(this, 100);
            OnInfoListener listener = onInfoListener;
            if (listener != null) listener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        });
    }

    /** Waits while not started; false once this reader is ended or a seek asks for a reopen. */
    private synchronized boolean awaitPlaying(Thread self) throws IOException {
        while (reader == self && seekTarget < 0 && state != State.STARTED) {
            try {
                wait(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return reader == self && seekTarget < 0;
    }

    private boolean readPlain(DataInputStream in, Thread self, boolean firstFrame) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // A source that is not FLV is only copied into any recording, unpaced and undecoded, so
        // position never moves and no frame reaches the surface. ijkplayer demuxes and plays
        // formats such as MP4.
        while (awaitPlaying(self) && (read = in.read(buffer)) > 0) {
            if (firstFrame) onFirstFrame();
            firstFrame = false;
            record(buffer, 0, read);
        }
        return firstFrame;
    }

    private boolean readFlv(DataInputStream in, Thread self, long skipBelow, boolean firstFrame) throws IOException {
        byte[] header = new byte[9];
        in.readFully(header);
        in.skipBytes(header[8] - 9 + 4);
        byte[] tagHeader = new byte[11];
        while (awaitPlaying(self)) {
            try {
                in.readFully(tagHeader);
            } catch (EOFException end) {
                return firstFrame;
            }
            int type = tagHeader[0] & 0x1f;
            int size = ((tagHeader[1] & 0xff) << 16) | ((tagHeader[2] & 0xff) << 8) | (tagHeader[3] & 0xff);
            long timestamp = ((tagHeader[7] & 0xffL) << 24) | ((tagHeader[4] & 0xff) << 16)
                    | ((tagHeader[5] & 0xff) << 8) | (tagHeader[6] & 0xff);
            byte[] body = new byte[size];
            in.readFully(body);
            int previousTagSize = in.readInt();
            if (timestamp < skipBelow) continue;
            pace(timestamp);
            position = timestamp;
            record(tagHeader, 0, tagHeader.length);
            record(body, 0, size);
            record(new byte[]{(byte) (previousTagSize >>> 24), (byte) (previousTagSize >>> 16),
                    (byte) (previousTagSize >>> 8), (byte) previousTagSize}, 0, 4);
            if (type == FLV_TAG_VIDEO) {
                if (firstFrame) onFirstFrame();
                firstFrame = false;
                showFrame();
                readVideoTag(body);
            } else if (type == FLV_TAG_AUDIO) {
                readAudioTag(body);
            }
        }
        return firstFrame;
    }

    /** Sleeps until the tag's time has come on the play clock (restarted after a pause or seek). */
    private void pace(long timestamp) throws IOException {
        long now = System.nanoTime() / 1_000_000;
        if (clockBaseTimestamp < 0 || timestamp < clockBaseTimestamp) {
            clockBaseTimestamp = timestamp;
            clockBaseMillis = now;
            return;
        }
        long due = clockBaseMillis + (long) ((timestamp - clockBaseTimestamp) / frameSpeed);
        if (due > now) {
            try {
                Thread.sleep(due - now);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** Posts a frame to the surface set, where its consumer (a TextureView's SurfaceTexture) hears of it. */
    private void showFrame() {
        Surface target = surface;
        if (target == null || !target.isValid()) return;
        try {
            // The canvas is locked and posted unchanged, so the consumer sees an empty frame,
            // whereas ijkplayer renders each decoded picture onto the surface.
            target.unlockCanvasAndPost(target.lockCanvas(null));
        } catch (RuntimeException released) {
            // The surface was released while the frame was on its way (its view closed): dropped.
        }
    }

    /** An AVC video tag: 4-byte length-prefixed NAL units after a 5-byte header; SEI is type 6. */
    private void readVideoTag(byte[] body) {
        if (body.length < 5 || (body[0] & 0x0f) != 7 || body[1] != 1) return;
        int offset = 5;
        while (offset + 4 <= body.length) {
            int length = ((body[offset] & 0xff) << 24) | ((body[offset + 1] & 0xff) << 16)
                    | ((body[offset + 2] & 0xff) << 8) | (body[offset + 3] & 0xff);
            offset += 4;
            if (length <= 0 || offset + length > body.length) return;
            if ((body[offset] & 0x1f) == 6) readSei(body, offset + 1, offset + length);
            offset += length;
        }
    }

    /** SEI messages; user_data_unregistered (type 5) is a 16-byte uuid and the text. */
    private void readSei(byte[] data, int offset, int end) {
        while (offset < end && (data[offset] & 0xff) != 0x80) {
            int payloadType = 0;
            while (offset < end && (data[offset] & 0xff) == 0xff) payloadType += data[offset++] & 0xff;
            if (offset >= end) return;
            payloadType += data[offset++] & 0xff;
            int payloadSize = 0;
            while (offset < end && (data[offset] & 0xff) == 0xff) payloadSize += data[offset++] & 0xff;
            if (offset >= end) return;
            payloadSize += data[offset++] & 0xff;
            if (offset + payloadSize > end) return;
            if (payloadType == 5 && payloadSize > 16) {
                int textEnd = offset + payloadSize;
                while (textEnd > offset + 16 && data[textEnd - 1] == 0) textEnd--;
                String sei = new String(data, offset + 16, textEnd - offset - 16, StandardCharsets.UTF_8);
                int type = payloadType;
                post(() -> {
                    OnInfoListener listener = onInfoListener;
                    if (listener != null) listener.onInfoSEI(this, type, sei.length(), sei);
                });
            }
            offset += payloadSize;
        }
    }

    /** An audio tag of linear PCM (sound format 3) goes to onInfoAudioPcmData unless audio is off ("an"). */
    private void readAudioTag(byte[] body) {
        if (body.length < 2 || ((body[0] & 0xf0) >> 4) != 3) return;
        if (option(OPT_CATEGORY_PLAYER, "an", 0L) != 0) return;
        OnInfoListener listener = onInfoListener;
        byte[] pcm = new byte[body.length - 1];
        System.arraycopy(body, 1, pcm, 0, pcm.length);
        if (listener != null) listener.onInfoAudioPcmData(this, pcm, pcm.length);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
