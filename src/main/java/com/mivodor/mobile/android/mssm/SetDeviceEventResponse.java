/*
 * Reads the set-device-event reply, where the result key holds a plain boolean at the top level
 * rather than a nested object as in the other responses. isSuccesfull takes the boolean parsed
 * from that key.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class SetDeviceEventResponse {
    private boolean isSuccesfull = false;
    private String errorDescription = "";

    public boolean isSuccesfull() {
        return isSuccesfull;
    }

    public String getErrorDescription() {
        return errorDescription;
    }


    public void parseJSON(String rawText)
    {
        try
        {
            if(rawText.contains("SetDeviceEventResult"))
            {
                JSONObject obj = new JSONObject(rawText);

                isSuccesfull = obj.getBoolean("SetDeviceEventResult");

            }
            else {
                // Unlike most other parsers here, this one does not keep the raw reply in its
                // error text.
                errorDescription = "Unsuccessful: Response from server did not contain the expected JSON";
                Crashlytics.log(Log.ERROR, "SetDeviceEventResponse", errorDescription);
            }
        }
        catch(Exception e)
        {
            // After an exception, isSuccesfull stays false and errorDescription stays empty.
            Crashlytics.log(Log.ERROR, "SetDeviceEventResponse", "Exception occurred parsing response: " + rawText);
            Crashlytics.logException(e);
        }
    }

}
