/*
 * Loads the province and city list from the app asset city_list.txt on a background task and
 * indexes it by id for lookups. init must be called first, and until its task finishes the lookups
 * and getProvinceList return null. Provinces whose ids are in MUNICIPALS keep no cities, so they
 * appear only in the province map.
 */
package com.melmenex.koreanclass.core;

import android.content.Context;

import com.melmenex.koreanclass.core.data.CityData;
import com.melmenex.koreanclass.core.data.ProvinceData;
import com.melmenex.koreanclass.core.data.ProvinceList;
import com.mellatec.common.lib.thread.TaskScheduler;
import com.mellatec.common.lib.utils.JSONUtils;
import com.mellatec.common.lib.utils.StringUtils;

import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * 城市数据的统一管理类
 */

public class CityManager {

    private static CityManager mInstance;

    public static CityManager instance() {
        if (mInstance == null) {
            synchronized (CityManager.class) {
                if (mInstance == null) {
                    mInstance = new CityManager();
                }
            }
        }
        return mInstance;
    }


    private ProvinceList mProvinceList; // 按省份分类的城市列表

    /**
     * Both maps keep the order of the parsed list, and an id that repeats keeps the last object
     * put.
     */
    private LinkedHashMap<Integer, ProvinceData> mProvinceMap = new LinkedHashMap<>();
    private LinkedHashMap<Integer, CityData> mCityMap = new LinkedHashMap<>();

    private CityManager() {}

    /**
     * 初始化,进行文件读取和加工
     */
    public void init(final Context context) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = context.getAssets().open("city_list.txt");
                    String jsonStr = StringUtils.stringFromInputStream(is);
                    mProvinceList = JSONUtils.fromJsonString(jsonStr, ProvinceList.class);

                    if (mProvinceList != null) {
                        for (ProvinceData data : mProvinceList) {
                            mProvinceMap.put(data.getId(), data);
                            // The city list of a municipal province is cleared before the city
                            // loop below reads getCityDatas again.
                            if (isMunicipal(data.getId())) {
                                data.getCityDatas().clear();
                            }

                            for (CityData city : data.getCityDatas()) {
                                mCityMap.put(city.getId(), city);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing asset or bad JSON, is only printed, and the
                    // maps keep whatever was put before it.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查找省份
     */
    public ProvinceData findProvince(int provinceId) {
        return mProvinceMap.get(provinceId);
    }

    /**
     * 查找对应城市
     */
    public CityData findCity(int cityId) {
        return mCityMap.get(cityId);
    }

    private static final int[] MUNICIPALS = {10, 11, 12, 13, 41, 42}; // 不再细分城市的省id

    /**
     * 是否是直辖市
     */
    public boolean isMunicipal(int provinceId) {
        // This is a linear scan of six ids: isMunicipal(11) returns true and isMunicipal(20)
        // returns false.
        boolean value = false;
        for (int id : MUNICIPALS) {
            if (id == provinceId) {
                value = true;
                break;
            }
        }
        return value;
    }

    public ProvinceList getProvinceList() {
        return mProvinceList;
    }

}
