/*
 * The start. The phone is played by Robolectric and the Gear Fit Manager's service and the Gear's
 * screen by ScupServiceStandIn: it starts MySevice as the phone would and prints what the Gear was
 * told to show. Run it with: mvn -B -q test -Dtest=GearFitManager
 */
package com.braverix.gearfitfunnystories;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsung.android.sdk.cup.ScupServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GearFitManager {

    @Test
    public void start() {
        ScupServiceStandIn gear = ScupServiceStandIn.install(RuntimeEnvironment.getApplication());
        Robolectric.setupService(MySevice.class);
        shadowOf(Looper.getMainLooper()).idle();

        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (short dialog : gear.dialogs()) {
            System.out.println("== Gear dialog " + dialog + ": " + gear.title(dialog));
            for (String text : gear.texts(dialog))
                System.out.println("  " + text);
        }
    }
}
