package com.braverix.gearfitfunnystories;

import android.app.Application;

import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.view.GearActivity;
import com.samsung.android.sdk.cup.ScupServiceStandIn;
import com.samsung.android.sdk.cup.Wearer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The phone as a new process: the app's shared state is fresh, then MySevice starts. */
final class Phone {
    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's static state, which a new process would not have. */
    static void newProcess() throws ReflectiveOperationException {
        Field instance = Controller.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field page = GearActivity.class.getDeclaredField("currentPage");
        page.setAccessible(true);
        page.setInt(null, 0);
    }

    /** Installs the stand-in, starts MySevice and returns the stand-in. */
    static ScupServiceStandIn start() {
        return start(false);
    }

    /** The same, with the Gear's screen vertical or horizontal. */
    static ScupServiceStandIn start(boolean vertical) {
        ScupServiceStandIn gear = ScupServiceStandIn.install(app());
        if (vertical)
            gear.setVertical();
        Robolectric.setupService(MySevice.class);
        Wearer.idle();
        return gear;
    }
}
