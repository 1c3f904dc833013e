/*
 * Runs a dedicated thread that hands media frames to an IMediaDispatcherContext in the order they
 * were pushed. Visible video frames are held back by a delay from an AVSynchronizer while sync is
 * on. push wraps each frame in a pooled task and puts it on a two-slot queue; run pops each task,
 * runs it, reports allMediaDispatched when the queue drains and returns the task to the pool. Each
 * task must have released its frame before it goes back to the pool, which assertions check.
 * startup starts the thread, and shutdown wakes it, joins it and then clears what is left.
 */
package kr.bratato.network.playback;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.Assertion;
import kr.bratato.base.BlockingQueue;
import kr.bratato.base.Pool;
import kr.bratato.base.Task;
import kr.bratato.media.MediaFrame;
import kr.bratato.media.MediaPosition;

public class MediaDispatcher extends Thread {
	/**
	 * Requests priority 8 (NORM_PRIORITY 5 plus 3) for the dispatch thread.
	 */
	private static final int PRIORITY = Thread.NORM_PRIORITY + 3;
	private static final int QUEUE_SIZE = 2;
	
	private class PopMediaTask extends Task {
		private MediaFrame _frame;
		private MediaPosition _position;
		private boolean _visible;
		private boolean _frameReleased = false;
		
		protected void init(MediaFrame frame, MediaPosition position, boolean visible) {
			super.init();
			
			_frame = frame;
			_position = position;
			_visible = visible;
		}
		
		@Override
		protected void task() {
			if (_frame.type() == MediaFrame.MediaFrameTypeVideo && _visible) {
				long delay = 0;
				// The lock keeps _sync, _speed and _direction consistent while setSync or
				// clearSync run on another thread, so the delay is computed from one matching
				// speed and direction.
				_lockSyncInfo.lock();
				if (_sync)
					delay = _avSyncher.delayFromCurrent(_frame, _speed, _direction);
				_lockSyncInfo.unlock();

				if (delay > 0) {
					// If the task is cancelled during the wait, it returns without dispatching and
					// leaves the frame for onCancelled to release.
					await(delay);
					if (cancelled())
						return;
				}
			}
			
			_context.dispatchMedia(_frame, _position, _visible);
			
			// The synchronizer is updated for every frame that gets this far, including audio and
			// hidden frames, and not only for frames that waited.
			_avSyncher.updateSync(_frame);
			
			_frame.release();
			_frameReleased = true;
		}
		
		@Override
		protected void onCancelled() {
			_frame.release();
			_frameReleased = true;
		}
		
		public boolean frameReleased() {
			return _frameReleased;
		}
	}
	
	private boolean _sync = false;
	private IMediaDispatcherContext _context;
	private Pool<PopMediaTask> _poolTask;
	private BlockingQueue<PopMediaTask> _queue;
	private boolean _stopRequested;
	private AVSynchronizer _avSyncher;
	private PopMediaTask _currentTask;
	private ReentrantLock _lockSyncInfo;
	private int _speed;
	private PlayRequest.Direction _direction;
	
	public MediaDispatcher(IMediaDispatcherContext context) {
		setPriority(MediaDispatcher.PRIORITY);
		
		_context = context;
		
		initTaskPool();
		_queue = new BlockingQueue<PopMediaTask>(QUEUE_SIZE);
		_queue.setListener(new BlockingQueue.OnBlockingQueueListener<PopMediaTask>() {
			@Override
			public void onClear(PopMediaTask e) {
				// This runs for each task dropped by clear. Cancelling must already have released
				// the task's frame before the task returns to the pool, as the assertion requires.
				e.cancel();
				Assertion.assertTrue(e.frameReleased());
				_poolTask.release(e);
			}
		});
		_avSyncher = new AVSynchronizer();
		_lockSyncInfo = new ReentrantLock();
	}
	
	private void initTaskPool() {
		ArrayList<PopMediaTask> tasks = new ArrayList<PopMediaTask>();
		// Four tasks, the queue capacity of 2 plus 2, leave room beyond a full queue for the task
		// the thread is running and one being filled in push.
		for (int i = 0; i < QUEUE_SIZE + 2; i++)
			tasks.add(new PopMediaTask());
		
		_poolTask = new Pool<PopMediaTask>();
		_poolTask.init(tasks);
	}
	
	public void setReceivePause() {
		// run only reports after a task finishes, so a pause with nothing queued would otherwise
		// never be reported; here the context is told at once.
		if (_queue.isEmpty())
			_context.allMediaDispatched();
	}
	
	public void setSync(int speed, PlayRequest.Direction direction) {
		_lockSyncInfo.lock();
		
		_avSyncher.reset(AVSynchronizer.MediaMask.All);
		_speed = speed;
		_direction = direction;
		_sync = true;
		
		_lockSyncInfo.unlock();
	}
	
	public void clearSync() {
		_lockSyncInfo.lock();
		
		_sync = false;
		
		_lockSyncInfo.unlock();
	}

	public void push(MediaFrame frame, MediaPosition position, boolean visible) {
		PopMediaTask task = _poolTask.consume();
		task.init(frame, position, visible);
		
		_queue.push(task);
	}
	
	public void clear() {
		// The listener cancels and pools the queued tasks. The running task is only cancelled
		// here, and run pools it when it returns.
		_queue.clear();
		if (_currentTask != null)
			_currentTask.cancel();
	}
	
	public void startup() {
		_stopRequested = false;
		// Thread.start throws IllegalThreadStateException on a second call, so a dispatcher can be
		// started only once.
		start();
	}
	
	public void shutdown() {
		_stopRequested = true;
		// wakeup lets a pop that is blocked on an empty queue return so the loop sees the stop
		// flag. clear runs only after join, once the thread has ended.
		_queue.wakeup();
		
		try {
			join();
		} catch (InterruptedException e) {}
		
		clear();
	}
	
	@Override
	public void run() {
		while (!_stopRequested) {
			_currentTask = _queue.pop();
			// A null pop just loops back to recheck the stop flag.
			if (_currentTask != null) {
				_currentTask.run();
				
				if (_queue.isEmpty())
					_context.allMediaDispatched();
				
				Assertion.assertTrue(_currentTask.frameReleased());
				_poolTask.release(_currentTask);
			}
		}
	}
}
