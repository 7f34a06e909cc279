/*
 * Direction tags that choose a page transition.
 */
package com.xd.sdklib.helper;

/** How a page enters: PUSH slides in from the right, POP from the left. */
public enum AnimationEnum {
    PUSH,
    POP
}
