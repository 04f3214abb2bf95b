package com.melmenex.koreanclass.app.course;

/**
 * Holds the teacher application while ApplyInfoActivity and ApplyPhotoActivity fill it in and
 * send it.
 */
public class ApplyCertActivity {

    public static String mName;
    public static int mLiveTime;
    public static String mJob;
    public static String mComment1;
    public static int mLiveProvId;
    public static int mLiveCityId;
    public static int mBirthProvId;
    public static int mBirthCityId;
    public static String mPhone;
    public static String mIDCardUrl;
    public static String mIDCardLocalPath;
}
