/*
 * Handles connectivity broadcasts: it reads the NetworkInfo from the "networkInfo" extra, logs its
 * type and state, and on disconnect tells the ConnectionManager singleton. Other actions are
 * ignored.
 */
package kr.bratato.iMon1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
		    Bundle b = intent.getExtras();
		    NetworkInfo n = (NetworkInfo) b.getParcelable("networkInfo");
		    
		    Log.d("Network", 
		    		String.format("connectivity changed : type = %s, connected = %s", 
		    				n.getTypeName(), n.isConnected() ? "true" : "false"));
		    
		    // Only a loss is reported; reconnection is just logged.
		    if (!n.isConnected()) {
		    	ConnectionManager.getInstance().networkConnectionLost();
		    }
		}
	}	
}
