/*
 * Starts the watch-side UI when the service is created. It initializes the Samsung Scup accessory
 * framework, then builds the story controller and opens the story list dialog on the device.
 * Binding is not supported.
 */
package com.braverix.gearfitfunnystories;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cup.Scup;
import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.view.GearActivity;

public class MySevice extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Scup cupManager = new Scup();
		try {
			cupManager.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// Each recognized failure type shows its own long toast, and every failure returns
			// before the controller is built.
			if (e.getType() == 0) {
				Toast.makeText(this, "Your device is not Samsung device.", Toast.LENGTH_LONG).show();
				return;
			} else if (e.getType() == 2) {
				Toast.makeText(this, "You should install Gear Fit Service application first.",
						Toast.LENGTH_LONG).show();
				return;
			} else if (e.getType() == 3) {
				Toast.makeText(this, "Gear Fit Manager need to be updated.", Toast.LENGTH_LONG)
						.show();
			}
			return;
		}
		Controller mCon=Controller.getInstance(this);
		// search type all
		mCon.setStatussearch(0);
		// GearActivity reads this status as the index of its action button picture, so 0 selects
		// the first one.
		new GearActivity(this,mCon.getStories());

	}

}
