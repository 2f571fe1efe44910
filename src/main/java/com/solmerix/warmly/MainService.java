/*
 * Service that logs its lifecycle. onCreate calls stopSelf, so it stops right after creation, and
 * onBind returns null, so clients cannot bind to it.
 */
package com.solmerix.warmly;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MainService extends Service {

    @Override
    public IBinder onBind(Intent intent)
    {
    	System.out.println("Service: onBind");
        return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("Service: created");
		this.stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Service: destroyed");
	}
}
