/*
 * Parses the register-device reply: result gets the server status, and the base address, branding
 * address and credential are filled in only on SUCCESS. Any other outcome leaves those three as
 * empty strings, and callers may overwrite result through setResult.
 */
package com.mivodor.mobile.android.mssm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class RegisterResponse {
    private String baseAddress = "";
    private String logoAddress = "";
    private String credential = "";
    /**
     * Survives unchanged if parsing throws before the Result key is read.
     */
    private String result = "No Results from Server";


    /*
    This class is the response from an attempt to register a device
     */
    public String getCredential() {
        return credential;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    public String getLogoAddress() {
        return logoAddress;
    }

    public String getResult()
    {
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
            if(rawText.contains("RegisterDeviceResult"))
            {
                JSONObject baseObject = new JSONObject(rawText);
                JSONObject resultObject = baseObject.getJSONObject("RegisterDeviceResult");

                result = resultObject.getString("Result");

                if(result.equalsIgnoreCase("SUCCESS")) {
                    baseAddress = resultObject.getString("BaseAddress");
                    // The server's BrandingAddress field is stored as logoAddress.
                    logoAddress = resultObject.getString("BrandingAddress");
                    credential = resultObject.getString("Credential");
                }

            }
            else {
                // Covers MSSMAdapter's connectivity text and any reply lacking the wrapper key,
                // keeping the raw text after the prefix.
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
