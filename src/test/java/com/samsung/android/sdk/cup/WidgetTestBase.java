package com.samsung.android.sdk.cup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A created dialog with the stand-in as the service, for the widget tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {
    protected ScupServiceStandIn gear;
    protected ScupDialog dialog;
    /** What the widgets' listeners heard, in order. */
    protected final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        gear = Wearer.install();
        dialog = Wearer.dialog();
    }
}
