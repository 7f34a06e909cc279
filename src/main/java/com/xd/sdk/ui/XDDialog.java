/*
 * A kit dialog built with the "dialog" style, plus a findViewById by name that goes through
 * Res.id.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** A frameless kit dialog whose views are looked up by name. */
public class XDDialog extends Dialog {
    public XDDialog(Context context) {
        super(context, Res.style("dialog"));
    }

    public View findViewById(String name) {
        return findViewById(Res.id(name));
    }
}
