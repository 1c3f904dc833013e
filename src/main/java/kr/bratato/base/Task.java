package kr.bratato.base;

import java.util.concurrent.TimeUnit;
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

	public Task() {
		_lock = new ReentrantLock();
		_condWait = _lock.newCondition();
	}

	/**
	 * Resets the flags so the same Task can run again.
	 */
	public void init() {
		_cancelled = _executed = false;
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

	public void signal() {
        try {
        	_condWait.signal();
        } catch (Exception e) {}
	}

	public void cancel() {
		_cancelled = true;

		signal();

		if (!_executed) onCancelled();
	}

	public boolean cancelled() { return _cancelled; }

	@Override
	public void run() {
		if (!_cancellable || !_cancelled) {
			_lock.lock();
			this.task();
			_lock.unlock();
		}

		// A cancel that arrives before or during task() is reported here, after task() returns.
		if (_cancelled) this.onCancelled();

		_executed = true;
	}

	protected abstract void task();
	protected abstract void onCancelled();
}
