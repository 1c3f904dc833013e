/*
 * Keeps one process-wide pool of six preallocated Packets, created lazily by the first static
 * call; each static method delegates to that pool. The listener clears a released Packet, so its
 * next user starts from an empty buffer.
 */
package kr.bratato.network;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kr.bratato.base.ManagedPool;

public class PacketPool {

	public static final int POOL_SIZE = 6;

	private static PacketPool _instance = null;
	private static ReentrantLock _instanceLock = new ReentrantLock();

	private ManagedPool<Packet> _pool;
	
	public static ManagedPool<Packet> pool() {

		// Checked again under the lock, so concurrent first calls create only one pool.
		if (_instance == null) {

			_instanceLock.lock();

			if (_instance == null) {
				_instance = new PacketPool();
			}

			_instanceLock.unlock();
		}

		return _instance._pool;
	}

	public static Packet consume() {
		return pool().consume();
	}

	public static boolean isFree(Packet element) {
		return pool().isFree(element);
	}

	public static void retain(Packet element) {
		pool().retain(element);
	}

	public static void release(Packet element) {
		pool().release(element);
	}

	private PacketPool() {

		ArrayList<Packet> elements = new ArrayList<Packet>();
		
		for (int i = 0; i < POOL_SIZE; ++i) {
			elements.add(new Packet());
		}

		_pool = new ManagedPool<Packet>();
		_pool.init(elements);
		_pool.setListener(new ManagedPool.OnManagedPoolListener<Packet>() {
			@Override
			public void released(Packet element) {
				element.clear();
			}
		});
	}
}
