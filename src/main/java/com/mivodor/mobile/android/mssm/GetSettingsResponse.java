/*
 * Parses the settings-by-account reply into an ordered list of Setting objects, each built from an
 * entry's Type and Value. parseJSON sets result to the server status, or to the Unsuccessful
 * prefix when the wrapper key is absent, or to an exception text. The list is filled only on
 * SUCCESS. Being Serializable, the whole response can be serialized, provided Setting is
 * serializable too.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.Setting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSettingsResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String result = "";
    /**
     * Starts empty rather than null, so callers can iterate it even after a failed parse.
     */
    private List<Setting> settingsList = new ArrayList<>();

    public String getResult() {
        return result;
    }

    public List<Setting> getSettingsList() {
        return settingsList;
    }

    public void parseJSON(String rawDataFromServer)
    {
        try
        {
            if(rawDataFromServer.contains("GetSettingsByAccountFriendlyNameResult"))
            {
                JSONObject mainObject = new JSONObject(rawDataFromServer);
                JSONObject resultsObject = mainObject.getJSONObject("GetSettingsByAccountFriendlyNameResult");

                result = resultsObject.getString("Result");
                if(result.equalsIgnoreCase("SUCCESS"))
                {
                    //We have settings to pull
                    JSONArray jsonArray = resultsObject.getJSONArray("settingList");


                    if (jsonArray!=null) {
                        // Duplicates are kept and the order follows the server array. A missing
                        // Type or Value throws and leaves the Settings added so far in the list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            String type = obj.getString("Type");
                            String value = obj.getString("Value");

                            settingsList.add(new Setting(type,value));

                        }
                    }
                }

            }
            else
            {
                result = "Unsuccessful: " + rawDataFromServer;
                Crashlytics.log(Log.ERROR, "GetSettingsResponse.parseJSON()", result);
            }
        }
        catch (Exception e)
        {
            result = "Exception occurred parsing response " + rawDataFromServer + "\n Exception : " + e.getMessage();
            Crashlytics.log(Log.ERROR, "GetSettingsResponse.parseJSON()", result);
            Crashlytics.logException(e);
        }
    }
}
