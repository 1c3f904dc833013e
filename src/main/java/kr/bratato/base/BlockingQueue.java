/*
 * A bounded FIFO queue guarded by one ReentrantLock. push blocks while the queue is full and pop
 * blocks while it is empty, each waking the other through a condition. wakeup() releases every
 * waiter for good, which makes blocking calls give up. clear() passes each dropped element to an
 * optional listener.
 */
package kr.bratato.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingQueue<E> implements Iterable<E> {
	private int _capacity;
	private ReentrantLock _lock;
	private Condition _condPop;
	private Condition _condPush;
	private LinkedList<E> _queue = new LinkedList<E>();

	private OnBlockingQueueListener<E> _listener;

	public interface OnBlockingQueueListener<E> {
		void onClear(E element);
	}

	/**
	 * Never reset once wakeup() sets it: after that, every push returns false and every pop
	 * returns null.
	 */
	private boolean _needToWakeUp;

	public BlockingQueue(int capacity) {
		_capacity = capacity;

		_lock = new ReentrantLock();
		_condPop = _lock.newCondition();
		_condPush = _lock.newCondition();

		_needToWakeUp = false;
	}

	public void setListener(OnBlockingQueueListener<E> listener) {
		_listener = listener;
	}

	public boolean push(E element) {
		boolean result = false;

		_lock.lock();

		// A loop rather than an if, so the full-queue test is repeated after each wake. Pushers
		// wait on _condPop, which pop, clear and removeInstancesOf signal.
		while (!_needToWakeUp && _queue.size() == _capacity) {
			// Interruption gives up: the lock is released and false is returned without adding the
			// element.
			try { _condPop.await(); } catch (IllegalMonitorStateException e) {
				_lock.unlock();

				return result;
			} catch (InterruptedException e) {
				_lock.unlock();

				return result;
			}
		}

		if (_needToWakeUp)
			_lock.unlock();
		else {
			_queue.add(element);
			_condPush.signal();
			_lock.unlock();
			result = true;
		}

		return result;
	}

	public E pop() {
		E result = null;
		_lock.lock();
		// Poppers wait on _condPush, which push signals once per added element.
		while (!_needToWakeUp && _queue.size() == 0) {
			try { _condPush.await(); } catch (IllegalMonitorStateException e) {
				_lock.unlock();

				return result;
			} catch (InterruptedException e) {
				_lock.unlock();

				return result;
			}
		}

		if (_needToWakeUp)
			_lock.unlock();
		else {
			result = _queue.poll();
			_condPop.signal();
			_lock.unlock();
		}

		return result;
	}

	/**
	 * Removal by index leaves the index unchanged, so the element that moves into the gap is
	 * checked next. Pushers are then signalled, since room may have opened.
	 */
	public void removeInstancesOf(Class aClass) {
		_lock.lock();

		int index = 0;
		while (_queue.size() > index) {
			if (aClass.isInstance(_queue.get(index)))
				_queue.remove(index);
			else
				++index;
		}

		_condPop.signalAll();
		_lock.unlock();
	}

	public int size() {
		_lock.lock();

		int size = _queue.size();
		_lock.unlock();

		return size;
	}

	public void clear() {
		_lock.lock();

		if (_listener != null) {
			// The listener runs while the lock is held, once per element in queue order, before
			// the elements are dropped.
			for (E element : _queue) { _listener.onClear(element); }
		}

		_queue.clear();
		_condPop.signalAll();
		_lock.unlock();
	}

	public int remainingCapacity() {
		_lock.lock();

		int result = _capacity - _queue.size();
		_lock.unlock();

		return result;
	}

	public boolean isEmpty() {
		_lock.lock();
		boolean result = _queue.isEmpty();
		_lock.unlock();

		return result;
	}

	public void wakeup() {
		_lock.lock();

		_needToWakeUp = true;
		_condPop.signalAll();
		_condPush.signalAll();

		_lock.unlock();
	}

	/**
	 * Exposes the internal lock, because iterator() hands out the list's own iterator without
	 * locking; hold it while iterating.
	 */
	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	@Override
	public Iterator<E> iterator() {
		return _queue.iterator();
	}
}
