/*
 * A synchronized first-in, first-out queue of frames. getdata only peeks at the head, so the
 * caller must call delete once that frame is handled. On an empty queue getdata returns null and
 * delete does nothing.
 */
package com.bribevex.pillbox.lib.Helper;

import java.util.LinkedList;
import java.util.Queue;

public class OrderContent {
	
	//报文队列
	Queue<byte[]> queue = new LinkedList<byte[]>();
  

	public synchronized void add(byte[] t) {
		queue.add(t);
	}
	
	public synchronized void delete(){
		if(!queue.isEmpty()) {
			queue.poll();
		}
	}

  
	public synchronized byte[] getdata() {
		  if(!queue.isEmpty()) {
			  return queue.peek();
		  }
		return null;
	}
	public synchronized boolean isEmpty() {
		  return queue.isEmpty();
	}
}
