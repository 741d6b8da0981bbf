package com.samsung.android.sdk.cup;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.zip.CRC32;

/** The wearer's taps on the Gear, sent through the stand-in as the Gear would send them. */
public final class Wearer {
    private Wearer() {
    }

    /** Installs the stand-in and initializes Scup, as an app does before it makes a dialog. */
    public static ScupServiceStandIn install() throws Exception {
        ScupServiceStandIn gear = ScupServiceStandIn.install(RuntimeEnvironment.getApplication());
        new Scup().initialize(RuntimeEnvironment.getApplication());
        return gear;
    }

    /** A dialog that the Gear has created. */
    public static ScupDialog dialog() {
        ScupDialog dialog = new ScupDialog(RuntimeEnvironment.getApplication());
        idle();
        return dialog;
    }

    /** The values the app last sent with that command of the widget. */
    static ScupServiceStandIn.Values sent(ScupServiceStandIn gear, ScupWidgetBase widget,
            int commandId) {
        return gear.last(widget.getDialogId(), widget.getId(), widget.getClassId(), commandId)
                .values();
    }

    /** The wearer's use of a widget, as the Gear reports it. */
    static void event(ScupServiceStandIn gear, ScupWidgetBase widget, int commandId,
            Object... values) throws RemoteException {
        gear.send(widget.getDialogId(), widget.getId(), widget.getClassId(), commandId, values);
        idle();
    }

    /** Lets the phone's main looper run what the SDK posted. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The listener id that the app last sent with that command. */
    public static int listener(ScupServiceStandIn gear, short dialog, short widget, int classId,
            int commandId) {
        return gear.last(dialog, widget, classId, commandId).values().nextInt();
    }

    /** The key a bitmap goes by on the wire: the CRC32 of its encoding, as an int. */
    public static int pictureKey(Bitmap bitmap) {
        CRC32 crc = new CRC32();
        crc.update(ScupSpiCodec.encode(bitmap, 28));
        return (int) crc.getValue();
    }

    /** The bitmap key that the app last sent with that dialog command. */
    public static int pictureKeySent(ScupServiceStandIn gear, short dialog, int commandId) {
        return listener(gear, dialog, dialog, 2, commandId);
    }

    public static void clickItem(ScupServiceStandIn gear, short dialog, short list, int itemId)
            throws RemoteException {
        gear.send(dialog, list, 5, 41, listener(gear, dialog, list, 5, 40), (byte) 0, itemId, 0,
                (byte) 0);
        idle();
    }

    public static void pressActionButton(ScupServiceStandIn gear, short dialog)
            throws RemoteException {
        gear.send(dialog, dialog, 2, 2, listener(gear, dialog, dialog, 2, 25), (byte) 0);
        idle();
    }
}
