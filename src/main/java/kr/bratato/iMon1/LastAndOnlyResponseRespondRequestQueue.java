/*
 * Notifies a response only when nothing is ignored and at most one request remains queued.
 */
package kr.bratato.iMon1;

class LastAndOnlyResponseRespondRequestQueue extends RequestQueue {

	@Override
	public boolean shouldNotifyResponse() {
		return _queueShouldIgnore.isEmpty() && _queueRequested.size() <= 1;
	}
}
