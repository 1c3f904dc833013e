/*
 * A fixed set of elements handed out with reference counts. init fills the free queue and must run
 * before any other call. consume moves an element to the consumed queue with a count of one, and
 * retain adds one. release takes one away and, on reaching zero, calls the listener and returns
 * the element to the free queue. Elements are matched by identity (==), not equals.
 */
package kr.bratato.base;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class ManagedPool<E> {
	private ConcurrentLinkedQueue<ManagedElement> _freePool;
	private ConcurrentLinkedQueue<ManagedElement> _consumedPool;
	private ReentrantLock _poolLock = new ReentrantLock();

	private OnManagedPoolListener<E> _listener;
	public interface OnManagedPoolListener<E> {
		void released(E element);
	}

	public void init(ArrayList<E> elements) {
		_freePool = new ConcurrentLinkedQueue<ManagedElement>();
		for (E element : elements) _freePool.add(new ManagedElement(element));
		_consumedPool = new ConcurrentLinkedQueue<ManagedElement>();
	}

	public void setListener(OnManagedPoolListener<E> listener) {
		_listener = listener;
	}

	public int remaining() {
		_poolLock.lock();
		int result = _freePool.size();
		_poolLock.unlock();
		return result;
	}

	public E consume() {
		_poolLock.lock();
		// Returns null once the pool is empty, leaving both queues unchanged.
		ManagedElement element = _freePool.poll();

		if (element != null) {
			element.retain();
			_consumedPool.add(element);
		}

		_poolLock.unlock();
		return (element == null ? null : element.element);
	}

	public void retain(E element) {
		_poolLock.lock();
		// A lookup by identity; an element that is not currently consumed is ignored.
		for (ManagedElement e : _consumedPool) {
			if (e.element == element) {
				e.retain();
				break;
			}
		}
		_poolLock.unlock();
	}

	public boolean release(E element) {
		boolean result = false;

		_poolLock.lock();
		for (ManagedElement e : _consumedPool) {
			if (e.element == element) {
				if (e.release()) {
					if (_listener != null)
						try { _listener.released(e.element); } catch (RuntimeException x) { _poolLock.unlock(); throw x; }
					_consumedPool.remove(e);
					_freePool.add(e);
					result = true;
				}
				break;
			}
		}
		_poolLock.unlock();

		return result;
	}

	public boolean isFree(E element) {
		boolean result = false;

		_poolLock.lock();
		for (ManagedElement e : _freePool) {
			if (e.element == element) {
				result = true;
				break;
			}
		}
		_poolLock.unlock();

		return result;
	}

	private class ManagedElement {
		E element;
		int refCount;

		ManagedElement(E e) {
			this.element = e;
			this.refCount = 0;
		}

		void retain() { ++this.refCount; }

		boolean release() {
			// True if the count was already zero or drops to zero: consume (1), retain (2),
			// release gives 1 and false, release again gives 0 and true.
			return this.refCount == 0 || --this.refCount == 0;
		}
	}
}
