/*
 * Serializable record of one balance entry holding an id, a user id, a float balance, a type, a
 * description and an add time. Gson maps it from JSON keys, and its public setters also let code
 * build an instance by hand.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IncomeInfo implements Serializable {

    @SerializedName("id")
    private int mId;
    @SerializedName("userid")
    private String mUserId;
    /**
     * A float holds only about seven significant decimal digits. A balance such as 1234567.89
     * cannot be stored exactly and reads back as 1234567.9.
     */
    @SerializedName("balance")
    private float mBalance;
    @SerializedName("type")
    private int mType;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("add_time")
    private long mAddTime;

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public float getBalance() {
        return mBalance;
    }

    public int getType() {
        return mType;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getAddTime() {
        return mAddTime;
    }

    /**
     * There is a setter for each field, so an instance filled in code serializes with the same
     * JSON keys as one parsed from JSON.
     */
    public void setId(int id) {
        this.mId = id;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void setBalance(float balance) {
        this.mBalance = balance;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setAddTime(long addTime) {
        this.mAddTime = addTime;
    }
}
