/*
 * Feeds hand-written replies to each response parser of the mssm package and checks the fields or
 * flags each one exposes afterwards. Every input gets a fresh response object, so nothing carries
 * over from an earlier parse. The inputs are a SUCCESS reply, a reply with some other Result,
 * plain non-JSON text, cut-off JSON and list entries with missing keys. No input makes parseJSON
 * throw: failures show up in getResult or getErrorDescription, and data stays at its defaults.
 */
package com.mivodor.mobile.android.mssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each parser's SUCCESS, non-SUCCESS, unrelated and malformed replies. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    @Test
    public void accountInfoAndRegister() {
        AccountInfoResponse info = new AccountInfoResponse();
        // The Result here is lower-case "success", yet ID and company name are still read, so this
        // casing counts as success.
        info.parseJSON("{\"GetAccountInfoResult\":{\"Result\":\"success\",\"ID\":7,\"BaseURL\":\"b\",\"BrandingURL\":\"l\",\"CompanyName\":\"N\",\"IconURL\":\"i\"}}");
        assertEquals(7, info.getId());
        assertEquals("N", info.getCompanyName());
        info = new AccountInfoResponse();
        // Any other Result text is kept in getResult, and the ID stays 0 even though the reply
        // carries ID 7.
        info.parseJSON("{\"GetAccountInfoResult\":{\"Result\":\"Unknown account\",\"ID\":7}}");
        assertEquals("Unknown account", info.getResult());
        assertEquals(0, info.getId());
        info = new AccountInfoResponse();
        // Text that is not JSON comes back in getResult with "Unsuccessful: " put in front.
        info.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Network Connectivity Issues", info.getResult());
        info = new AccountInfoResponse();
        // JSON that stops after the key gives a different message, so cut-off replies and non-JSON
        // replies can be told apart.
        info.parseJSON("{\"GetAccountInfoResult\":");
        assertEquals("No Results from Server", info.getResult());

        RegisterResponse register = new RegisterResponse();
        // BrandingAddress comes out as getLogoAddress.
        register.parseJSON("{\"RegisterDeviceResult\":{\"Result\":\"SUCCESS\",\"BaseAddress\":\"b\",\"BrandingAddress\":\"l\",\"Credential\":\"c\"}}");
        assertEquals("c", register.getCredential());
        assertEquals("l", register.getLogoAddress());
        register = new RegisterResponse();
        // After a refusal the credential is the empty string rather than null, even though the
        // reply has "c".
        register.parseJSON("{\"RegisterDeviceResult\":{\"Result\":\"Refused\",\"Credential\":\"c\"}}");
        assertEquals("Refused", register.getResult());
        assertEquals("", register.getCredential());
        register = new RegisterResponse();
        register.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Network Connectivity Issues", register.getResult());
    }

    @Test
    public void metadataSettingsAndWelcomeLists() {
        GetMetaDataResponse metaData = new GetMetaDataResponse();
        // The list becomes a map from Key to Type, so B reads "number".
        metaData.parseJSON("{\"GetAccountMetadataResult\":{\"Result\":\"SUCCESS\",\"metaDataList\":[{\"Key\":\"A\",\"Type\":\"string\"},{\"Key\":\"B\",\"Type\":\"number\"}]}}");
        assertEquals("number", metaData.getMetaData().get("B"));
        metaData = new GetMetaDataResponse();
        // B has no Type, which ends parsing with an exception result, but A, read before it,
        // stays, so the map holds one entry.
        metaData.parseJSON("{\"GetAccountMetadataResult\":{\"Result\":\"SUCCESS\",\"metaDataList\":[{\"Key\":\"A\",\"Type\":\"string\"},{\"Key\":\"B\"}]}}");
        assertTrue(metaData.getResult().startsWith("Exception occurred parsing response"));
        assertEquals(1, metaData.getMetaData().size());
        metaData = new GetMetaDataResponse();
        metaData.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Network Connectivity Issues", metaData.getResult());

        GetSettingsResponse settings = new GetSettingsResponse();
        settings.parseJSON("{\"GetSettingsByAccountFriendlyNameResult\":{\"Result\":\"SUCCESS\",\"settingList\":[{\"Type\":\"ExpireDays\",\"Value\":\"3\"}]}}");
        assertEquals("ExpireDays", settings.getSettingsList().get(0).getType());
        assertEquals("3", settings.getSettingsList().get(0).getValue());
        settings = new GetSettingsResponse();
        // A SUCCESS reply with no settingList counts as a parse exception, not as an empty list.
        settings.parseJSON("{\"GetSettingsByAccountFriendlyNameResult\":{\"Result\":\"SUCCESS\"}}");
        assertTrue(settings.getResult().startsWith("Exception occurred parsing response"));
        settings = new GetSettingsResponse();
        // Without SUCCESS the list stays empty even though the reply contains one.
        settings.parseJSON("{\"GetSettingsByAccountFriendlyNameResult\":{\"Result\":\"Unknown account\",\"settingList\":[{\"Type\":\"ExpireDays\",\"Value\":\"3\"}]}}");
        assertTrue(settings.getSettingsList().isEmpty());

        GetWelcomeResponse welcome = new GetWelcomeResponse();
        // Guids keep their order from the reply.
        welcome.parseJSON("{\"GetWelcomeMsgByAcctFriendlyNameResult\":{\"Result\":\"SUCCESS\",\"msgGuidList\":[\"a\",\"b\"]}}");
        assertEquals(Arrays.asList("a", "b"), welcome.getMessageGuids());
        welcome = new GetWelcomeResponse();
        welcome.parseJSON("{\"GetWelcomeMsgByAcctFriendlyNameResult\":{\"Result\":\"Unknown account\",\"msgGuidList\":[\"a\"]}}");
        assertTrue(welcome.getMessageGuids().isEmpty());
        welcome = new GetWelcomeResponse();
        welcome.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Network Connectivity Issues", welcome.getResult());
    }

    @Test
    public void deviceEventAndPushTokenFlags() {
        SetDeviceEventResponse event = new SetDeviceEventResponse();
        // Only a JSON boolean is read as the flag.
        event.parseJSON("{\"SetDeviceEventResult\":true}");
        assertTrue(event.isSuccesfull());
        event = new SetDeviceEventResponse();
        event.parseJSON("{\"SetDeviceEventResult\":false}");
        assertFalse(event.isSuccesfull());
        event = new SetDeviceEventResponse();
        // An object with Result SUCCESS still gives false, and the error description stays empty.
        event.parseJSON("{\"SetDeviceEventResult\":{\"Result\":\"SUCCESS\"}}");
        assertFalse(event.isSuccesfull());
        assertEquals("", event.getErrorDescription());
        event = new SetDeviceEventResponse();
        // Unlike the other parsers, this one reports a fixed message for non-JSON text instead of
        // repeating that text.
        event.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Response from server did not contain the expected JSON", event.getErrorDescription());

        UpdatePushResponse push = new UpdatePushResponse();
        push.parseJSON("{\"UpdateTokenResult\":true}");
        assertTrue(push.isSuccesfull());
        push = new UpdatePushResponse();
        // A string value is not taken as true.
        push.parseJSON("{\"UpdateTokenResult\":\"maybe\"}");
        assertFalse(push.isSuccesfull());
        push = new UpdatePushResponse();
        push.parseJSON("Network Connectivity Issues");
        assertEquals("Unsuccessful: Network Connectivity Issues", push.getErrorDescription());
    }
}
