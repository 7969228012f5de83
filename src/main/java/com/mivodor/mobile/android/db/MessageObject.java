/*
 * Realm-stored entry in a notification's message history, holding a numeric type code, text,
 * timestamp, soft-delete flag and a link back to the owning NotificationObject.
 */
package com.mivodor.mobile.android.db;

import io.realm.RealmObject;

import java.util.Date;

public class MessageObject extends RealmObject {

    /**
     * Codes kept in the int type field through getValue(). Because that field is a plain int,
     * setType accepts any number, not only these codes.
     */
    public enum Type {
        TEXT(0),
        VIDEO(1),
        PHOTO(2),
        CONFIRM(3),
        RECEIVED(4);

        private final int value;
        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    private int type;
    private String text;
    /**
     * Soft-delete flag. deleteNotification sets it on every message of a notification being
     * deleted.
     */
    private boolean isDeleted;
    private Date date;
    private NotificationObject notification;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    public void setNotification(NotificationObject notification) {
        this.notification = notification;
    }

    public NotificationObject getNotification() {
        return this.notification;
    }

}
