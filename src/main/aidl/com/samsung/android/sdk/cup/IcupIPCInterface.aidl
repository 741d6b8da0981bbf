package com.samsung.android.sdk.cup;

import com.samsung.android.sdk.cup.IcupIPCCallback;
import com.samsung.android.sdk.cup.Packet;

/** The Gear Fit Manager service as ServiceCommunicator binds it. */
interface IcupIPCInterface {
    void registerCallback(IcupIPCCallback callback, String packageName);
    int sendPacket(in Packet packet);
    String queryString(String query);
}
