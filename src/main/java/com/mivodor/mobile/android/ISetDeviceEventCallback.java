package com.mivodor.mobile.android;

import com.mivodor.mobile.android.mssm.DeviceEventTypeEnum;

/**
 * Interface for communication about asynchronous calls to setDeviceEvent
 */
public interface ISetDeviceEventCallback {
    /**
     * Called once per event from the reporting thread; description is "Success" on success,
     * otherwise the server's error description.
     */
    public void SetDeviceEventFinished(DeviceEventTypeEnum eventType, Boolean success, String description);
}
