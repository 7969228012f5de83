/*
 * Parses the welcome-message reply into a list of message GUID strings, with the server status in
 * result. Nothing is added unless the status reads SUCCESS. On an exception, result keeps whatever
 * value it had reached.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWelcomeResponse {

    private String result = "No Results from Server";
    private ArrayList<String> welcomeMessageGUIDs = new ArrayList<>();

    public String getResult()
    {
        return result;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this object's state.
     */
    public ArrayList<String> getMessageGuids()
    {
        return welcomeMessageGUIDs;
    }

    public void parseJSON(String rawText)
    {
        try
        {
            if(rawText.contains("GetWelcomeMsgByAcctFriendlyNameResult"))
            {
                JSONObject obj = new JSONObject(rawText);
                JSONObject resultObject = obj.getJSONObject("GetWelcomeMsgByAcctFriendlyNameResult");

                result = resultObject.getString("Result");

                if(result.equalsIgnoreCase("SUCCESS")) {
                    JSONArray jsonArray = resultObject.getJSONArray("msgGuidList");

                    // Each array element is read as a string, in server order, and duplicates
                    // stay.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String messageGuid = jsonArray.getString(i);
                        welcomeMessageGUIDs.add(messageGuid);


                    }
                }

            }
            else {
                result = "Unsuccessful: " + rawText;
            }
        }
        catch(Exception e)
        {
            Crashlytics.log(Log.ERROR, "RegisterResponse.parseJSON()", "Exception occurred parsing response " + rawText + "\n Exception : " + e.getMessage());
            Crashlytics.logException(e);
        }
    }

}
