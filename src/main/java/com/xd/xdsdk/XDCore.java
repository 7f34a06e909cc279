/*
 * A single instance that holds what XDPlatform.init and openLogin store: the app ids and the
 * game's result listener.
 */
package com.xd.xdsdk;

/**
 * Configuration given by the game at init, and the game's listener.
 */
public class XDCore {
    private static final XDCore INSTANCE = new XDCore();

    /**
     * Package-private, so only classes in com.xd.xdsdk can write these; the ids stay "" until init
     * runs.
     */
    String appId = "";
    String wxAppId = "";
    String qqAppId = "";
    OnResultListener retInfo;
    /**
     * Static, unlike the fields above, and changed only through setEmulatorPay.
     */
    private static boolean emulatorPay = false;

    public static XDCore getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    public OnResultListener getRetInfo() {
        return retInfo;
    }

    /** Never null: "" when the game gave no WeChat app id. */
    public static String getWXAppId() {
        return INSTANCE.wxAppId;
    }

    /** Never null: "" when the game gave no QQ app id. */
    public static String getQqAppId() {
        return INSTANCE.qqAppId;
    }

    /** True when the game runs on a PC emulator: QQ and WeChat then log in through web pages in the kit. */
    public static boolean isEmulatorPay() {
        return emulatorPay;
    }

    public static void setEmulatorPay(boolean emulatorPay) {
        XDCore.emulatorPay = emulatorPay;
    }
}
