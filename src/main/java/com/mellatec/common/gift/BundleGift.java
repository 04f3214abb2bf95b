/*
 * A gift that also holds an ordered list of contained gifts with their counts, plus free-text
 * price and extra info. The base id, res, name and price describe the bundle itself.
 */
package com.mellatec.common.gift;

import java.util.ArrayList;
import java.util.List;

public class BundleGift extends Gift {

    /**
     * Returned as is by getBundleGiftMetas, so callers see and can change the live list; add
     * appends without merging duplicates.
     */
    private List<BundleGiftMeta> mBundleGiftMetas = new ArrayList<BundleGiftMeta>();
    private String mPriceInfo;
    private String mExtraInfo;

    public BundleGift(long id, int res, String name, int price) {
        super(id, res, name, price);
    }

    public void add(Gift gift,int num) {
        mBundleGiftMetas.add(new BundleGiftMeta(gift,num));
    }

    public void setPriceInfo(String priceInfo) {
        mPriceInfo = priceInfo;
    }

    public void setExtraInfo(String extraInfo) {
        mExtraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public String getPriceInfo() {
        return mPriceInfo;
    }

    public List<BundleGiftMeta> getBundleGiftMetas() {
        return mBundleGiftMetas;
    }

    /**
     * Pairs one contained gift with its count.
     */
    public static class BundleGiftMeta {
        private int mNum;
        public Gift mGift;
        public BundleGiftMeta(Gift gift,int num) {
            mGift = gift;
            mNum = num;
        }

        public Gift getGift() {
            return mGift;
        }

        public int getNum() {
            return mNum;
        }
    }

}
