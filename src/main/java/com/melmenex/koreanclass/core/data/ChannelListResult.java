package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelListResult extends BaseData {

    @SerializedName("info")
    private ChannelListInfo mChannelListInfo;

    public ChannelListInfo getChannelListInfo() {
        return mChannelListInfo;
    }

    public static class ChannelListInfo implements Serializable {

        @SerializedName("list")
        private List<ChannelInfo> mChannelInfos = new ArrayList<ChannelInfo>();

        public List<ChannelInfo> getChannelInfos() {
            return mChannelInfos;
        }
    }
}
