/*
 * Realm record holding a string key, value and type attached to one AccountObject, with only plain
 * getters and setters.
 */
package com.mivodor.mobile.android.db;

import io.realm.RealmObject;

public class MetaDataObject extends RealmObject {

    private String key;
    private String value;
    private String type;
    private AccountObject account;


    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setAccount(AccountObject account) {
        this.account = account;
    }

    public AccountObject getAccount() {
        return this.account;
    }


}
