/*
 * Holds the info payload of a nickname response, a RandomInfo whose single field is read from the
 * nickname key. Both the outer and the inner class have setters, so the object can also be built
 * by hand.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RandomNickNameResult extends BaseData {
    @SerializedName("info")
    private RandomInfo mInfo;

    public RandomInfo getInfo() {
        return mInfo;
    }

    public void setInfo(RandomInfo info) {
        mInfo = info;
    }

    public static class RandomInfo implements Serializable {
        @SerializedName("nickname")
        private String mNickName;

        public String getNickName() {
            return mNickName;
        }

        public void setNickName(String name) {
            mNickName = name;
        }
    }
}
