/*
 * Resolves kit resources by name with Resources.getIdentifier in the given context's package, so
 * the code needs no compiled ids of the host app. Every method returns 0 when no resource of that
 * name and type exists. The forms without a context need XDPlatform._context to be set first, or
 * getResources() is called on null.
 */
package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

/**
 * Resource ids looked up by name at run time, in the package of the game that embeds the kit. The
 * forms without a context use the game activity given to XDPlatform.init.
 */
public class Res {
    public static int layout(String name) {
        return layout(XDPlatform._context, name);
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(String name) {
        return get(XDPlatform._context, name, "id");
    }

    public static int style(String name) {
        return get(XDPlatform._context, name, "style");
    }

    public static int anim(String name) {
        return get(XDPlatform._context, name, "anim");
    }

    public static int color(String name) {
        return get(XDPlatform._context, name, "color");
    }

    public static int drawable(String name) {
        return get(XDPlatform._context, name, "drawable");
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
