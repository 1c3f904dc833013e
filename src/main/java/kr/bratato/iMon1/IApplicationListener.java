/*
 * Callback for code to be told that application setup has finished.
 */
package kr.bratato.iMon1;

public interface IApplicationListener {
	public void onInitialized();
}
