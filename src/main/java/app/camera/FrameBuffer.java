/*
 * Holds frame headers in arrival order behind the buffer's own lock, so one thread can add while
 * others poll, count or clear; a size read can be stale by the next call.
 */
package app.camera;

import java.util.LinkedList;

/**
 * 帧头队列：接收线程写入，解码与下载线程按先进先出取出。
 */
public class FrameBuffer {

    private final LinkedList<FrameHeader> frames = new LinkedList<>();

    public synchronized void add(FrameHeader frame) {
        frames.add(frame);
    }

    /** Oldest first; null when empty. */
    public synchronized FrameHeader poll() {
        return frames.poll();
    }

    public synchronized int size() {
        return frames.size();
    }

    public synchronized void clear() {
        frames.clear();
    }
}
