/*
 * Counts outstanding requests in arrival order, and on cancellation moves them to an ignore list
 * that later responses drain first. Subclasses decide through shouldNotifyResponse whether a
 * response is passed on.
 */
package kr.bratato.iMon1;

import java.util.ArrayList;
import java.util.List;

public abstract class RequestQueue {
	
	private static Object _anonymousRequest = null;
	
	private static Object anonymousRequest() {
		if (_anonymousRequest == null) {
			_anonymousRequest = new Object();
		}
		
		return _anonymousRequest;
	}
	
	protected List<Object> _queueRequested = new ArrayList<Object>();
	protected List<Object> _queueShouldIgnore = new ArrayList<Object>();
	
	public void requested() {
		requested(null);
	}
	
	public void requested(Object request) {
		
		if (request != null) {
			_queueRequested.add(request);
		}
		else {
			// all anonymous calls will be filled with same and once anonymous object
			_queueRequested.add(anonymousRequest());
		}
	}
	
	/**
	 * Responses match entries by order, not identity: after two cancelled requests and one new
	 * one, the first two responses drain the ignore list and only the third removes the new
	 * request.
	 */
	public void responseReceived() {
		
		if (_queueShouldIgnore.size() > 0) {
			_queueShouldIgnore.remove(0);
		}
		else if (_queueRequested.size() > 0) {
			_queueRequested.remove(0);
		}
	}
	
	public void cancelAllRequests() {
		
		if (_queueRequested.size() > 0) {
			// Appended behind any entries still being ignored, so older cancellations are consumed
			// first.
			_queueShouldIgnore.addAll(_queueRequested);
			_queueRequested.clear();
		}
	}
	
	public void clear() {
		_queueRequested.clear();
		_queueShouldIgnore.clear();
	}
	
	public abstract boolean shouldNotifyResponse();
}
