/*
 * Reads the token-update reply, whose UpdateTokenResult key holds a top-level boolean, into
 * isSuccesfull. When that key is missing, it records the raw text in errorDescription.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class UpdatePushResponse {
    /**
     * Left at Java's default of false unless the reply parses.
     */
    private boolean isSuccesfull;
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
            if(rawText.contains("UpdateTokenResult"))
            {
                JSONObject obj = new JSONObject(rawText);

                isSuccesfull = obj.getBoolean("UpdateTokenResult");

            }
            else {
                errorDescription = "Unsuccessful: " + rawText;
                Crashlytics.log(Log.ERROR, "UpdatePushResponse.parseJSON()", errorDescription);
            }
        }
        catch(Exception e)
        {
            // On this path errorDescription stays empty and isSuccesfull keeps its earlier value,
            // which is false on a fresh instance.
            Crashlytics.log(Log.ERROR, "UpdatePushResponse.parseJSON()", "Exception occurred parsing response: " + rawText);
            Crashlytics.logException(e);
        }
    }

}
