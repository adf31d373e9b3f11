package com.mediatek.ctrl.fota.common;

/**
* FOTA version info.
*/
public class FotaVersion {
    /**
     * Plain data holder: fields are public and set directly, starting as null or false.
     */
    public String mModuleString;
    public String mVersionString;
    public String mReleaseDateString;
    public String mBrandString;
    public String mPlatformString;
    public String mDownloadKeyString;
    /**
    * Device ID.
    */
    public String mDeviceIdString;
    /**
    * PIN code.
    */
    public String mPinCodeString;
    public String mDomainString;
    /**
    * Feature phone low power.
    */
    public boolean mIsFeaturePhoneLowPower;
}
