/*
 * A single-method interface, so an anonymous class or lambda can supply the action.
 */
package com.xd.sdklib.helper;

/** What a page's back button does. */
public interface XDBackButtonHandle {
    void execute();
}
