/*
 * Maps the info object onto UserInComeWrap, which holds the total balance as a float and the list
 * of IncomeInfo entries read from userbalance.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserIncomeResult extends BaseData {
    @SerializedName("info")
    private UserInComeWrap mUserInComeWrap;

    public UserInComeWrap getUserInComeWrap() {
        return mUserInComeWrap;
    }

    public static class UserInComeWrap implements Serializable {
        /**
         * Parsed directly into a float, so a missing total_balance leaves 0.
         */
        @SerializedName("total_balance")
        private float mTotal;
        /**
         * Starts empty, so a reply without userbalance still returns a non-null list from
         * getIncomeInfos.
         */
        @SerializedName("userbalance")
        private List<IncomeInfo> mIncomeInfos = new ArrayList<>();

        public float getTotal() {
            return mTotal;
        }

        public List<IncomeInfo> getIncomeInfos() {
            return mIncomeInfos;
        }

    }
}
