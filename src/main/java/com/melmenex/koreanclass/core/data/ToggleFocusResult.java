/*
 * Reply for a follow toggle: fav_type is kept as text in ToggleFollowInfo and read as an int
 * through NumberUtils, and setFollowStatus writes an int back as text. The outer setter lets a
 * caller replace the whole ToggleFollowInfo.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class ToggleFocusResult extends BaseData {
    @SerializedName("info")
    private ToggleFollowInfo mToggleFollowInfo;

    public ToggleFollowInfo getToggleFollowInfo() {
        return mToggleFollowInfo;
    }

    public void setToggleFollowInfo(ToggleFollowInfo toggleFollowInfo) {
        mToggleFollowInfo = toggleFollowInfo;
    }

    public static class ToggleFollowInfo implements Serializable {
        @SerializedName("fav_type")
        private String mFollowStatus;

        public int getFollowStatus() {
            return NumberUtils.toInt(mFollowStatus);
        }

        public void setFollowStatus(int isFollow) {
            mFollowStatus = NumberUtils.toString(isFollow);
        }
    }
}
