/*
 * Wraps the JSON object under the info key, which holds three counts that arrive as strings and
 * are exposed as ints. Each getter parses its stored string through NumberUtils.toInt on every
 * call. Each setter turns the int back into text, so a value set here is kept in the same string
 * form that Gson reads and writes.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;
import com.mellatec.common.lib.utils.NumberUtils;

import java.io.Serializable;

public class NewDataInfoResult extends BaseData{
    @SerializedName("info")
    private NewDataInfo mNewDataInfo;

    public NewDataInfo getNewDataInfo() {
        return mNewDataInfo;
    }

    public void setNewDataInfo(NewDataInfo dataInfo) {
        mNewDataInfo = dataInfo;
    }

    public static class NewDataInfo implements Serializable {
        @SerializedName("newclassmsg")
        private String mNewClassMessage;
        @SerializedName("newmsg")
        private String mNewMessage;
        @SerializedName("newfocus")
        private String mNewFocus;

        public int getNewClassMessage() {
            return NumberUtils.toInt(mNewClassMessage);
        }

        /**
         * Uses String.valueOf where the other two setters use NumberUtils.toString; either way the
         * number is stored as text.
         */
        public void setNewClassMessage(int entry) {
            mNewClassMessage = String.valueOf(entry);
        }

        public int getNewMessage() {
            return NumberUtils.toInt(mNewMessage);
        }

        public void setNewMessage(int entry) {
            mNewMessage = NumberUtils.toString(entry);
        }

        public int getNewFocus() {
            return NumberUtils.toInt(mNewFocus);
        }

        public void setNewFocus(int entry) {
            mNewFocus = NumberUtils.toString(entry);
        }

    }
}
