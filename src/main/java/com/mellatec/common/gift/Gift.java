/*
 * Mutable value holding a gift's id, res, name and price, each with a getter and setter; the
 * constructor sets all four. BundleGift extends it, and GiftHelper maps ids to instances.
 */
package com.mellatec.common.gift;

public class Gift{
    private long mId;
    private String mName;
    private int mRes;
    private int mPrice;

    public Gift(long id, int res, String name, int price) {
        mId = id;
        mRes = res;
        mName = name;
        mPrice = price;
    }

    public String getName() {
        return mName;
    }

    public int getRes() {
        return mRes;
    }

    public int getPrice() {
        return mPrice;
    }

    public long getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRes(int res) {
        mRes = res;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public void setId(long id) {
        mId = id;
    }
}
