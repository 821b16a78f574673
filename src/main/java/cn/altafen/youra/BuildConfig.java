package cn.altafen.youra;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.altafen.youra";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cn";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.2.3";
    public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    public static final String UMENG_CHANNEL = "googleplay";
    public static final String UMENG_APPKEY_CN = "YOUR_UMENG_APPKEY_CN";
    public static final String UMENG_CHANNEL_CN = "official";
}
