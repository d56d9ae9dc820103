/*
 * Decides whether the device is one of three related phone brands and also has a known account app
 * installed or a brand ROM property set, and reads the package version codes and system properties
 * that decision needs. getPhoneBrand works out the brand from Build.BRAND, a sub-brand property
 * read by reflection and a system feature, and caches it in sPhoneBrand. The three is...Brand
 * checks read that cache. isOplusBrandsPhone then runs the brand test, getUserCenterVersionCode
 * and getMobileRomVersion in turn, and stops at the first one that settles the answer.
 */
package com.nearme.game.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.nearme.plugin.framework.LogUtils;

import java.lang.reflect.Method;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    /**
     * Key passed to XORUtils.encrypt to turn the stored package names back into real ones; only
     * its low eight bits affect the result, because each XORed value is cast to byte.
     */
    public static final int XOR_KEY = 8;

    /**
     * These six fields hold XOR-encoded names and are public and non-final, so
     * getUserCenterVersionCode probes whatever values they hold when it runs.
     */
    public static String PACKAGE_NAME_UC = "";
    public static String PACKAGE_NAME_UC_HT = "";
    public static String PACKAGE_NAME_NEW_ACCOUNT = "";
    public static String PACKAGE_NAME_OPUSERCENTER = "";
    public static String PACKAGE_NAME_NEW_OPS_ACCOUNT = "";
    public static String PACKAGE_NAME_NEW_USERCENTER = "";

    public static int getVersionCode(Context context, String unEncryptPack) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            // A flags value of 0 asks for no extra package data; only versionCode is read.
            PackageInfo packageInfo = packageManager.getPackageInfo(unEncryptPack, 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            LogUtils.error(TAG, "getVersionCode",e);
        }

        return versionCode;
    }

    // Package names are stored XOR-encoded and decoded with XOR_KEY before lookup.
    public static int getUserCenterVersionCode(Context context) {
        // Candidates are tried in a fixed order and the first positive version code wins; changing
        // the order changes which app's version is reported when several are installed.
        int versionCode = getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_NEW_ACCOUNT, XOR_KEY));
        if (versionCode > 0) {
            return versionCode;
        }
        versionCode = getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_UC_HT, XOR_KEY));
        if (versionCode > 0) {
            return versionCode;
        }
        versionCode = getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_OPUSERCENTER, XOR_KEY));
        if (versionCode > 0) {
            return versionCode;
        }
        versionCode = getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_NEW_USERCENTER, XOR_KEY));
        if (versionCode > 0) {
            return versionCode;
        }
        versionCode = getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_NEW_OPS_ACCOUNT, XOR_KEY));
        if (versionCode > 0) {
            return versionCode;
        }
        // The last candidate's result is returned as is, so 0 here means none of the six names
        // resolved to an installed package.
        return getVersionCode(context, XORUtils.encrypt(PACKAGE_NAME_UC, XOR_KEY));
    }



    public static final String BRAND_OPPO = "OPPO";
    public static final String BRAND_REALME = "realme";
    public static final String BRAND_ONEPLUS = "OnePlus";
    public static String sPhoneBrand;
    public static final String ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";

    public static String getBuildBrand() {
        return Build.BRAND;
    }

    private static String getSubBrand() {
        String ret = "";
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; a
            // failure to find the class or method, or to invoke it, is logged and yields "".
            Class<?> systemProperties = Class.forName(ANDROID_OS_SYSTEM_PROPERTIES);
            Method methodGet = systemProperties.getMethod("get", String.class, String.class);
            // get(key, default) is static, so the receiver argument is ignored; an unset property
            // returns the "" default.
            return (String) methodGet.invoke(systemProperties, "ro.product.brand.sub", "");
        } catch (Exception e) {
            LogUtils.log(TAG, "getSubBrand", e);
        }
        return ret;
    }

    public static String getPhoneBrand(Context context) {
        // Returns the result of an earlier call; if the brand resolved to an empty string, the
        // cache stays empty and the lookup runs again on every call.
        if (!TextUtils.isEmpty(sPhoneBrand)) {
            return sPhoneBrand;
        }
        String brand = getBuildBrand();
        LogUtils.log(TAG, "getPhoneBrand::brand = " + brand);
        String phoneBrand = "";
        // A device reporting BRAND_OPPO is relabelled as BRAND_REALME when its sub-brand property
        // says so; e.g. brand "OPPO" with sub-brand "realme" caches "realme", so isOpBrand then
        // returns false.
        if (BRAND_OPPO.equalsIgnoreCase(brand)) {
            String subBrand = getSubBrand();
            if (!BRAND_REALME.equalsIgnoreCase(subBrand)) {
                phoneBrand = brand;
            } else {
                phoneBrand = subBrand;
            }
        } else if (BRAND_REALME.equalsIgnoreCase(brand)) {
            phoneBrand = brand;
        } else if (BRAND_ONEPLUS.equalsIgnoreCase(brand)) {
            phoneBrand = brand;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // For other brands, on API 24 and later a declared system feature marks the
                    // device as BRAND_ONEPLUS; Throwable is caught so any failure here just leaves
                    // phoneBrand empty.
                    if (context.getPackageManager().hasSystemFeature("com.oneplus.mobilephone")) {
                        phoneBrand = BRAND_ONEPLUS;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Brands that match no case fall back to the raw Build.BRAND, so the cache holds either
        // one of the constants or whatever the build reports.
        sPhoneBrand = TextUtils.isEmpty(phoneBrand) ? brand : phoneBrand;
        return sPhoneBrand;
    }


    public static boolean isOpBrand(Context context) {
        // The comparison ignores case, so a cached "oppo" still matches BRAND_OPPO.
        String brand = TextUtils.isEmpty(sPhoneBrand) ? getPhoneBrand(context) : sPhoneBrand;
        return BRAND_OPPO.equalsIgnoreCase(brand);
    }

    public static boolean isOnePlusBrand(Context context) {
        String brand = TextUtils.isEmpty(sPhoneBrand) ? getPhoneBrand(context) : sPhoneBrand;
        return BRAND_ONEPLUS.equalsIgnoreCase(brand);
    }

    public static boolean isRealmeBrand(Context context) {
        String brand = TextUtils.isEmpty(sPhoneBrand) ? getPhoneBrand(context) : sPhoneBrand;
        return BRAND_REALME.equalsIgnoreCase(brand);
    }

    public static boolean isAboveAndroidR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return false;
    }

    public static String getMobileRomVersion() {
        String ret = "";
        try {
            Class<?> systemProperties = Class.forName(ANDROID_OS_SYSTEM_PROPERTIES);
            Method methodGet = systemProperties.getMethod("get", String.class, String.class);
            // The newer ROM property is tried only on API 30 and later, inside its own try, so a
            // failure there still reaches the older property below.
            if (isAboveAndroidR()){
                try {
                    ret = (String) methodGet.invoke(systemProperties, "ro.build.version.oplusrom", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
             }
            // Falls back to the older property when the newer one is empty or unset, and always
            // reads it below API 30.
            if (TextUtils.isEmpty(ret)) {
                ret = (String) methodGet.invoke(systemProperties, "ro.build.version.opporom", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean isOplusBrandsPhone(Context context) {
        boolean isThreeBrandsPhone = isOpBrand(context) || DeviceUtil.isOnePlusBrand(context) || DeviceUtil.isRealmeBrand(context);
        // Stage one: devices not of the three brands are rejected without probing packages or
        // properties.
        if (!isThreeBrandsPhone) {
            LogUtils.log(TAG, "isThreeBrandsPhone2,!isThreeBrandsPhone()");
            return false;
        } else if (getUserCenterVersionCode(context) > 0) {
            LogUtils.log(TAG, "isThreeBrandsPhone2,getUserCenterVersionCode");
            return true;
        } else {
            // Stage three: a non-empty ROM version also qualifies; a matching brand with neither
            // returns false.
            String mobileRomVersion = getMobileRomVersion();
            if (!TextUtils.isEmpty(mobileRomVersion)) {
                LogUtils.log(TAG, "isThreeBrandsPhone2,getMobileRomVersion = " + mobileRomVersion);
                return true;
            } else {
                LogUtils.log(TAG, "isThreeBrandsPhone2,isThreeBrandsPhone is true, but no account");
                return false;
            }
        }
    }
}
