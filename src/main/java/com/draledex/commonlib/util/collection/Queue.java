/*
 * A FIFO queue over a LinkedList in which every method locks the instance. dequeue returns null
 * when the queue is empty, so a queued null cannot be told apart from an empty queue.
 */
package com.draledex.commonlib.util.collection;

import java.util.LinkedList;

public class Queue{
	
	private LinkedList list;
	
	public Queue(){
		list = new LinkedList();
	}

	public synchronized Object dequeue(){
		if(empty()) return null; 
		return list.removeFirst();
	}

	public synchronized boolean empty(){
		if ( list.size() == 0 ) return true;
		else                   return false;
	}

	public synchronized void enqueue(Object obj){
		list.addLast(obj);
	}

	public synchronized int search(Object obj){
		return list.indexOf(obj);
	}
}
