/*
 * Routes request bookkeeping to a RequestQueue chosen by a caller-supplied tag, so each group of
 * callers tracks its own pending and cancelled requests. A queue must be registered under a tag
 * before calls with that tag have any effect; calls with an unknown tag are ignored. It also holds
 * one shared context object until cleanup.
 */
package kr.bratato.iMon1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestManager {
		private Object _context;
		/**
		 * Lookups use the tag's equals and hashCode, and registering an existing tag replaces the
		 * earlier queue.
		 */
		private Map<Object, RequestQueue> _requestQueueMap = new HashMap<Object, RequestQueue>();
		
		public void registerRequestQueue(Object queueTag, RequestQueue requestQueue) {
			_requestQueueMap.put(queueTag, requestQueue);
		}
		
		public void unregisterRequestQueue(Object queueTag) {
			_requestQueueMap.remove(queueTag);
        }
		
		public void requested(Object queueTag) {
			RequestQueue queue = _requestQueueMap.get(queueTag);
			
			if (queue != null) {
				queue.requested();
			}
		}
		
		public void requested(Object queueTag, Object request) {
			RequestQueue queue = _requestQueueMap.get(queueTag);
			
			if (queue != null) {
				queue.requested(request);
			}
		}
		
		public void responseReceived(Object queueTag) {
			
			RequestQueue queue = _requestQueueMap.get(queueTag);
			
			if (queue != null) {
				queue.responseReceived();
			}
		}
		
		public void cancelAllRequests(Object queueTag) {
			
			RequestQueue queue = _requestQueueMap.get(queueTag);
			
			if (queue != null) {
				queue.cancelAllRequests();
			}
		}
		
		/**
		 * When no queue is registered for the tag it returns true, so responses are delivered by
		 * default.
		 */
		public boolean shouldNotifyResponse(Object queueTag) {
			
			RequestQueue queue = _requestQueueMap.get(queueTag);
			
			if (queue != null) {
				return queue.shouldNotifyResponse();
			}
			
			return true;
		}
		
		public void setContext(Object context) {
			_context = context;
		}
		
		public Object context() {
			return _context;
		}
		
		/**
		 * Empties every queue but leaves all of them registered, so later calls with the same tags
		 * still reach them; only the context is dropped.
		 */
		public void cleanup() {
			
			Iterator<RequestQueue> it = _requestQueueMap.values().iterator();
			
			while(it.hasNext()) {
				RequestQueue queue = it.next();
				queue.clear();
			}
			
			_context = null;
		}
	}
