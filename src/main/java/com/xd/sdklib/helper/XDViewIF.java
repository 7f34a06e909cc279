/*
 * Declares the login-related screens an implementation must show, from login and registration to
 * user center, server list and binding, with overloads taking an AnimationEnum start point or
 * flags.
 */
package com.xd.sdklib.helper;

//登录相关界面的展示接口
public interface XDViewIF {
    public void showLogin() ;

    public void showLogin(AnimationEnum startAt);

    public void showRegister(Boolean isFromBindView);

    public void showUserCenter();

    public void showUserCenter(AnimationEnum startAt);

    public void showServerList();

    public void showQQLogin(Boolean isFromBindView) ;

    public void showVCLogin(Boolean isFromBindView);

    public void showBind(final boolean hasBack) ;

    public void showBind(AnimationEnum startAt, final boolean hasBack);
}
