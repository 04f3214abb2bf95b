/*
 * Base for Gson list responses whose info is an array of D. The list starts empty, so a reply
 * without info gives an empty list.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseListData<D extends Serializable> extends BaseData {

    @SerializedName("info")
    private ArrayList<D> mInfos = new ArrayList<D>();

    public ArrayList<D> getInfos() {
        return mInfos;
    }

    public void setInfos(ArrayList<D> infos) {
        mInfos = infos;
    }
}
