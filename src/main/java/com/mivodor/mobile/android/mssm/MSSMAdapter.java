/*
 * Builds a JSON request for each service operation, posts it over HTTP and hands the reply text to
 * the matching response class for parsing. initialize must run first, because it derives every
 * endpoint URL from the apiUrl preference and stores them in static fields shared by all calls.
 * Each request method creates its response object, sends through sendJSONRequest and returns that
 * object even on failure, so callers check its result fields rather than catching exceptions.
 * Every call blocks the caller except updatePush, which runs on a new thread. The class also saves
 * and reads the device's hardware ID in default shared preferences.
 */
package com.mivodor.mobile.android.mssm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.JsonWriter;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MSSMAdapter {

    /**
     * These stay null until initialize runs, so a request sent before that fails inside
     * sendJSONRequest and returns the connectivity text.
     */
    private static String registerURL;
    private static String getAccountMetaURL;
    private static String getAccountInfoURL;
    private static String updatePushURL;
    private static String setDeviceEventURL;
    private static String getSettingsURL;
    private static String getWelcomeMessagesURL;


    /**
     * Sent unescaped in every hand-built payload, so it must stay free of quotes and backslashes.
     */
    private static String appUID = "MobileNotifier";
    /**
     * Shared-preferences key under which setHardwareID saves the ID and getHardwareID reads it.
     */
    static final String devIDString = "SA-HWID";

    private static final String storageConnectionString =
        "DefaultEndpointsProtocol=http;" +
            "AccountName=YOUR_ACCOUNT_NAME;" +
            "AccountKey=YOUR_ACCOUNT_KEY";

    public static void initialize(Context cntxt)
    {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntxt);
            // A slash is appended to whatever the preference holds, so a stored value that already
            // ends in a slash gives a double slash in every endpoint.
            String baseURL = sharedPreferences.getString("apiUrl", "https://service-host.example/MSSMService.svc") + "/";

            registerURL = baseURL + "registerdevice";
            getAccountMetaURL = baseURL + "getAccountMetadata";
            getAccountInfoURL = baseURL + "getAccountInfo";
            updatePushURL = baseURL + "updatePushID";
            setDeviceEventURL = baseURL + "setDeviceEvent";
            getSettingsURL = baseURL + "getSettingsByAccountFriendlyName";
            getWelcomeMessagesURL = baseURL + "getWelcomeMsgByAcctFriendlyName";



        }
        catch(Exception e)
        {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred creating URL : " + Log.getStackTraceString(e));
            Crashlytics.logException(e);
        }
    }

    // Escapes a value for embedding inside a JSON string literal
    private static String escapeJson(String value)
    {
        // JSONObject.quote wraps the text in double quotes and escapes special characters, and the
        // substring drops the outer quotes. Example: a"b becomes "a\"b" and then a\"b. A null
        // argument becomes the four letters null, since String.valueOf maps null to that text.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }


    public static RegisterResponse register(String firstName, String lastName, String companyFriendlyName, String hardwareID, String phoneNumber)
    {
        RegisterResponse registerResponse = new RegisterResponse();



        try {

            // This JSON is built by hand and relies on escapeJson for every value the caller
            // supplies. phoneType is always 2 here.
            String jsonPayload =
                    "{" +
                            "\"first\":\"" + escapeJson(firstName) + "\"," +
                            "\"last\":\"" + escapeJson(lastName) + "\"," +
                            "\"companyFriendlyName\":\"" + escapeJson(companyFriendlyName) + "\"," +
                            "\"hardwareID\":\"" + escapeJson(hardwareID) + "\"," +
                            "\"phoneNumber\":\"" + escapeJson(phoneNumber) + "\"," +
                            "\"phoneType\":2," +
                            "\"appUID\":\"" + appUID + "\"" +
                     "}";

            Crashlytics.log(Log.INFO, "MSSMAdapter", "Sending JSON request: " + registerURL + " - " + jsonPayload);
            String jsonResponse = sendJSONRequest(registerURL, jsonPayload);
            // A failed send returns the connectivity text, which lacks RegisterDeviceResult, so
            // result becomes "Unsuccessful: Network Connectivity Issues".
            registerResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ registerURL + " : " + e.getMessage());
            Crashlytics.logException(e);
        }



        return registerResponse;
    }

    public static void updatePush(final String hardwareID, final String pushID)
    {

        // Runs off the calling thread and discards the reply, so the method returns at once and
        // the caller learns nothing about success. Failures reach only the Crashlytics log.
        new Thread()
        {
            public void run()
            {
                try {

                    Boolean isDev = false;
                    // dev is sent as the quoted text false, not as a JSON boolean, and
                    // accountFriendlyName is always an empty string.
                    String jsonPayload =
                            "{" +
                                    "\"hardwareID\":\"" + escapeJson(hardwareID) + "\"," +
                                    "\"appUID\":\"" + appUID + "\"," +

                                    "\"accountFriendlyName\":\"" + "" + "\"," +
                                    "\"pushID\":\"" + escapeJson(pushID) + "\"," +
                                    "\"dev\":\"" + isDev + "\"" +
                                    "}";


                    Crashlytics.log(Log.INFO, "MSSMAdapter", "Sending JSON request: " + updatePushURL + " - " + jsonPayload);
                    sendJSONRequest(updatePushURL, jsonPayload);
                }

                catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to " + updatePushURL + " : " + e.getMessage());
                    Crashlytics.logException(e);
                }
            }

        }.start();
    }

    public static AccountInfoResponse getAccountInfo(String accountFriendlyName)
    {
        AccountInfoResponse accountInfoResponse = new AccountInfoResponse();

        try {
            String jsonPayload =
                "{" +
                    "\"friendlyName\":\"" + escapeJson(accountFriendlyName) + "\"," +
                    "\"appUID\":\"" + appUID + "\"" +
                "}";

            // Parsing runs even after a failed send, and the parser then records the connectivity
            // text as an unsuccessful result.
            String jsonResponse = sendJSONRequest(getAccountInfoURL, jsonPayload);
            accountInfoResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ getAccountInfoURL + " : " + e.getMessage());
            Crashlytics.logException(e);
        }

        return accountInfoResponse;

    }

    public static GetMetaDataResponse getAccountMetaData(String accountFriendlyName)
    {
        GetMetaDataResponse metaResponse = new GetMetaDataResponse();

        try {
            String jsonPayload =
                    "{" +
                            "\"accountFriendlyName\":\"" + escapeJson(accountFriendlyName) + "\"," +
                            "\"appUID\":\"" + appUID + "\"" +
                            "}";

            String jsonResponse = sendJSONRequest(getAccountMetaURL, jsonPayload);
            metaResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ getAccountMetaURL + " : " + e.getMessage());
            Crashlytics.logException(e);
        }

        return metaResponse;

    }

    public static GetSettingsResponse getSettings(String accountFriendlyName)
    {
        GetSettingsResponse settingsResponse = new GetSettingsResponse();

        try {
            String jsonPayload =
                    "{" +
                            "\"accountFriendlyName\":\"" + escapeJson(accountFriendlyName) + "\"," +
                            "\"appUID\":\"" + appUID + "\"" +
                            "}";

            String jsonResponse = sendJSONRequest(getSettingsURL, jsonPayload);
            settingsResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ getSettingsURL + " : " + Log.getStackTraceString(e));
            Crashlytics.logException(e);
        }

        return settingsResponse;

    }



    public static SetDeviceEventResponse setDeviceEvent(DeviceEventTypeEnum eventType, String hardwareID, String notificationInstanceID, String value, double lat, double lon)
    {
        SetDeviceEventResponse setDeviceEventResponse = new SetDeviceEventResponse();

        try {

            // Unlike the other requests, this payload is built with JsonWriter, which escapes
            // strings itself, so escapeJson is not used here.
            StringWriter stringWriter = new StringWriter();
            JsonWriter writer = new JsonWriter(stringWriter);

            writer.beginObject();
            writer.name("deviceEventType").value(eventType.getEventID());
            writer.name("hardwareID").value(hardwareID);
            writer.name("notificationInstanceID").value(notificationInstanceID);
            writer.name("appUID").value(appUID);
            writer.name("value").value(value);
            // lat and lon are written as JSON numbers. JsonWriter rejects NaN or infinite values
            // with an exception, which lands in the outer catch and leaves the response
            // unsuccessful.
            writer.name("lat").value(lat);
            writer.name("lon").value(lon);
            writer.endObject();

            String jsonPayload = stringWriter.toString();
            try{
                stringWriter.close();} catch (Exception e2){Crashlytics.log(Log.ERROR, "MSSMAdapter", "Error closing jsonWriter");}




            Crashlytics.log(Log.INFO, "MSSMAdapter", "SetDeviceEvent: " + jsonPayload);


            String jsonResponse = sendJSONRequest(setDeviceEventURL, jsonPayload);
            // If the send fails, the reply lacks SetDeviceEventResult, so isSuccesfull stays false
            // and errorDescription explains why.
            setDeviceEventResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ setDeviceEventURL + " : " + e.getMessage());
            Crashlytics.logException(e);
        }

        return setDeviceEventResponse;

    }

    public static GetWelcomeResponse getWelcomeMessages(String accountFriendlyName)
    {
        GetWelcomeResponse getWelcomeResponse = new GetWelcomeResponse();

        try {
            String jsonPayload =
                "{" +
                    "\"accountFriendlyName\":\"" + escapeJson(accountFriendlyName) + "\"," +
                    "\"appUID\":\"" + appUID + "\"," +
                    "\"deviceType\":\"" + 2 + "\"" +
                "}";

            String jsonResponse = sendJSONRequest(getWelcomeMessagesURL, jsonPayload);
            getWelcomeResponse.parseJSON(jsonResponse);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred connecting to "+ getWelcomeMessagesURL + " : " + e.getMessage());
            Crashlytics.logException(e);
        }

        return getWelcomeResponse;

    }



    /**
     * Posts the payload and returns the whole reply body as text, or the fixed text Network
     * Connectivity Issues on any exception. The parsers rely on that text lacking their wrapper
     * keys.
     */
    private static String sendJSONRequest(String url, String payLoad)
    {
        HttpURLConnection connection;
        String response = "";

        try
        {
            // Create connection
            URL gotoURL = new URL(url );
            // getBytes uses the platform default charset, and Content-Length is set from the byte
            // count, not the character count, so it matches the bytes actually written.
            byte[] postData = payLoad.getBytes();

            connection = (HttpURLConnection) gotoURL.openConnection();
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects( true );
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));

            connection.setUseCaches( false );

            // send request
            DataOutputStream wr = new DataOutputStream (
                    connection.getOutputStream());
            wr.write(postData);

            // Get Response
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder jsonString = new StringBuilder();

            int character;
            // Reads one character at a time until read returns -1 at the end of the stream.
            while ((character = in.read()) >= 0) {
                jsonString.append((char) character);
            }

            response = jsonString.toString();

        }
        catch (Exception e) {
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Exception occurred sending '" + payLoad + "' to " + url ) ;
            Crashlytics.logException(e);
            response = "Network Connectivity Issues";

        }

        return response;

    }

    /**
     * The "storageConnectionString" preference overrides the placeholder connection string.
     */
    public static String getStorageConnectionString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("storageConnectionString", storageConnectionString);
    }

    public static String getHardwareID(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns null when setHardwareID has never stored an ID.
        String hardwareID = sharedPreferences.getString(devIDString, null);
        Crashlytics.log(Log.ERROR, "MSSMAdapter", "Returning HWID '" + hardwareID);
        return hardwareID;
    }

    public static void setHardwareID(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // ANDROID_ID can be null. In that case nothing is saved and any ID stored earlier stays.
        String hardwareID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if(hardwareID != null)
        {
            // save the important bits
            Crashlytics.log(Log.ERROR, "MSSMAdapter", "Saving HWID '" + hardwareID );
            sharedPreferences.edit().putString(devIDString, hardwareID).apply();
        }


    }


}
