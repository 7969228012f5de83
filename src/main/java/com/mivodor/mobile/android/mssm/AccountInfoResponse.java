/*
 * Holds the account details returned by the account-info call and fills them in from the raw reply
 * text. A caller creates an instance, passes the server's text to parseJSON, then reads result.
 * The other fields are only set when result reads SUCCESS, and keep their empty or zero defaults
 * otherwise.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

import org.json.JSONObject;

public class AccountInfoResponse implements  Serializable{
    private int id = 0;
    private String baseAddress = "";
    private String brandingAddress = "";
    private String companyName = "";
    private String iconAddress = "";
    /**
     * Stays as this text if parseJSON throws before the Result field is read, so callers can tell
     * that no reply was parsed.
     */
    private String result = "No Results from Server";


    public int getId() {
        return id;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    public String getBrandingAddress() {
        return brandingAddress;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getIconAddress() {
        return iconAddress;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String r)
    {
        result = r;
    }

    public void parseJSON(String rawText)
    {
        try
        {
            // A cheap substring test: any text without the wrapper key, such as MSSMAdapter's
            // connectivity message, gets the Unsuccessful prefix instead. A null rawText throws
            // here and ends in the catch.
            if(rawText.contains("GetAccountInfoResult"))
            {
                JSONObject obj = new JSONObject(rawText);
                JSONObject resultObject = obj.getJSONObject("GetAccountInfoResult");

                result = resultObject.getString("Result");

                // The match ignores case, so "success" also fills the fields. A missing key throws
                // partway and may leave the earlier fields already set.
                if(result.equalsIgnoreCase("SUCCESS")) {
                    id = resultObject.getInt("ID");
                    baseAddress = resultObject.getString("BaseURL");
                    brandingAddress = resultObject.getString("BrandingURL");
                    companyName = resultObject.getString("CompanyName");
                    iconAddress = resultObject.getString("IconURL");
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
