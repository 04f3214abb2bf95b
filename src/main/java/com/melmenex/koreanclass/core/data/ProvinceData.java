/*
 * A province with its id, its name and the cities under it, read by Gson from prov_id, prov_name
 * and the citys array.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProvinceData implements Serializable {
    @SerializedName("prov_id")
    private int mId;

    @SerializedName("prov_name")
    private String mName;

    /**
     * Empty by default, so a province with no citys key yields an empty city list rather than
     * null.
     */
    @SerializedName("citys")
    private List<CityData> mCityDatas = new ArrayList<>();

    public ProvinceData(){

    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public List<CityData> getCityDatas() {
        return mCityDatas;
    }
}
