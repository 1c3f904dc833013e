/*
 * A fixed set of elements moved between a free queue and a consumed queue under one lock. init
 * fills the free queue and must run first. consume returns null when nothing is free.
 */
package kr.bratato.base;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class Pool<E> {
	private ConcurrentLinkedQueue<E> _freePool;
	private ConcurrentLinkedQueue<E> _consumedPool;
	private ReentrantLock _poolLock = new ReentrantLock();

	public void init(ArrayList<E> elements) {
		_freePool = new ConcurrentLinkedQueue<E>();
		for (E element : elements) {
			_freePool.add(element);
		}
		_consumedPool = new ConcurrentLinkedQueue<E>();
	}

	public int remaining() {
		_poolLock.lock();
		int result = _freePool.size();
		_poolLock.unlock();
		return result;
	}

	public E consume() {
		_poolLock.lock();
		E element = _freePool.poll();
		if (element != null) _consumedPool.add(element);
		_poolLock.unlock();
		return element;
	}

	public void release(E element) {
		_poolLock.lock();
		// Only an element found in the consumed queue by equals goes back to the free queue, so
		// releasing one twice or releasing a foreign element adds nothing.
		if (_consumedPool.remove(element)) _freePool.add(element);
		_poolLock.unlock();
	}
}
