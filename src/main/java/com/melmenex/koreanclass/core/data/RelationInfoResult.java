/*
 * Holds the info payload of a relation list: a time value and the focuslist array of RelationInfo
 * entries. The time arrives as a string and is parsed to a long through NumberUtils on each
 * getTime call. setTime stores the long back as text.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class RelationInfoResult extends BaseData {
    @SerializedName("info")
    private RelationInfoWrap mRelationInfoWrap;

    public RelationInfoWrap getRelationInfoWrap(){
        return mRelationInfoWrap;
    }

    public void setRelationInfoWrap(RelationInfoWrap wrap){
        mRelationInfoWrap = wrap;
    }

    public static class RelationInfoWrap implements Serializable {
        @SerializedName("time")
        private String mTime;
        /**
         * Empty by default, so a missing focuslist key gives an empty list. setRelationInfos
         * stores the caller's list reference as given.
         */
        @SerializedName("focuslist")
        private ArrayList<RelationInfo> mRelationInfos = new ArrayList<RelationInfo>();

        public long getTime() {
            return NumberUtils.toLong(mTime);
        }

        public ArrayList<RelationInfo> getRelationInfos() {
            return mRelationInfos;
        }

        public void setTime(long time) {
            mTime = NumberUtils.toString(time);
        }

        public void setRelationInfos(ArrayList<RelationInfo> infos) {
            mRelationInfos = infos;
        }
    }
}
