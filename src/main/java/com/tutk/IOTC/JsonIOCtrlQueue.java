/*
 * Thread-safe FIFO of JSON control requests, each holding an ioType, the JSON text, a parameter
 * array and a timeout in seconds. enqueue appends a request and logs it with the new queue length.
 * dequeue removes the oldest entry or returns null when the queue is empty, and clear drops all
 * pending requests. Every method locks the queue object, so producer threads and a consumer thread
 * can share it.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

import java.util.LinkedList;

public class JsonIOCtrlQueue {
	private final String TAG = "TUTK_IOTCamera_JsonIOCtrlQueue";

	LinkedList<JsonIOCtrlRequest> requests;
	
	public JsonIOCtrlQueue(){
		requests = new LinkedList<JsonIOCtrlRequest>();
	}        

	public synchronized void enqueue( int ioType, String jsonRequest,String[] parameter, int timeoutSec) {
		requests.addLast(new JsonIOCtrlRequest(ioType, jsonRequest, parameter, timeoutSec));
		
		LogUtils.I(TAG, "Enqueue, jsonRequest = " + jsonRequest + 
						", timeoutSec = " + timeoutSec + ", listSize = "+requests.size());
	}
	public synchronized boolean isEmpty() {
		return requests.isEmpty();
	}

	public synchronized void  clear() {
		if( requests.isEmpty() == false )
			requests.clear();
	}

	public synchronized JsonIOCtrlRequest dequeue() {
		return (requests.isEmpty() ? null : requests.removeFirst());
	}

	public class JsonIOCtrlRequest {
		public int ioType;
		public String jsonRequest;
		public String[] params;
		public int timeoutSec;

		public JsonIOCtrlRequest(int ioType, String jsonRequest, String[] params, int timeoutSec) {
			this.ioType = ioType;
			this.jsonRequest = jsonRequest;
			this.params = params;
			this.timeoutSec = timeoutSec;
		}
	}

}
