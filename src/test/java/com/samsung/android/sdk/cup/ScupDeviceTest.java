/*
 * Checks ScupDevice against the service that Wearer.install sets up: connecting and disconnecting,
 * registration packets, the version and limit answers taken from the service's queries map,
 * argument checks, and a Packet sent across a Parcel. The shared listener writes each callback
 * into heard, so tests can assert the order of the callbacks.
 */
package com.samsung.android.sdk.cup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device connection through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScupDeviceTest {
    private ScupServiceStandIn gear;
    private final List<String> heard = new ArrayList<String>();
    /**
     * Each callback appends its name, so heard holds the order in which connect, ready and
     * disconnect arrived.
     */
    private final ScupDevice.ConnectionListener listener = new ScupDevice.ConnectionListener() {
        @Override
        public void onReady() {
            heard.add("ready");
        }

        @Override
        public void onConnect() {
            heard.add("connect");
        }

        @Override
        public void onDisconnect() {
            heard.add("disconnect");
        }
    };

    @Before
    public void setUp() throws Exception {
        gear = Wearer.install();
    }

    private ScupDevice connected() {
        ScupDevice device = new ScupDevice(RuntimeEnvironment.getApplication(), listener);
        // Lets the service answer the bind, so onConnect and onReady have run by the time the
        // device is returned.
        Wearer.idle();
        return device;
    }

    @Test
    public void aDeviceConnectsAndHearsTheServiceGoAway() throws Exception {
        ScupDevice device = connected();
        assertEquals(Arrays.asList("connect", "ready"), heard);
        // isConnected returns an int, 0 while connected and non-zero after the service goes away.
        assertEquals(0, device.isConnected());

        gear.disconnect();

        assertEquals("disconnect", heard.get(2));
        assertNotEquals(0, device.isConnected());
    }

    @Test
    public void aDeviceMayBeFinishedBeforeTheServiceAnswers() {
        // Finishing before the idle, while the bind is still unanswered, must not throw.
        new ScupDevice(RuntimeEnvironment.getApplication(), listener).finish();
    }

    @Test
    public void aPacketCrossesAParcelWithOnlyItsGivenLength() {
        Parcel parcel = Parcel.obtain();
        // The length argument is 2, so only the first two of the four bytes cross the parcel.
        new Packet(0, new byte[] { 1, 2, 3, 4 }, 2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new byte[] { 1, 2 }, Packet.CREATOR.createFromParcel(parcel).getData());
    }

    @Test
    public void registrationRequestsReachTheService() {
        ScupDevice device = connected();

        assertTrue(device.register());
        assertTrue(device.isRegistered());
        assertTrue(device.unregister());

        // register, isRegistered and unregister each send one packet, and the service sees types
        // 2, 10 and 4 in that order.
        assertEquals(Arrays.asList(2, 10, 4), gear.packetTypes());
    }

    @Test
    public void versionsAndLimitsAreWhatTheServiceAnswers() {
        gear.queries.put("VERSIONCODE", "7");
        gear.queries.put("MAJORVERSION", "3");
        gear.queries.put("MINORVERSION", "1");
        gear.queries.put("PATCHVERSION", "4");
        gear.queries.put("DIALOGSIZELIMIT", "4096");
        ScupDevice device = connected();

        assertEquals(7, device.getVersionCode());
        // The version name joins the major, minor and patch answers with dots: 3, 1 and 4 give
        // "3.1.4".
        assertEquals("3.1.4", device.getVersionName());
        assertEquals(4096, device.getDialogResourceLimitSize());
    }

    @Test
    public void aDeviceNeedsAContextAndAListener() {
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class, () -> new ScupDevice(null, listener));
        assertThrows(IllegalArgumentException.class, () -> new ScupDevice(context, null));
    }
}
