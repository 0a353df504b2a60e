/*
 * Thread-safe FIFO of Frame records holding a channel, a type and raw bytes: enqueue appends to
 * the tail, dequeue removes the head or returns null when empty, both under the queue's own
 * monitor.
 */
package app.camera;

import java.util.LinkedList;

/**
 * 保存原始帧的先进先出队列。
 */
public class FrameQueue {

    public static class Frame {

        public int channel;
        public int type;
        public byte[] data;

        public Frame(int channel, int type, byte[] data) {
            this.channel = channel;
            this.type = type;
            this.data = data;
        }
    }

    public volatile LinkedList<FrameQueue.Frame> frames = new LinkedList<>();

    public synchronized void enqueue(FrameQueue.Frame frame) {
        // The list is a public field, so it is recreated here if a caller has set it to null.
        if (frames == null) {
            frames = new LinkedList<>();
        }
        frames.add(frame);
    }

    public FrameQueue.Frame dequeue() {
        synchronized (this) {
            if (frames != null && frames.size() > 0) {
                return frames.removeFirst();
            }
        }
        return null;
    }
}
