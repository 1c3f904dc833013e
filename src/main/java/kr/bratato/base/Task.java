package kr.bratato.base;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs task() under its lock unless it was cancelled first; setCancellable(false) makes it run
 * even then.
 */
public abstract class Task implements Runnable {
	private ReentrantLock _lock;
	private Condition _condWait;

	private boolean _cancellable = true;
	private boolean _cancelled = false;
	private boolean _executed = false;
	private AtomicBoolean _cancelReported = new AtomicBoolean(false);

	public Task() {
		_lock = new ReentrantLock();
		_condWait = _lock.newCondition();
	}

	/**
	 * Resets the flags so the same Task can run again.
	 */
	public void init() {
		_cancelled = _executed = false;
		_cancelReported.set(false);
		_cancellable = true;
	}

	public void setCancellable(boolean cancellable) {
		_cancellable = cancellable;
	}

	public void await(long millis) {
        try {
			_condWait.await(millis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {}
	}

	/**
	 * Wakes a task waiting in await(), which frees the lock while it waits. A held lock means
	 * task() is running and waits for nothing, so signal() does not wait for it.
	 */
	public void signal() {
		if (!_lock.tryLock()) return;
        try {
        	_condWait.signal();
        } finally { _lock.unlock(); }
	}

	public void cancel() {
		_cancelled = true;

		signal();

		if (!_executed && _cancelReported.compareAndSet(false, true)) onCancelled();
	}

	public boolean cancelled() { return _cancelled; }

	@Override
	public void run() {
		if (!_cancellable || !_cancelled) {
			_lock.lock();
			try { this.task(); } finally { _lock.unlock(); }
		}

		// A cancel that cancel() has not reported yet is reported here, after task() returns;
		// onCancelled runs once either way.
		if (_cancelled && _cancelReported.compareAndSet(false, true)) this.onCancelled();

		_executed = true;
	}

	protected abstract void task();
	protected abstract void onCancelled();
}
