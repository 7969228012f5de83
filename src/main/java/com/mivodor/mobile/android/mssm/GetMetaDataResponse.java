/*
 * Parses the account-metadata reply into a map from each entry's Key to its Type, and keeps the
 * server status or an error text in result. Callers run parseJSON once, then read result and the
 * map.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetaDataResponse {
    private String result = "";
    /**
     * Package-visible, and getMetaData returns this same map, so writes by callers show through
     * later reads.
     */
    Map<String, String> metaData = new HashMap<>();

    public String getResult() {
        return result;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public void parseJSON(String rawDataFromServer)
    {
        try
        {
            if(rawDataFromServer.contains("GetAccountMetadataResult"))
            {
                JSONObject mainObject = new JSONObject(rawDataFromServer);
                JSONObject resultsObject = mainObject.getJSONObject("GetAccountMetadataResult");

                result = resultsObject.getString("Result");
                if(result.equalsIgnoreCase("SUCCESS"))
                {
                    //We have meta data to pull
                    JSONArray jsonArray = resultsObject.getJSONArray("metaDataList");


                    // Entries go in array order, so a repeated Key keeps the Type of its last
                    // occurrence. If an entry lacks Key or Type, the loop stops in the catch and
                    // the earlier entries are kept.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            String key = obj.getString("Key");
                            String type = obj.getString("Type");

                            metaData.put(key,type);
                        }

                    }
                }

            }
            else
            {
                result = "Unsuccessful: " + rawDataFromServer;
                Crashlytics.log(Log.ERROR, "GetMetaDataResponse", result);
            }
        }
        catch (Exception e)
        {
            // A parse failure overwrites result here, so after an exception it never reads
            // SUCCESS, even if the status was already read.
            result = "Exception occurred parsing response " + rawDataFromServer + "\n Exception : " + e.getMessage();
            Crashlytics.log(Log.ERROR, "GetMetaDataResponse", result);
            Crashlytics.logException(e);
        }
    }
}
