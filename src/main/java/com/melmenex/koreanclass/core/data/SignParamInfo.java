/*
 * Holds values read from JSON: class time and course hours as ints, invite price and price as
 * doubles, and the course name.
 */
package com.melmenex.koreanclass.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignParamInfo implements Serializable {
    @SerializedName("class_time")
    private int mClassTime;
    @SerializedName("course_hour")
    private int mCourseHour;
    /**
     * Both prices are doubles, so JSON numbers with a fractional part keep that part.
     */
    @SerializedName("invite_price")
    private double mInvitePrice;
    @SerializedName("price")
    private double mPrice;
    @SerializedName("course_name")
    private String mCourseName;

    public int getClassTime() {
        return mClassTime;
    }

    public int getCourseHour() {
        return mCourseHour;
    }

    public double getInvitePrice() {
        return mInvitePrice;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCourseName() {
        return mCourseName;
    }
}
