/*
 * Thread-safe FIFO of control packets, each a channel, an ioType and a payload array held by
 * reference. enqueue appends at the tail and dequeue takes from the head, returning null when
 * empty, so a sender loop can poll it without first calling isEmpty.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class IOCtrlQueue {
	private final String TAG = "TUTK_IOTCamera_IOCtrlQueue";

	LinkedList<IOCtrlPacket> requests;
	
	public IOCtrlQueue(){
		requests = new LinkedList<IOCtrlPacket>();
	}        

	public synchronized void enqueue( int channel, int ioType, byte[] data) {
		requests.addLast(new IOCtrlPacket(channel, ioType, data));
	}
	public synchronized boolean isEmpty() {
		return requests.isEmpty();
	}

	public synchronized void  clear() {
		if( requests.isEmpty() == false )
			requests.clear();
	}

	public synchronized IOCtrlPacket dequeue() {
		return (requests.isEmpty() ? null : requests.removeFirst());
	}

	public class IOCtrlPacket {
		public int channel;
		public int ioType;
		public byte[] payload;
		public IOCtrlPacket(int channel, int ioType, byte[] payload) {
			this.channel = channel;
			this.ioType = ioType;
			this.payload = payload;
		}
	}

}
