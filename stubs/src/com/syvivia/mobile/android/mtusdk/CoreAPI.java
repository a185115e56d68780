// Stand-in for the card reader SDK: finds readers. The answer comes once, after a scan's time, on the main
// thread, with the stand-in readers set up for this machine (StandInReader.setUp).
package com.syvivia.mobile.android.mtusdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class CoreAPI {
    static final long SCAN_MILLIS = 3000;

    public static void getDeviceList(Context context, DeviceType deviceType, IDeviceListCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            List<IDevice> devices = new ArrayList<>();
            for (StandInReader reader : StandInReader.readers()) {
                if (reader.getConnectionInfo().getDeviceType() == deviceType) devices.add(reader);
            }
            callback.OnDeviceList(devices);
        }, SCAN_MILLIS);
    }
}
