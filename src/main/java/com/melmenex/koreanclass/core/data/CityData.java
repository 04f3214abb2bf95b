/*
 * Serializable city entry that Gson reads from "city_id" and "city_name"; it has only getters, so
 * only deserialization sets its values.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CityData implements Serializable {

	@SerializedName("city_id")
	private int mId;

	@SerializedName("city_name")
	private String mName;

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
