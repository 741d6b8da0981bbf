package com.samsung.android.sdk.cup;

import com.samsung.android.sdk.cup.Packet;

/** What the Gear Fit Manager service calls in the app: a packet in, an optional answer out. */
interface IcupIPCCallback {
    Packet onPacket(in Packet packet);
}
