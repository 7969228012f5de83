/*
 * Realm-stored record of one received notification: its text fields, local paths to HTML, audio
 * and icon files, sent and received dates, status flags, a link to its account and its list of
 * messages. Realm persists the private fields, and the accessors only read and write them.
 * NotificationSectionAdapter groups these records into sections by getAccount(), and uses
 * getAccountID() for the header's delete button when that link is null.
 */
package com.mivodor.mobile.android.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NotificationObject extends RealmObject {
    /**
     * Realm primary key: the value must be unique across stored records of this class, and Realm
     * indexes it for lookups.
     */
    @PrimaryKey
    private String instanceID;
    private String title;
    private String description;
    private String body;
    private String prompt;
    private String htmlFilePath;
    private String audioFilePath;
    private String iconFilePath;
    /**
     * Two separate timestamps, one for when the notification was sent and one for when it was
     * received.
     */
    private Date dateReceived;
    private Date dateSent;
    /**
     * Status flags; on a newly constructed object each one is false until its setter is called.
     */
    private boolean isAckRequired;
    private boolean isMsgTrackingRequired;
    private boolean isViewed;
    private boolean isConfirmed;
    private boolean isDeleted;
    private boolean isReplied;
    /**
     * Realm link to the owning account. It may be null, and the section adapter then files the
     * record under "Default Section" and shows an empty header title.
     */
    private AccountObject account;
    /**
     * Plain numeric account id kept beside the link. It is not updated by setAccount, so the two
     * can disagree unless callers set both.
     */
    private int accountID;
    /**
     * To-many Realm relation. On an object not yet stored in Realm it is null until setMessages is
     * called.
     */
    private RealmList<MessageObject> messages;

    /**
     * Realm needs a public no-argument constructor to create instances of model classes, so this
     * stays even though it is empty.
     */
    public NotificationObject()
    {

    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    public void setHtmlFilePath(String htmlFilePath) {
        this.htmlFilePath = htmlFilePath;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isAckRequired() {
        return isAckRequired;
    }

    public void setIsAckRequired(boolean isAckRequired) {
        this.isAckRequired = isAckRequired;
    }

    public boolean isMsgTrackingRequired() {
        return isMsgTrackingRequired;
    }

    public void setIsMsgTrackingRequired(boolean isMsgTrackingRequired) {
        this.isMsgTrackingRequired = isMsgTrackingRequired;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setIsViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isReplied() {
        return isReplied;
    }

    public void setIsReplied(boolean isReplied) {
        this.isReplied = isReplied;
    }

    public AccountObject getAccount() { return account; }

    public void setAccount(AccountObject account) { this.account = account; }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    /**
     * Replaces the whole list reference rather than adding to the existing list.
     */
    public void setMessages(RealmList<MessageObject> value) {
        this.messages = value;
    }

    public RealmList<MessageObject> getMessages() {
        return messages;
    }
}
