/*
 * Realm model for a stored account: one row per server account, keyed by its id. It holds the
 * friendly name used to look it up, the addresses and settings copied from the server, and two
 * lists linking its registration fields and its notifications. Setters write through to the
 * database, so on a managed object they need an open write transaction.
 */
package com.mivodor.mobile.android.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-persisted account, keyed by the server's account id; it holds the server's addresses and
 * settings, the registration fields (metadata) and the account's notifications.
 */
public class AccountObject extends RealmObject {

    /**
     * Primary key: the server's account id; createObject must be given it, and Realm rejects a
     * second account with the same id.
     */
    @PrimaryKey
    private int id;
    /**
     * False from the time an account is added until registration with the server succeeds; several
     * queries pick only registered accounts.
     */
    private boolean registered;
    /**
     * The sign-up code the user entered; the server calls for this account are made with it.
     */
    private String friendlyName;
    private String companyName;
    private String baseAddress;
    private String brandingAddress;
    private String iconAddress;
    private String credential;
    /**
     * Copied as whole numbers from the ExpireDays and ExpireMessages settings; 0 until a setting
     * arrives.
     */
    private int expireDays;
    private int expireMessages;
    /**
     * Copied from the RequestAssistanceEnable setting; the first registered account with it on is
     * the one the assistance button uses.
     */
    private boolean requestAssistanceEnable;
    private String requestAssistanceButtonText;
    private boolean enableReply;
    /**
     * Registration fields in the order they were added; each field also points back to this
     * account.
     */
    private RealmList<MetaDataObject> metaData;
    private RealmList<NotificationObject> notifications;

    public int getId() {
        return id;
    }

    public boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    public void setBaseAddress(String baseAddress) {
        this.baseAddress = baseAddress;
    }

    public String getBrandingAddress() {
        return brandingAddress;
    }

    public void setBrandingAddress(String brandingAddress) {
        this.brandingAddress = brandingAddress;
    }

    public String getIconAddress() {
        return iconAddress;
    }

    public void setIconAddress(String iconAddress) {
        this.iconAddress = iconAddress;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public int getExpireDays() {
        return expireDays;
    }

    public void setExpireDays(int expireDays) {
        this.expireDays = expireDays;
    }

    public int getExpireMessages() {
        return expireMessages;
    }

    public void setExpireMessages(int expireMessages) {
        this.expireMessages = expireMessages;
    }

    public boolean getRequestAssistanceEnable() {
        return requestAssistanceEnable;
    }

    public void setRequestAssistanceEnable(boolean requestAssistanceEnable) {
        this.requestAssistanceEnable = requestAssistanceEnable;
    }

    public String getRequestAssistanceButtonText() {
        return requestAssistanceButtonText;
    }

    public void setRequestAssistanceButtonText(String requestAssistanceButtonText) {
        this.requestAssistanceButtonText = requestAssistanceButtonText;
    }

    public boolean getEnableReply() {
        return enableReply;
    }

    public void setEnableReply(boolean enableReply) {
        this.enableReply = enableReply;
    }

    public RealmList<MetaDataObject> getMetaData() {
        return metaData;
    }

    public RealmList<NotificationObject> getNotifications() {
        return notifications;
    }
}
