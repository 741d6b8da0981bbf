/*
 * Links the command buffer of Communicator to a bound service over binder. connect binds to the
 * service; once bound, the connection handler registers the callback and marks the link ready.
 * Outgoing commands leave through send as type-0 packets. Incoming packets reach the callback:
 * some update connection state, widget commands are posted to the main thread for dispatch, and
 * dialog-id and visual-active queries get reply packets.
 */
package com.samsung.android.sdk.cup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

class ServiceCommunicator extends Communicator {
    private static final String tag = ServiceCommunicator.class.getSimpleName();
    /**
     * Null until the binding completes and again after the service disconnects; each send path
     * checks it.
     */
    IcupIPCInterface service;

    String packageName;
    Context context;

    ArrayList<byte[]> pending = new ArrayList<byte[]>();

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = IcupIPCInterface.Stub.asInterface(iBinder);

            try {
                // The callback is registered before onReady, so the service can already deliver
                // packets when listeners learn the link is ready; if registration throws, ready
                // stays false.
                service.registerCallback(callback, packageName);
                onReady();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The connected flag is left as is, but isConnected reports false once service is
            // null.
            ready = false;
            service = null;
        }
    };

    class DispatchRunnable implements Runnable {
        byte[] data;

        public DispatchRunnable(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            dispatch(data);
        }
    }

    IcupIPCCallback.Stub callback = new IcupIPCCallback.Stub() {
        @Override
        public Packet onPacket(Packet in) throws RemoteException {
            // Stays null for notification packets, meaning no reply is returned.
            Packet out = null;

            switch (in.getType()) {
                case -2147483647: // connected
                    onConnected();
                    break;

                case -2147483646: // disconnected
                    onDisconnected();
                    break;

                case 0: {
                    // dispatch the widget commands on the main thread
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    // Incoming binder calls arrive on a binder thread, so posting moves dialog and
                    // widget callbacks onto the main thread; the runnable holds the payload until
                    // it runs.
                    uiHandler.post(new DispatchRunnable(in.getData()));

                    break;
                }

                case -2147483645: { // dialog id request
                    ArrayList<ScupDialog> dialogList = ScupDialog.getDialogs(false);
                    // Reply layout: the count as a short, then each dialog id as a short. Example:
                    // dialogs 3 and 7 give 02 00 03 00 07 00, and position 6 is the length.
                    ByteBuffer data = ByteBuffer.allocate(dialogList.size() * 2 + 2);
                    data.order(ByteOrder.LITTLE_ENDIAN);
                    data.putShort((short)dialogList.size());

                    for (int i = 0; i < dialogList.size(); i++) {
                        data.putShort(dialogList.get(i).getId());
                    }

                    out = new Packet(-2147483644, data.array(), data.position());
                    break;
                }

                case -2147483643: { // visual active request
                    byte[] data = new byte[1];
                    ArrayList<ScupDialog> dialogList = ScupDialog.getDialogs(false);
                    // One byte: 1 when any dialog exists, otherwise 0.
                    data[0] = (byte)(dialogList.size() > 0 ? 0x01 : 0x00);

                    out = new Packet(-2147483642, data, 1);
                    break;
                }

                default:
                    break;
            }
            return out;
        }
    };

    ServiceCommunicator(Context context) {
        super(context);
        this.context = context;
        packageName = context.getPackageName();
    }

    @Override
    public boolean connect(Object cookie) {
        Intent ipc = new Intent("com.samsung.android.sdk.cup.ScupService");
        // resolveService finds the package that hosts the action, and the intent is pinned to that
        // package before binding.
        ipc.setPackage(context.getPackageManager().resolveService(ipc, 0).serviceInfo.packageName);
        // Binds through the application context; reset unbinds with the same context.
        return context.getApplicationContext().bindService(ipc, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void reset() {
        super.reset();

        try {
            // Passes null as the callback before the binding is released.
            if (service != null)
                service.registerCallback(null, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        context.getApplicationContext().unbindService(connection);
    }

    @Override
    public boolean isConnected() {
        // True only when there is a live service object and the connected flag has been set by a
        // connected packet.
        return service == null ? false : super.isConnected();
    }

    public boolean setActive(boolean resume) {
        Packet packet = new Packet();

        // Types 2 and 4 carry only the package name and no payload.
        if (resume)
            packet.setType(2);
        else
            packet.setType(4);

        packet.setPackageName(packageName);
        try {
            if (service != null) {
                // Only a result of 1 counts as success; with no service, onDisconnected runs and
                // false is returned.
                if (service.sendPacket(packet) == 1)
                    return true;
            } else
                onDisconnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean requestRefresh() {
        Packet packet = new Packet();
        packet.setType(10);
        packet.setPackageName(packageName);

        try {
            if (service != null) {
                if (service.sendPacket(packet) == 1)
                    return true;
            } else
                onDisconnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    int send(int packetType, byte[] data, int length) {
        // The base class rewinds and reuses its buffer after flush, so the packet gets its own
        // copy of the first length bytes.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);

        // Packets always use type 0, whatever packetType is passed.
        Packet packet = new Packet(0, copy, copy.length);
        packet.setPackageName(packageName);

        // Stays -1 when there is no service or the call throws.
        int result = -1;

        try {
            if (service != null) {
                result = service.sendPacket(packet);
            } else {
                onDisconnected();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String queryString(String query) {
        // Returns an empty string, not null, when there is no service or the call fails.
        String value = "";

        if (service != null) {
            try {
                value = service.queryString(query);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return value;
    }
}
