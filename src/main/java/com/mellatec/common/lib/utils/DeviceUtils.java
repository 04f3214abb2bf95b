/*
 * Reads device identifiers and package version data from Android system services, and turns
 * version strings into numbers or comparable parts. getDeviceID falls back to getWifiMacAddress,
 * which removes separators from the MAC and passes it through SecurityUtils.TEA.encrypt. Most
 * lookup failures are printed and replaced by an empty string, -1 or 0 rather than thrown. The two
 * telephony methods reject a null Context with IllegalArgumentException.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtils {

    private DeviceUtils() {

    }


    /**
     * 获取手机的唯一标识
     * 
     * @param aContext 上下文
     * @return String 手机IMEI
     */
    public static String getDeviceID(Context aContext) {
        if (aContext == null) {
            throw new IllegalArgumentException("cx can't be null");
        }
        // Any Throwable from either lookup is printed and swallowed. If the device ID lookup fails
        // or gives nothing, the Wi-Fi fallback is used; if that throws too, the result is empty.
        String uid = "";
        try {
            TelephonyManager tm =  (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
            uid = tm.getDeviceId();
        } catch (Throwable te) {
            te.printStackTrace();
        }
        //如果没有IMEI,使用Wifi的MAC地址
        if(TextUtils.isEmpty(uid)){
            try {
                uid = getWifiMacAddress(aContext);
            } catch (Throwable te) {
                te.printStackTrace();
                uid = "";
            }
        }
        return uid;
    }

    /**
     * 获取手机插卡唯一标识
     * 
     * @param aContext 上下文
     * @return String 手机IMSI
     */
    public static String getIMSI(Context aContext) {
        if (aContext == null) {
            throw new IllegalArgumentException("cx can't be null");
        }
        String uid = "";
        try {
            TelephonyManager tm = 
                    (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            // Because uid starts empty and a null IMSI is mapped to "", this method never returns
            // null.
            uid = imsi == null ? "" : imsi;
        } catch (Throwable te) {
            te.printStackTrace();
        }
        return uid;
    }

    /**
     * get client version name of the package
     */
    public static String getVersion(Context context, String packageName) {
        String ret = "";
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return ret;
        }
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 256);
            if (info != null) {
                // The result is versionName as stored; "" is returned only when there is no
                // manager or the package is not found.
                ret = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }        
        return ret;
    }


    /**
     * get versionCode of the package client
     * 
     * @param aContext application context
     * @param aPackageName package name
     * @return version code
     * 
     */
    public static int getVersionCode(Context aContext, String aPackageName) {
        // -1 signals either a missing PackageManager or an unknown package.
        int ret = -1;
        PackageManager manager = aContext.getPackageManager();
        if (manager == null) {
            return ret;
        }
        try {
            PackageInfo info = manager.getPackageInfo(aPackageName, 256);
            ret = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }    


    /**
     * 得到Wifi的MAC地址
     * 
     * @param aContext 上下文
     * @return Wifi的MAC地址
     */
    public static String getWifiMacAddress(Context aContext) {
        WifiManager wifi = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        if (mac != null) {
            StringBuilder builder = new StringBuilder();
            // Both colon and hyphen separators are dropped, so only the hex characters reach the
            // encryption step.
            for (int i = 0; i < mac.length(); i++) {
                char c = mac.charAt(i);
                if (c != '-' && c != ':') {
                    builder.append(c);
                }
            }
            // The encrypted form is returned, not the raw MAC, so getDeviceID's fallback also
            // yields the encrypted value.
            String encrypt = SecurityUtils.TEA.encrypt(builder.toString());
            return encrypt;
        } else {
            return "";
        }
    }
    
    /**
     * 获取版本号：去掉'.'后转换为整数，失败返回0
     * @param versionName 版本名
     * @return 版本号
     */
    public static int convertVersionNameToInt(String versionName){
        // All dots are removed and the rest is parsed, so "2.3.1" gives 231. Non-digit characters,
        // or digits too long for an int, make parseInt throw, and the result stays 0.
        int ret = 0;
        if (!TextUtils.isEmpty(versionName)) {
            StringBuilder stringBuffer = new StringBuilder();
            int nLen = versionName.length();
            char a ;
            for (int i = 0; i < nLen; i++) {
                a = versionName.charAt(i);
                if (a != '.') {
                    stringBuffer.append(a);
                }
            }
            String szCode = stringBuffer.toString();
            try {
                ret = Integer.parseInt(szCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * 比较版本字符串中第一个"."后至少8位数字的部分
     * 
     * @param src 第一个版本字符串
     * @param dst 第二个版本字符串
     * @return 返回0标识相同的版本号,如果src 大于 dst， 返回正整数
     */
    public static int versionCompare(String src, String dst) {
        int ret = 0;
        // A null on either side returns 0, the same result as equal versions.
        if (src != null && dst != null) {
            // Only the first match of a dot followed by eight or more digits counts, and it keeps
            // the leading dot. If neither string matches, both parts are "" and the result is 0.
            // If only one matches, that one compares greater.
            Pattern pattern = Pattern.compile("\\.\\d{8,}");
            Matcher mSrc = pattern.matcher(src);
            Matcher mDst = pattern.matcher(dst);
            String sszSrc = "";
            String sszDst = "";
            if (mSrc.find()) {
                sszSrc = mSrc.group();
            }
            if (mDst.find()) {
                sszDst = mDst.group();
            }
            // The comparison is by characters, not by numeric value. ".20000000" against
            // ".100000000" gives a positive result, since '2' is greater than '1'. Equal prefixes
            // of different lengths compare by length.
            ret = sszSrc.compareTo(sszDst);
        }
        return ret;
    }
}
