package com.mivodor.mobile.android.mssm;

/**
 * Lists the kinds of device event reported to the server, each paired with the fixed integer that
 * setDeviceEvent sends as deviceEventType.
 */
public enum DeviceEventTypeEnum {
    PUSH_RECEIVED (1),
    MSG_DOWNLOADED (2),
    MSG_VIEWED (3),
    MSG_CONFIRMED (4),
    MSG_RESPONSE_RECEIVED (5),
    MSG_DELETED (6),
    RES_VIDEO (7),
    RES_PICTURE (8),
    RES_AUDIO (9),

    RES_TEXT (10),

    PANIC (11);

    private final int eventID;


    DeviceEventTypeEnum(int id) {
        this.eventID = id;
    }

    public int getEventID()
    {
        return eventID;
    }
}
