/*
 * Implements one full-screen-ish Android dialog that serves as the base for the SDK's account,
 * server-picker and recharge screens, swapping one inflated layout at a time into a fixed-size,
 * scaled container. Construction sizes the window from a fixed landscape or portrait design size,
 * scales the content down on non-tablets, and scrolls it to centre it when it is larger than the
 * screen. Screen methods call setView to replace the content, wire back and close buttons, then
 * call show. Most data arrives asynchronously through XDServerService and XDLoginService
 * callbacks, which fill the shared fields history, all, isSubmit and alifee that later click
 * handlers read. Static helpers open web pages through XDWebView or the browser and build alert
 * dialogs on the current activity.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract dialog; concrete screens come from subclasses, while the static helpers here are also
 * usable without an instance.
 */
public abstract class XDViewCore extends Dialog implements XDViewIF{
	/**
	 * The context passed to the constructor; isContextChanged compares callers against it by
	 * reference.
	 */
	public Context context_;
	
	/**
	 * Inner container found inside layoutall; every setView call empties it and adds the new
	 * screen, so only one screen is ever attached.
	 */
	protected LinearLayout layout;
	
	/**
	 * Taken from context_ in goonInit and used by setView to inflate each screen's layout.
	 */
	protected LayoutInflater mInflater;


	/**
	 * Root view set as the dialog content; goonInit scrolls it, not the inner layout, to centre
	 * oversized content.
	 */
	protected LinearLayout layoutall;
	
	/**
	 * Static, so every instance and the static getXDWindowSize share it, and each constructor call
	 * overwrites it with its own orientation.
	 */
	protected static Boolean isLandscape = false;
	/**
	 * Device display metrics, with width and height swapped by setScreenSize when the platform is
	 * in landscape.
	 */
	protected DisplayMetrics screenSize;

	/**
	 * Content scale factor, 1.0 on tablets and two thirds otherwise; the server-list code
	 * multiplies all its design units by it.
	 */
	protected float scale;
	
	/**
	 * Portrait variant; passes false, so getXDWindowSize will use the 435 by 495 design size.
	 */
	public XDViewCore(Context context) {
		super(context, Res.style("dialog"));
		goonInit(context, false);
	}
	
	/**
	 * Lets the caller choose the orientation, which selects the window design size through
	 * isLandscape.
	 */
	@SuppressLint("InflateParams")
	public XDViewCore(Context context,Boolean landscape){
		super(context, Res.style("dialog"));
		goonInit(context,landscape);
	}

	/**
	 * Shared construction path; the order matters because isLandscape must be set before
	 * getXDWindowSize is called and animStack must exist before any setView or dismiss.
	 */
	@SuppressLint("NewApi") private void goonInit(Context context, Boolean landscape){
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		animStack = new Stack<R.integer>();
		isLandscape = landscape;
		// Needs a context that is an Activity, because getDisplayMetrics casts it.
		screenSize = setScreenSize(getDisplayMetrics(context));
		Log.v("log", "screenSize = "+screenSize.toString());
        context_ = context;
		mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutall = (LinearLayout)mInflater.inflate(Res.layout("dialoglayout"), null);
		layout = (LinearLayout)layoutall.findViewById(Res.id("dialoglayout"));
		// Both the inner layout and, below, the window are sized by converting the design size,
		// 577 by 390 in landscape or 435 by 495 in portrait, through DensityUtil.dp2px.
		layout.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dp2px(context_, getXDWindowSize().widthPixels), DensityUtil.dp2px(context_, getXDWindowSize().heightPixels)));
	    setContentView(layoutall);
	    // Applied once here and again in onWindowFocusChanged whenever focus returns.
	    hideNavigationBar();
	    // Pan mode moves the window instead of resizing it, so the fixed-size layout keeps its
	    // dimensions when the keyboard opens.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.height = DensityUtil.dp2px(context_, getXDWindowSize().heightPixels);
	    lp.width = DensityUtil.dp2px(context_, getXDWindowSize().widthPixels);
	    // Dims what lies behind the dialog to 30 percent.
	    lp.dimAmount=0.3f;
	    getWindow().setAttributes(lp);
        // getTransformScale reads XDPlatform._context; if that is null, getDisplayMetrics throws a
        // NullPointerException, and the fallback 0.67 is used instead.
        try{
        	scale = getTransformScale();
        }catch(NullPointerException e){
        	e.printStackTrace();
        	scale = 0.67f;
        }
        // Scaling the inner layout leaves its measured size unchanged, which is why the
        // surrounding root may need scrolling below.
        layout.setScaleX(scale);
        layout.setScaleY(scale);
        // Centres the content when the converted design size is larger than the screen: for
        // example a converted height of 1000 px on a 800 px tall landscape screen gives offset
        // (1000 - 800) / 2 = 100, so the root scrolls down 100 px.
        float offset = 0.0f;
        // Landscape checks only the height and portrait only the width; the other axis is never
        // scrolled.
        if(isLandscape){
        	if(DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) > screenSize.heightPixels){
        		offset = (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) - screenSize.heightPixels)/2f;
        		layoutall.scrollTo(0,(int)offset);
        	}
        }else{
        	if(DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) > screenSize.widthPixels){
        		offset = (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) - screenSize.widthPixels)/2f;
        		layoutall.scrollTo((int)offset,0);
        	}
        }
	}

	/**
	 * Activity hosting this dialog, if a caller sets it.
	 */
	protected Activity containerActivity;

	public void setContainerActivity(Activity activity) {
		this.containerActivity = activity;
	}

	/**
	 * Returns 1.0 when isPad judges the screen of XDPlatform._context to be a tablet, otherwise
	 * about two thirds.
	 */
	public static float getTransformScale() {
		float scale = 1.0f;
		if(isPad(getDisplayMetrics(XDPlatform._context))){
			scale = 1.0f;
		}else{
			scale = 0.6666667f;
		}
		return scale;
	}

	/**
	 * Returns a fresh metrics object holding only the design size in dp for the current shared
	 * isLandscape; density and other fields stay at their defaults.
	 */
	public static DisplayMetrics getXDWindowSize(){
		DisplayMetrics dmDisplayMetrics = new DisplayMetrics();
		if(isLandscape){
			dmDisplayMetrics.widthPixels = 577;
			dmDisplayMetrics.heightPixels = 390;
		}
		else{
			dmDisplayMetrics.widthPixels = 435;
			dmDisplayMetrics.heightPixels = 495;
		}
		return dmDisplayMetrics;
	}

	/**
	 * Reads the live display of XDPlatform._context and applies the landscape swap, so it must be
	 * called with that context being an Activity.
	 */
	public static DisplayMetrics getScreenSize(){
		return setScreenSize(getDisplayMetrics(XDPlatform._context));
	}

	/**
	 * Diagonal in pixels divided by densityDpi gives inches: 1080 by 1920 at 480 dpi is about 2203
	 * / 480 = 4.6, so not a pad; 1536 by 2048 at 320 dpi is 2560 / 320 = 8.0, so a pad.
	 */
	public static boolean isPad(DisplayMetrics dm){
		double screenInches = Math.sqrt(Math.pow(dm.widthPixels,2)+Math.pow(dm.heightPixels,2))/(dm.densityDpi);

		// Strictly greater, so a diagonal of exactly 6.5 inches counts as a phone.
		if ( screenInches > 6.5)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Replaces the content with a fresh inflation of the given layout, then shows the dialog if it
	 * is not already showing.
	 */
	public void show(int viewid){
		setView(viewid);
		show();
	}

	/**
	 * Guarded so repeated calls from the many screen methods do not show an already visible dialog
	 * again.
	 */
	@Override
	public void show() {
		if(!isShowing())
		{
			super.show();
		}
	}

	/**
	 * Loads the page inside this dialog's little_web layout; the back button delegates to the
	 * caller's handler instead of a fixed screen.
	 */
	protected void openLittleWebView(String url, final XDBackButtonHandle backHandle) {
		setView(Res.layout("little_web"));
		ImageButton switcher = (ImageButton) findViewById(Res.id("back"));
		switcher.setVisibility(View.VISIBLE);
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backHandle.execute();
			}
		});
		// The URL is first rewritten by XDLoginService.getAutoLoginUrlWithRedirect, as every web
		// entry point in this class does.
		setUpWebView(XDLoginService.getAutoLoginUrlWithRedirect(url));
		show();
	}
	
	/**
	 * Opens the rewritten URL in an external browser through an ACTION_VIEW intent started on
	 * XDPlatform._context.
	 */
	protected static void openBroser(String url){
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Log.d("open Browser", url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		XDPlatform._context.startActivity(browserIntent);
	}
	
	/**
	 * The public overloads all end in the private four-argument version; this one uses
	 * XDPlatform._context as the starting context and no callback.
	 */
	protected static void openWebView(String url){
		openWebView(url, XDPlatform._context);
	}
	
	protected static void openWebView(String url, Callback callback){
		openWebView(XDPlatform._context, url, callback);
	}
	
	protected static void openWebView(String url, Context context){
		openWebView(context, url, null);
	}
	/**
	 * The intent targets XDWebView and carries the rewritten URL under "url"; a callback, when
	 * given, is registered with Callbacks and only the value returned by register travels in the
	 * "callback" extra.
	 */
	private static void openWebView(Context context, String url, Callback callback){
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Log.e("open webview", url);
		// The intent is built from XDPlatform._context but started from the context argument,
		// which may differ.
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		if(callback != null)
		{
			intent.putExtra("callback", Callbacks.register(callback));
		}
		context.startActivity(intent);
	}
	
	/**
	 * Same as openWebView except that it adds the "userFeedback" flag set to true for XDWebView.
	 */
	protected static void openService(String url){
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent=new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("userFeedback", true);
		XDPlatform._context.startActivity(intent);
	}
	
	/**
	 * Same launch as openWebView with no callback, but public and always started from
	 * XDPlatform._context.
	 */
	public static void openReport(String url){
		url = XDLoginService.getAutoLoginUrlWithRedirect(url);
		Intent intent = new Intent(XDPlatform._context, XDWebView.class);
		intent.putExtra("url",url);
		XDPlatform._context.startActivity(intent);
	}

	/**
	 * Reference comparison: an equal but different context object still counts as changed.
	 */
	public boolean isContextChanged(Context context){
		return context_ != context;
	}
	
	/**
	 * Removes the current screen before adding the given view, so the inner layout holds exactly
	 * one child.
	 */
	protected void setView(View view){
		layout.removeAllViews();
		layout.addView(view);
	}
	
	/**
	 * Inflates with a null parent, so layout parameters declared on the root of the inflated
	 * layout are not applied by the inflater.
	 */
	protected void setView(int viewid){
		layout.removeAllViews();
		layout.addView(mInflater.inflate(viewid, null));
	}

	/**
	 * Used only as a depth counter: each PUSH adds a placeholder and each POP removes one, and
	 * dismiss clears it.
	 */
	protected Stack<R.integer> animStack;
	/**
	 * PUSH always slides in from the right; POP slides in from the left only when an earlier PUSH
	 * is still on the stack, so a POP on an empty stack shows the new screen without animation.
	 */
	protected void setView(int viewid, AnimationEnum anim){
		layout.removeAllViews();
		layout.addView(mInflater.inflate(viewid, null));
		Animation animation = null;
		if(anim == AnimationEnum.PUSH){
			animStack.push(new R.integer());
			animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_right_slide"));
		}else if(anim == AnimationEnum.POP){
			if(!animStack.isEmpty()){
				animStack.pop();
				animation = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_left_slide"));
			}
		}
		// When no animation was chosen this passes null, clearing any previous animation on the
		// layout.
		layout.setAnimation(animation);
	}

	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException and a
	 * null one throws NullPointerException.
	 */
	protected static DisplayMetrics getDisplayMetrics(Context cx) {

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cx).getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm;
	}
	
	/**
	 * Back button for the login and bind flows: it returns with a POP animation to the bind screen
	 * when isFromBindView is true, otherwise to the login screen.
	 */
	protected void setUpBackButton(final Boolean isFromBindView){
		ImageButton switcher = (ImageButton)findViewById(Res.id("back"));
		switcher.setVisibility(View.VISIBLE);
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isFromBindView){
					showBind(AnimationEnum.POP, true);
				}else{
					showLogin(AnimationEnum.POP);
				}
			}
		});
	}

	/**
	 * Cancelling an Alipay page closes the dialog, shows a short toast and reports result code 19
	 * with an empty message to the registered result handler.
	 */
	protected void setUpAlipayBackButton(){
		ImageButton switcher = (ImageButton)findViewById(Res.id("back"));

		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT).show();
				XDCore.getInstance().getRetInfo().onResult(19, "");

			}
		});
	}

	/**
	 * Back from the full server list returns to the grouped server list built by showServerList.
	 */
	protected void setUpServerBackButton(){
		ImageButton switcher = (ImageButton)findViewById(Res.id("back"));
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showServerList();
			}
		});
	}
	
	/**
	 * Back from any recharge sub-screen rebuilds the recharge home through setUpAlipayButton.
	 */
	protected void setUpChargeButton(){
		ImageButton switcher = (ImageButton)findViewById(Res.id("back"));
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setUpAlipayButton();
			}
		});
	}
	
	/**
	 * The close button's tag decides the result: "UserCenter" gives 2 the first time
	 * isNeedCallback is false (and sets it) or 10 otherwise; "Login" does the same while binding,
	 * else 5; "Register" gives 5 when not binding, but a pending callback overrides it with 2.
	 */
	protected void setUpCloseButton(){
		ImageButton close = (ImageButton)findViewById(Res.id("close"));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null when no branch sets it, in which case nothing is reported after
				// closing.
				Integer resultCode = null;
				int id = v.getId();
				// The listener is only attached to the close button, so this check is always true
				// here.
				if((id == Res.id("close"))){
					if(v.getTag().equals("UserCenter")){
						if(!XDPlatform.isNeedCallback){
							XDPlatform.isNeedCallback = true;
							resultCode = 2;
						}else{
							resultCode = 10;
						}
					}else if(v.getTag().equals("Login")){
						// Leaving the login screen ends a binding flow, so isBinding is cleared
						// before deciding the code.
						if(XDPlatform.isBinding){
							XDPlatform.isBinding = false;
							if(!XDPlatform.isNeedCallback){
								XDPlatform.isNeedCallback = true;
								resultCode = 2;
							}else{
								resultCode = 10;
							}
						}else{
							resultCode = 5;
						}
					}else if("Register".equals(v.getTag())){
						// Binding is cleared without setting a code, so a Register close during
						// binding reports only if the callback check below sets 2.
						if(XDPlatform.isBinding){
							XDPlatform.isBinding = false;
						}else{
							resultCode = 5;
						}
						// Runs after the binding branch and can overwrite the 5 with 2, setting
						// isNeedCallback so a later close reports differently.
						if(!XDPlatform.isNeedCallback){
							XDPlatform.isNeedCallback = true;
							resultCode = 2;
						}
					}
					// The dialog and its host activity are closed before the result is delivered,
					// so handlers see the UI already gone.
					dismiss();
					finishContainerActivity();
					if(resultCode != null){
						XDCore.getInstance().getRetInfo().onResult(resultCode, "");
					}
				}
			}
		};
		close.setOnClickListener(listener);
	}

	/**
	 * Finishes any XDViewActivity tracked by the SDK's ActivityManager, the activity used to host
	 * these dialogs.
	 */
	protected void finishContainerActivity() {
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}

	//提交登录信息
	protected void submitLogin(EditText username , EditText password){
		// Checks the fields in order and stops at the first empty one, moving focus there; the
		// login request is sent only when both are non-empty.
		if(username.getText().toString().length() <= 0){
			Log.d("login", "\u7528\u6237\u540d\u7a7a");
			username.requestFocus();
		}else if(password.getText().toString().length() <= 0){
			Log.d("login", "\u5bc6\u7801\u7a7a");
			password.requestFocus();
		}else{
			Log.d("login", "\u5f00\u59cb\u767b\u5f55");
			XDLoginService.loginWithUsername(username.getText().toString(), password.getText().toString());
		}
	}
	/**
	 * 提交手机验证码
	 * @param code 验证码
	 */
	protected void submitTwoAuth(final TextView code) {
		// An empty code shows an alert and sends nothing.
		CharSequence text = code.getText();
		if(TextUtils.isEmpty(text)) {
			XDView.alert("请输入验证码");
			return;
		}
		// The response handler decides in onSuccess whether the entered code should be cleared and
		// does the clearing in onFinish, which runs after success or failure.
		XDLoginService.loginWithCode(text.toString(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// keep becomes true only for an error response without needCaptcha whose message
				// mentions the code, so the field is emptied for the player to retype it.
				if(response.has("error") && !response.optBoolean("needCaptcha")) {
					String error = response.optString("error");
					keep = error != null && error.contains("验证码");
				}
			}

			// Per-request flag on this handler instance, false until onSuccess sets it, so
			// failures never clear the field.
			private boolean keep;
			public void onFailure(Throwable error) {
				 XDPlatform.dismissProgressBar();
				 Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			public void onFinish() {
				if(keep && code != null) {
					code.setText(null);
				}
			};
		});
	}

	//提交注册信息
	protected void submitRegister(EditText username, EditText password, EditText countryCode, EditText phoneNumber, EditText code){
		// Validation order is username, password, password length of at least 6, phone number,
		// then SMS code; the first failing check focuses its field and, for the last two, shows an
		// alert.
		if(username.getText().length() <= 0){
			Log.d("register", "\u7528\u6237\u540d\u7a7a");
			username.requestFocus();
		}else if(password.getText().length() <= 0){
			Log.d("register", "\u5bc6\u7801\u7a7a");
			password.requestFocus();
		}else if(password.getText().length() < 6){
			Log.d("register", "\u81f3\u5c116\u4f4d");
			password.requestFocus();
		}else if(phoneNumber.getText().length() <= 0){
			Log.d("register", "\u7535\u8bdd\u53f7\u7801\u7a7a");
			XDView.alert("请输入手机号码");
			phoneNumber.requestFocus();
		}else if(code.getText().length() <= 0){
			XDView.alert("请输入短信验证码");
			code.requestFocus();
		}else{
			Log.d("register", "\u5f00\u59cb\u6ce8\u518c");
			// An empty country code falls back to the field's hint text, so the hint must hold a
			// usable code.
			String country = countryCode.getText().toString();
			if(country.length() <= 0) {
				country = countryCode.getHint().toString();
			}
			XDLoginService.register(username.getText().toString(), password.getText().toString(), country, phoneNumber.getText().toString(), code.getText().toString());
		}
	}

	//提交注册信息
	protected void submitRegister(EditText username, EditText password, EditText confirm){
		// Validation order is username, password, confirmation, password length of at least 6,
		// then equality of password and confirmation; only the last two show alerts, all focus the
		// failing field.
		if(username.getText().toString().length() <= 0){
			Log.d("register", "\u7528\u6237\u540d\u7a7a");
			username.requestFocus();
		}else if(password.getText().toString().length() <= 0){
			Log.d("register", "\u5bc6\u7801\u7a7a");
			password.requestFocus();
		}else if(confirm.getText().toString().length() <= 0){
			Log.d("register", "\u786e\u8ba4\u5bc6\u7801\u7a7a");
			confirm.requestFocus();
		}else if(password.getText().toString().length() < 6){
			Log.d("register", "\u81f3\u5c116\u4f4d");
			XDView.alert("密码至少6位");
			password.requestFocus();
		}else if(!confirm.getText().toString().contentEquals(password.getText().toString())){
			Log.d("register", "\u786e\u8ba4\u5bc6\u7801\u4e0d\u76f8\u540c");
			XDView.alert("确认密码不相同");
			confirm.requestFocus();
		}else{
			Log.d("register", "\u5f00\u59cb\u6ce8\u518c");
			XDLoginService.register(username.getText().toString(), password.getText().toString(), confirm.getText().toString());
		}
	}

    /**
     * Servers the player has played, loaded by XDServerService.getServers; setServerList,
     * makeSureInfo and alipayReady all index it by position and need it non-null.
     */
    protected JSONArray history = null;
	
	/**
	 * Full server catalogue from the same call; its "jsandroid" and "js" arrays become the second
	 * and third server groups.
	 */
	protected JSONObject all = null;
	
	/**
	 * Result of the latest checkUserPlayed call; the submit listeners read it when clicked, not
	 * when created.
	 */
	protected Boolean isSubmit = false;

    /**
     * Amount sent to XDPayActivity.startAlipay; stays "100" until the fee spinner reports a
     * selection.
     */
    protected String alifee = "100";
	
	/**
	 * Must be assigned elsewhere before setServerList completes, since that method dismisses it
	 * without a null check.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Maps each titled server group to its JSON array; a title is removed and re-put on every
	 * rebuild so the entry reflects the latest data.
	 */
	private JSONObject subMenu = new JSONObject();
	
	/**
	 * Server buttons are laid out three per row, each 143 by 31 design units with 4 units between
	 * columns, all later multiplied by scale.
	 */
	private final Integer MAX_PER_LINE = 3;
	private final Integer BUTTON_WIDTH = 143;
	private final Integer BUTTON_HEIGHT = 31;
	private final Integer BUTTON_SPACING = 4;
	private final Integer LEFT_BASE = 0;

	/**
	 * Running vertical cursor in design units for the server list; setServerList starts it at 50
	 * to leave room for the current-server row, setMoreServerList at 0.
	 */
	private Integer containerHeight = 50;

	/**
	 * Height of each coupon button before dip2px converts it.
	 */
	private final Integer liquanHeight = 100;

	/**
	 * Returns the platform API level; the version checks below use it to switch to fixed minimum
	 * sizes on API 10 and lower.
	 */
	private int checkApiVersion(){
		int version = 0;
		try{
			version = android.os.Build.VERSION.SDK_INT;
		}catch(NumberFormatException e){
			
		}
		return version;
	}
	/**
	 * Adds two empty strips over the server list, each 12.5 units tall, one 42 units from the top
	 * and one 50 units above the screen's bottom; with scale 0.667 that is (int)(8.33 + 0.5) = 8
	 * px tall and a 28 px top margin.
	 */
	private void setUpServerListView(){
		FrameLayout layout = (FrameLayout) findViewById(Res.id("serverlist_layout"));
				
		FrameLayout.LayoutParams params_top = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (12.5f * scale + 0.5f));
		params_top.topMargin = (int) (42f * scale + 0.5f);
		params_top.gravity = Gravity.TOP;
		FrameLayout.LayoutParams params_bottom = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (12.5f * scale + 0.5f));
		// The bottom strip is positioned by a top margin computed from the full screen height, not
		// from the parent's height.
		params_bottom.topMargin = screenSize.heightPixels - (int) (50f * scale + 0.5f);
		// On API 10 and lower the strip uses BOTTOM gravity instead, so its top margin plays a
		// different role there.
		if(checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1){
			params_bottom.gravity = Gravity.BOTTOM;
		}else{
			params_bottom.gravity = Gravity.TOP;
		}
		
		ImageView top = new ImageView(context_);
		ImageView bottom = new ImageView(context_);

		top.setLayoutParams(params_top);
		bottom.setLayoutParams(params_bottom);
		
		top.setPadding(0, 0, 0, 0);
		bottom.setPadding(0, 0, 0, 0);

		top.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(top);
		layout.addView(bottom);
	}

	/**
	 * Shows every server of one group with no title and no limit, so no "more" button appears; an
	 * unknown title leaves the list empty.
	 */
	protected void setMoreServerList(String title){
		FrameLayout layout = (FrameLayout) findViewById(Res.id("serverlist_all"));
		layout.removeAllViews();
		
		// Starts at the top because this view has no current-server row or group title.
		containerHeight = 0;
		try {
			Log.d("click", title);
			
			// The title text must match exactly the group title used in setServerList, since the
			// "more" button's tag carries it here.
			if(title.contentEquals("我玩过的服务器")){
				int l = history.length();
				// Old APIs get a fixed minimum size of 20 px per server and 655 px wide; the
				// played list never goes below 400 px tall, so up to 15 entries get 400 and 20
				// entries get 400 too only when under 16.
				if(checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1){
					if(l>15){
						layout.setMinimumHeight(l*20);
					}else{
						layout.setMinimumHeight(400);
					}
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout,null,history,-1);
			}else if(title.contentEquals("服务器列表")){
				int l = all.getJSONArray("jsandroid").length();
				if(checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1){
					layout.setMinimumHeight(l*20);
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout,null,all.getJSONArray("jsandroid"),-1);
			}else if(title.contentEquals("网页版服务器")){
				int l = all.getJSONArray("js").length();
				if(checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1){
					layout.setMinimumHeight(l*20);
					layout.setMinimumWidth(655);
				}
				addAGroupToView(layout,null,all.getJSONArray("js"),-1);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setUpServerListView();

	}
	 
	/**
	 * Does nothing until both history and all are loaded; then it builds the current-server row
	 * and the three groups, hides the progress dialog and shows itself.
	 */
	protected void setServerList(){
		if(history != null && all != null){
			FrameLayout layout = (FrameLayout) findViewById(Res.id("serverlist"));
			// Minimum width on old APIs is three scaled buttons plus two gaps: with scale 0.667,
			// (int)(95.8 + 0.5) = 96, times 3 is 288, plus 8 gives 296 px.
			if(checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1){
				layout.setMinimumHeight(600);
				layout.setMinimumWidth((int) (BUTTON_WIDTH*scale + 0.5f)*3 + BUTTON_SPACING*2);
			}
			layout.removeAllViews();
			
			// Reserves 50 design units for the current-server row before the first group title.
			containerHeight = 50;
			
			LinearLayout currentServer = new LinearLayout(context_);
			final TextView label = new TextView(context_);
			final TextView server = new TextView(context_);
			label.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
			server.setTextColor(context_.getResources().getColor(Res.color("serverlist_current")));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			server.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			server.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			cp.topMargin = (int) (10f * scale + 0.5f);
			currentServer.setLayoutParams(cp);
			currentServer.setOrientation(LinearLayout.HORIZONTAL);
			currentServer.setGravity(Gravity.CENTER_HORIZONTAL);
			
			currentServer.addView(label);
			currentServer.addView(server);
			layout.addView(currentServer);
			
			try {
				label.setText("当前所在服务器：");
				// The first history entry is shown as the current server; an empty history shows
				// an empty name.
				server.setText(history.length() > 0 ? history.getJSONObject(0).getString("sname") : "");

				// Each group shows at most six entries, the sixth becoming a "more" button when
				// the group is longer; the catalogue groups appear only when their keys exist.
				addAGroupToView(layout,"我玩过的服务器",history,6);
				if(all.has("jsandroid")){
					addAGroupToView(layout,"服务器列表",all.getJSONArray("jsandroid"),6);	
				}
				
				if(all.has("js")){
					addAGroupToView(layout,"网页版服务器",all.getJSONArray("js"),6);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The strips are added after all buttons so they are drawn above them.
			setUpServerListView();
			progressDialog.dismiss();
			show();
			
			
		}
	}


	/**
	 * Appends an optional title label and a grid of server buttons at the running containerHeight,
	 * advancing it 25 units for a title, 38 for each new row and 38 after the group.
	 */
	private void addAGroupToView(FrameLayout layout, String title, JSONArray data, Integer limit){
		try{

			if(title != null){
				subMenu.remove(title);
				subMenu.put(title, data);

				TextView label = new TextView(context_);
				label.setText(title);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				label.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
				label.setBackgroundResource(Res.color("none"));

				// The title is 400 by 20 design units at the left edge, placed at the current
				// cursor.
				int width = (int) (400f * scale + 0.5f);
				int height = (int) (20f * scale + 0.5f);
				int left = (int) (LEFT_BASE * scale + 0.5f);
				int top = (int) (containerHeight * scale + 0.5f);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				params.leftMargin = left;
				params.topMargin = top;
				params.gravity = Gravity.LEFT|Gravity.TOP;

				label.setLayoutParams(params);

				layout.addView(label);
				containerHeight = containerHeight + 25;
			}
			
			// A JSONException on any entry, such as a missing "sname", aborts the remaining
			// entries of this group and skips its final row advance.
			for (int i = 0; i < data.length(); i++) {
				JSONObject server = data.getJSONObject(i);
				String serverName = server.getString("sname");
				// Column offset in design units: positions 0, 1, 2 in a row give x = 0, 147 and
				// 294.
				int x = (BUTTON_WIDTH + BUTTON_SPACING) * (i % MAX_PER_LINE);
				
				// With limit 6 and 8 servers, entries 0 to 4 become server buttons and entry 5
				// becomes a "more" button in its place; a group of exactly 6 shows all six, and
				// limit -1 disables this.
				if(limit>0 && data.length()>limit && i>=limit-1){
					Button button = addButtonToView(layout,"更多",x,0);
					button.setTag("more-" + title);
					break;
				}
				
				// A new row starts every third entry, so the "more" check above runs before the
				// row advance for that entry.
				if(i>0 && (i%MAX_PER_LINE)==0){
					containerHeight = containerHeight + 38;
				}
				Button button = addButtonToView(layout,serverName,x,0);
				// The tag packs app, sid and name joined by dashes; serverSelect splits it back
				// apart.
				button.setTag((String) server.get("app") + "-" + (String) server.get("sid") + "-" + serverName);
			}
			
			// Advances past the last row so the next group starts below it.
			containerHeight = containerHeight + 38;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts design units to pixels with rounding: x = 147 at scale 0.667 gives (int)(98.0 +
	 * 0.5) = 98 px left margin, and the size is 96 by 21 px.
	 */
	private Button addButtonToView(FrameLayout layout, String title, Integer x, int image){
		int width = (int) (BUTTON_WIDTH * scale + 0.5f);
		int height = (int) (BUTTON_HEIGHT * scale + 0.5f);
		int left = (int) ((LEFT_BASE + x) * scale + 0.5f);
		int top = (int) (containerHeight * scale + 0.5f);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		params.gravity = Gravity.LEFT|Gravity.TOP;
		
		Button button = new Button(context_);

		button.setLayoutParams(params);
		// Called with 0 from every shown caller, which sets no background resource.
		button.setBackgroundResource(image);
		button.setPadding(0, 0, 0, 0);
		button.setGravity(Gravity.CENTER);
		button.setText(title);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setOnClickListener(serverSelect());
		layout.addView(button);
		
		return button;
	}
	
	/**
	 * One listener per button; it reads the tag at click time to decide between expanding a group
	 * and starting the game.
	 */
	private View.OnClickListener serverSelect(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				String tag = (String) button.getTag();
				// The limit of 3 keeps dashes inside the server name: "a-7-North-2" splits into
				// "a", "7" and "North-2".
				String[] tags = tag.split("-", 3);
				// "more" tags hold the group title in the second part, which is passed to
				// showMoreServers.
				if(tags[0].contentEquals("more")){
					showMoreServers(tags[1]);
				}else{
					JSONObject server = new JSONObject();
					try {
						server.put("app", tags[0]);
						server.put("sid", tags[1]);
						server.put("servername", tags[2]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The selection is handed to the platform as app, sid and servername, then the
					// SDK's root dialog and host activity are closed.
					XDPlatform.getInstance().startGameWithSelectedServer(server);
					XDViewCore.close();
				}
			}
		};
	}

	/**
	 * Swaps to the full-list layout, wires its back and close buttons, fills it with one group and
	 * shows the dialog.
	 */
	private void showMoreServers(String title){
		setView(Res.layout("serverlist_all"));
		setUpServerBackButton();
		setUpCloseButton();
		setMoreServerList(title);
		show();	
	}

	/**
	 * Static, so it closes whatever root dialog XDPlatform holds, not necessarily this instance,
	 * and finishes any XDViewActivity.
	 */
	public static void close() {
		XDPlatform.getInstance().closeRootDialog();
		ActivityManager.getInstance().finishActivity(XDViewActivity.class);
	}

	/**
	 * Clearing the stack means the next POP after reopening has no animation; the null check
	 * covers calls made before goonInit assigned it.
	 */
	@Override public void dismiss() {
		super.dismiss();
		if(animStack != null) {
			animStack.clear();
		}
	};
	
	/**
	 * Shows a single-button alert on the activity reported current by ActivityManager; the button
	 * only dismisses.
	 */
	public static void alert(CharSequence message) {
		alert(message, null);
	}

	public static void alert(Context context, CharSequence message) {
		alert(context, message, null);
	}
	/**
	 * The positive button label is fixed and the given listener, which may be null, runs on click.
	 */
	public static void alert(Context context, CharSequence message, DialogInterface.OnClickListener listener){
		AlertDialog dialog =  new AlertDialog.Builder(context).create();
		
		dialog.setButton(Dialog.BUTTON_POSITIVE, "确定", listener);

		dialog.setMessage(message);
		dialog.show();
	}
	public static void alert(CharSequence message,DialogInterface.OnClickListener listener) {
		AlertDialog dialog =  new AlertDialog.Builder(ActivityManager.getInstance().currentActivity()).create();

		dialog.setButton(Dialog.BUTTON_POSITIVE, "确定",listener);
		
		dialog.setMessage(message);
		dialog.show();
	}

	/**
	 * Like the two-argument form but lets the caller stop back-button dismissal with cancleable
	 * false.
	 */
	public static void alert(CharSequence message, boolean cancleable,DialogInterface.OnClickListener listener) {
		AlertDialog dialog =  new AlertDialog.Builder(ActivityManager.getInstance().currentActivity()).create();

		dialog.setButton(Dialog.BUTTON_POSITIVE, "确定",listener);

		dialog.setMessage(message);
		dialog.setCancelable(cancleable);
		dialog.show();
	}


	/**
	 * Two-button variant on the current activity; it is never cancelable, so the player must pick
	 * a button.
	 */
	public static void alert(CharSequence message,CharSequence title,DialogInterface.OnClickListener postivelistener,
							 DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative) {
		Activity activity = ActivityManager.getInstance().currentActivity();
		alert(activity, message, title, postivelistener, negativelistener, btnPositive, btnNegative);
	}
	public static void alert(Context context, CharSequence message,CharSequence title,DialogInterface.OnClickListener postivelistener,
			DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(btnPositive, postivelistener)
		.setNegativeButton(btnNegative, negativelistener).setCancelable(false).show();
	}
	
	/**
	 * Same as the two-button alert plus a cancel listener, although setCancelable(false) means
	 * back presses do not cancel it.
	 */
	public static void alert(Context context, CharSequence message,CharSequence title,DialogInterface.OnClickListener postivelistener,
			DialogInterface.OnClickListener negativelistener,String btnPositive,String btnNegative,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(btnPositive, postivelistener)
		.setNegativeButton(btnNegative, negativelistener)
		.setOnCancelListener(cancelListener).setCancelable(false).show();

	}

	/**
	 * On a touch down outside the focused text field the keyboard is hidden, and when hiding
	 * succeeds the touch is consumed so it does not also reach the view beneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if ( ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			if ( XDView.isShouldHideInput(v, ev) ) {
				if(XDView.hideInputMethod(context_, v)) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle; any other view or null returns false.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
		if ( v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			// The rectangle comes from getLocationInWindow plus the view's size, compared with the
			// event's coordinates.
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// Strict comparisons, so a touch exactly on the border counts as outside and hides the
			// keyboard.
			if ( event.getX() > left && event.getX() < right
				&& event.getY() > top && event.getY() < bottom ) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns what hideSoftInputFromWindow reports, false when no input method service is
	 * available.
	 */
	public static Boolean hideInputMethod(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( imm != null) {
			return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setUpWebView(String url){
		// The layout must contain views with ids "web" and "webview_progressbar"; the progress bar
		// may be absent, the web view may not.
		final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
		final WebView webview = (WebView) findViewById(Res.id("web"));
		WebSettings settings = webview.getSettings();
		Log.e("AliQRPay", url);
        // Payment in emulator mode gets a desktop user-agent string.
        if(XDCore.isEmulatorPay()){
			settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		}
		// All navigation is routed through this client, which tracks Alipay visits, copies login
		// cookies after OAuth and detects return from payment.
		webview.setWebViewClient(new WebViewClient() {
			// set once an alipay page was visited, so a later return to the own site counts as a finished payment
			private boolean isPaidflag = false;
			
			// Always returns true, so the web view never loads a link on its own; the else branch
			// loads it explicitly.
			@Override
			public  boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("Web","Processing webview url click..." + url);
				// Any http or https page on an alipay.com subdomain marks that a payment page was
				// reached.
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
					isPaidflag = true;
				}
				// After the OAuth callback the web view's cookies for the game site are copied
				// into the HTTP client's persistent store, then the platform rechecks the user;
				// the callback URL itself is not loaded.
				if(url.contains("/m/oauth_callback")){
					PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
					String cookie = CookieManager.getInstance().getCookie("http://www.gamevendor.example/");
					// Cookies arrive as "name=value" pairs separated by semicolons; split("=", 2)
					// keeps later equals signs in the value, so "t=a=b" becomes name t and value
					// "a=b".
					String[] cookies = cookie.split(";");
					for(String keyValue: cookies){
						keyValue = keyValue.trim();
						String[] cookieSet = keyValue.split("=", 2);
						BasicClientCookie newCookie = new BasicClientCookie(cookieSet[0], cookieSet[1]);
						newCookie.setVersion(0);
						newCookie.setDomain(".gamevendor.example");
						newCookie.setPath("/");
						myCookieStore.addCookie(newCookie);
					}
					// Installing the store on the shared client makes later API requests carry the
					// web session cookies.
					XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
					XDPlatform.getInstance().checkUser();
				}else if(isPaidflag && url.matches("^(http|https)://.*\\.gamevendor\\.example/.*")){
					// A return to the game site after an Alipay page is taken as completion: the
					// flag resets, the dialog closes, a toast shows and result code 17 is
					// reported.
					isPaidflag = false;
					dismiss();
					Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT).show();
					XDCore.getInstance().getRetInfo().onResult(17, "");
				}else{
					// Links that match none of the cases load normally in the same web view.
					view.loadUrl(url);
				}

				return true;
			}
			@Override
		    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload){
		        Log.d("Web", "doUpdateVisitedHistory: "+url);
		    }
			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished page gets initial scale 57 percent.
				view.setInitialScale(57);
				// Alipay pages are scrolled to the element with id "content" by injected
				// JavaScript.
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
				}
				Log.d("Web","Finished loading URL: " +url);
				// Same cookie transfer and user check as the OAuth callback, but triggered when
				// the WeChat callback page finishes loading.
				if(url.contains("oauth/weixin_callback")){
					PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
					String cookie = CookieManager.getInstance().getCookie("http://www.gamevendor.example/");
					String[] cookies = cookie.split(";");
					for(String keyValue: cookies){
						keyValue = keyValue.trim();
						String[] cookieSet = keyValue.split("=", 2);
						BasicClientCookie newCookie = new BasicClientCookie(cookieSet[0], cookieSet[1]);
						newCookie.setVersion(0);
						newCookie.setDomain(".gamevendor.example");
						newCookie.setPath("/");
						myCookieStore.addCookie(newCookie);
					}
					XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
					XDPlatform.getInstance().checkUser();
				}
			}

			// Load errors are only logged; the page stays as the web view left it.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				Log.d("Web","Error: "+description);
			}
			
		});
		
		// The progress bar is hidden at 100 and shown again with the new value whenever a later
		// load starts below 100.
		webview.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress){
                if(progressbar != null){
                    if(newProgress == 100){
                        progressbar.setVisibility(View.GONE);
                    }
                    else{
                        if(progressbar.getVisibility() == View.GONE){
                            progressbar.setVisibility(View.VISIBLE);
                        }
                        progressbar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

		// JavaScript is required by the injected scroll script; caching is disabled so each page
		// is fetched fresh.
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Third-party cookies need enabling per web view on Lollipop and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
		}
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl(url);
    }
	/** The recharge home: the ways to Alipay and the coupons (each first fetches the player's servers) and the order history. */
	public void setUpAlipayButton(){
		// Alipay and coupon buttons first load the player's servers into history and all, because
		// the next screens build spinners from them; the history button skips that load.
		setView(Res.layout("recharge"));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v.getId() == Res.id("history")) {
					startCheckHistory();
					return;
				}
				// The screen switch happens only when the server list arrives, so a slow request
				// leaves the recharge home visible meanwhile.
				XDServerService.getServers(new XDNotification.ServerList() {
					@Override
					public void loaded(JSONArray servers, JSONObject allServers) {
						history = servers;
						all = allServers;
						if (v.getId() == Res.id("alipay")) {
							alipayReady();
						} else {
							startLiquan();
						}
					}
				});
			}
		};
		findViewById(Res.id("alipay")).setOnClickListener(listener);
		findViewById(Res.id("history")).setOnClickListener(listener);
		findViewById(Res.id("liquan")).setOnClickListener(listener);
		setUpCloseButton();
		show();
	}
	/**
	 * Fetches the order history and, when it arrives, replaces the content with a five-column
	 * table or a notice when there are no orders.
	 */
	public void startCheckHistory(){
        XDServerService.getOrdersHistory(new XDNotification.OrderHistory() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void loaded(JSONArray orders) {
                try {
                    // Column widths in design units, converted through dip2px for each body cell.
                    int titleWidth = 270;
                    int amountWidth = 130;
                    int typeWidth = 150;
                    int timeWidth = 250;
                    int statusWidth = 150;
                    setView(Res.layout("histroy"));
                    FrameLayout historyLayout = (FrameLayout) findViewById(Res.id("history_list"));
                    historyLayout.removeAllViews();
                    if(orders.length()>0){
                        TableLayout innerHistory = new TableLayout(context_);
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        innerHistory.setLayoutParams(params);

                        // The row's border color shows through the 1 px padding and the cells' 1
                        // px margins, which draws the grid lines.
                        TableRow headerView = new TableRow(context_);
                        headerView.setPadding(1,1,1,1);
                        headerView.setBackgroundColor(context_.getResources().getColor(Res.color("tableborder")));
                        TextView serverTitle = new TextView(context_);
                        TextView typeTitle = new TextView(context_);
                        TextView amountTitle = new TextView(context_);
                        TextView timeTitle = new TextView(context_);
                        TextView statusTitle = new TextView(context_);
                        serverTitle.setText("服务器");
                        amountTitle.setText("金额");
                        typeTitle.setText("支付方式");
                        timeTitle.setText("支付时间");
                        statusTitle.setText("状态");

                        // One params object shared by all header and body cells.
                        TableRow.LayoutParams paramr = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramr.setMargins(1,1,1,1);
                        headerView.addView(serverTitle);
                        headerView.addView(amountTitle);
                        headerView.addView(typeTitle);
                        headerView.addView(timeTitle);
                        headerView.addView(statusTitle);
                        innerHistory.addView(headerView);

                        serverTitle.setLayoutParams(paramr);
                        amountTitle.setLayoutParams(paramr);
                        typeTitle.setLayoutParams(paramr);
                        timeTitle.setLayoutParams(paramr);
                        statusTitle.setLayoutParams(paramr);

                        serverTitle.setBackgroundColor(context_.getResources().getColor(Res.color("tableheader")));
                        amountTitle.setBackgroundColor(context_.getResources().getColor(Res.color("tableheader")));
                        typeTitle.setBackgroundColor(context_.getResources().getColor(Res.color("tableheader")));
                        timeTitle.setBackgroundColor(context_.getResources().getColor(Res.color("tableheader")));
                        statusTitle.setBackgroundColor(context_.getResources().getColor(Res.color("tableheader")));
                        serverTitle.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
                        amountTitle.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
                        typeTitle.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
                        timeTitle.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
                        statusTitle.setTextColor(context_.getResources().getColor(Res.color("tablebody")));
                        serverTitle.setGravity(Gravity.CENTER);// 示居中
                        amountTitle.setGravity(Gravity.CENTER);
                        typeTitle.setGravity(Gravity.CENTER);
                        timeTitle.setGravity(Gravity.CENTER);
                        statusTitle.setGravity(Gravity.CENTER);

                        // A missing field in any order throws JSONException, which skips the rest
                        // of the table, the show call and the button wiring.
                        for (int i = 0; i < orders.length(); i++) {
                            TableRow bodyRow = new TableRow(context_);
                            bodyRow.setPadding(1,0,1,1);
                            bodyRow.setBackgroundColor(context_.getResources().getColor(Res.color("tableborder")));

                            JSONObject history = orders.getJSONObject(i);

                            TextView serverText = new TextView(context_);
                            TextView amountText = new TextView(context_);
                            TextView typeText = new TextView(context_);
                            TextView timeText = new TextView(context_);
                            TextView statusText = new TextView(context_);
                            serverText.setPadding(2, 5, 2, 5);
                            amountText.setPadding(2, 5, 2, 5);
                            typeText.setPadding(2, 5, 2, 5);
                            timeText.setPadding(2, 5, 2, 5);
                            statusText.setPadding(2, 5, 2, 5);
                            serverText.setLayoutParams(paramr);
                            amountText.setLayoutParams(paramr);
                            typeText.setLayoutParams(paramr);
                            timeText.setLayoutParams(paramr);
                            statusText.setLayoutParams(paramr);

                            serverText.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
                            amountText.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
                            typeText.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
                            timeText.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
                            statusText.setBackgroundColor(context_.getResources().getColor(Res.color("tablebody")));
                            serverText.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
                            amountText.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
                            typeText.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
                            timeText.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
                            statusText.setTextColor(context_.getResources().getColor(Res.color("tableheader")));
                            serverText.setGravity(Gravity.CENTER);// 示居中
                            amountText.setGravity(Gravity.CENTER);
                            typeText.setGravity(Gravity.CENTER);
                            timeText.setGravity(Gravity.CENTER);
                            statusText.setGravity(Gravity.CENTER);
                            // When chargeTime is "0" the time column shows "0"; otherwise the last
                            // three characters of userChargeTime are dropped, so a 19-character
                            // value shows its first 16.
                            String time = "";
                            if(!history.getString("chargeTime").equals("0")){
                                time = history.getString("userChargeTime");
                                int L = time.length();
                                time = time.substring(0,L-3);
                            }else{
                                time = "0";
                            }
                            serverText.setText(history.getString("serverName"));
                            serverText.setWidth(dip2px(titleWidth));
                            amountText.setText(history.getString("appAmount")+"元");
                            amountText.setWidth(dip2px(amountWidth));
                            typeText.setText(history.getString("paymentName"));
                            typeText.setWidth(dip2px(typeWidth));
                            timeText.setText(time);
                            timeText.setWidth(dip2px(timeWidth));
                            statusText.setText(history.getString("statusCN"));
                            statusText.setWidth(dip2px(statusWidth));

                            bodyRow.addView(serverText);
                            bodyRow.addView(amountText);
                            bodyRow.addView(typeText);
                            bodyRow.addView(timeText);
                            bodyRow.addView(statusText);
                            innerHistory.addView(bodyRow);
                        }
                        historyLayout.addView(innerHistory);
                    }else{
                        TextView notice = new TextView(context_);
                        notice.setText("没有您的充值记录！");
                        notice.setGravity(Gravity.CENTER);
                        notice.setTextColor(context_.getResources().getColor(Res.color("serverlist_label")));
                        historyLayout.addView(notice);
                    }
                    // The dialog is shown before the close and back buttons are wired; both happen
                    // on the same callback.
                    XDViewCore.this.show();
                    setUpCloseButton();
                    setUpChargeButton();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
	}


	/** The player's coupons, a button each. */
	public void startLiquan(){
		// Coupons reuse the history layout; each coupon becomes a full-width button opening its
		// confirmation screen.
		XDServerService.getLiquans(new XDNotification.LiquanList() {
			@Override
			public void loaded(JSONArray liquans) {
				setView(Res.layout("histroy"));
				LinearLayout list = new LinearLayout(context_);
				list.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < liquans.length(); i++) {
					Button button = new Button(context_);
					button.setText(liquans.optJSONObject(i).optString("name"));
					button.setOnClickListener(liquan_pay(liquans.optJSONObject(i)));
					// Button height is liquanHeight through dip2px, 150 px at density 3.0.
					list.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(liquanHeight)));
				}
				((FrameLayout) findViewById(Res.id("history_list"))).addView(list);
				// Close and back are wired after the list is attached so they find the buttons of
				// the newly set layout.
				setUpCloseButton();
				setUpChargeButton();
				show();
			}
		});
	}
	@SuppressLint("ResourceAsColor")
	private View.OnClickListener liquan_pay(final JSONObject liquan){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeSureInfo(liquan);
			}
		};
	}


	/** Confirms a coupon: the player picks the server to pay it to, as on the Alipay page. */
	public void makeSureInfo(final JSONObject liquan){
		// Reuses the Alipay layout with the fee spinner hidden and the coupon name shown where the
		// fee would be; history must already be loaded.
		setView(Res.layout("alipay"));
		((TextView) findViewById(Res.id("username"))).setText("账    号："+ XDUser.getUserName());
		((TextView) findViewById(Res.id("fee_val"))).setText(liquan.optString("name"));
		findViewById(Res.id("Spinner02")).setVisibility(View.GONE);
		// The spinner's positions match history's indexes, which the selection listener relies on.
		String[] names = new String[history.length()];
		for (int i = 0; i < history.length(); i++) {
			names[i] = history.optJSONObject(i).optString("sname");
		}
		Spinner spinner = (Spinner) findViewById(Res.id("Spinner01"));
		spinner.setAdapter(new ArrayAdapter<String>(context_, Res.layout("spinnerlayout"), names));
		// Each selection rechecks whether the player has a role on that server; the submit button
		// gets its listener only once that check answers.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final String sid = history.optJSONObject(position).optString("sid");
				XDServerService.checkUserPlayed(new XDNotification.CheckUserPlayed() {
					@Override
					public void loaded(JSONObject isPlayed, JSONObject result) {
						// Only the exact string "true" under "res" allows submission; a missing
						// field gives false.
						isSubmit = "true".equals(isPlayed.optString("res"));
						findViewById(Res.id("submitButton")).setOnClickListener(submitLiquan(sid, liquan));
					}
				}, sid, liquan.optString("id"), history.optJSONObject(position).optString("app"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setUpCloseButton();
		setUpChargeButton();
		show();
	}
	/**
	 * Shows a one-button confirmation on context_; nothing else happens on success.
	 */
	public void paySuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context_);
		builder.setMessage("充值成功！");
		builder.setTitle("恭喜您");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void payFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context_);
		builder.setMessage("充值失败，请重试");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Pays the coupon to the chosen server when isSubmit allows it; a response with an "error" key
	 * counts as failure, anything else as success.
	 */
	private View.OnClickListener submitLiquan(final String sid, final JSONObject liquan){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isSubmit is read at click time, so it reflects whichever server check answered
				// last.
				if (isSubmit){
					XDServerService.liquanPay(new XDNotification.LiquanPay(){

						@Override
						public void loaded(JSONObject result) {
							if (result.has("error")) {
								payFail();
							} else {
								paySuccess();
							}
						}
					},liquan, sid);
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("该服务器没有游戏角色");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		};
	}
	/**
	 * When the player has a role on the server, a notice must be confirmed before
	 * XDPayActivity.startAlipay runs; otherwise only an alert is shown.
	 */
	private View.OnClickListener submitAlipay(final String sid){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSubmit){
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("请用户认准星河游戏官方充值平台和官方联运平台为Android端唯一充值平台，由用户通过其他非官方渠道进行充值而造成的充值异常等一切不利后果，由玩家承担。");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// alifee is read when the notice is confirmed, so a fee change made
							// after the click still applies.
							XDPayActivity.startAlipay(alifee, sid);
						}
					});
					builder.create().show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(context_);
					builder.setMessage("该服务器没有游戏角色");
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		};
	}
	/**
	 * Builds the Alipay form: a server spinner from history, a fee spinner, and a submit button
	 * wired after each server check returns.
	 */
	public void alipayReady(){
		setView(Res.layout("alipay"));
		TextView username= (TextView) findViewById(Res.id("username"));
		try {
			ArrayList<String> stringArrayList = new ArrayList<String>();
			// sidlist and serverapp are parallel to the spinner entries, so a spinner position
			// indexes all three.
			final String[] sidlist = new String[history.length()];
			final String[] serverapp  = new String[history.length()];
			for(int i = 0;i<history.length();i++) {
				JSONObject server = history.getJSONObject(i);
				String serverName = server.getString("sname");
					stringArrayList.add(serverName);
					sidlist[i] = server.getString("sid");
					serverapp[i] = server.getString("app");
			}
			String[] serverNames = stringArrayList.toArray(new String[stringArrayList.size()]);
			final Spinner spinner = (Spinner)findViewById(Res.id("Spinner01"));
			Spinner spinnerfee = (Spinner)findViewById(Res.id("Spinner02"));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context_, Res.layout("spinnerlayout"), serverNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Display labels and the amounts sent to payment share positions, so the two arrays
			// must stay the same length and order.
			final String[] feearr = {"10元","20元","50元","100元","300元","500元"};
			final String[] feenum = {"10","20","50","100","300","500"};
			ArrayAdapter<String> adapterfee = new ArrayAdapter<String>(context_, Res.layout("spinnerlayout"), feearr);
			adapterfee.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerfee.setAdapter(adapterfee);
			AdapterView.OnItemSelectedListener selecter = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					final String sid = sidlist[position];
					final String app = serverapp[position];
					// The check passes no coupon id; its answer sets isSubmit and rewires the
					// submit button for the newly selected sid.
					XDServerService.checkUserPlayed(new XDNotification.CheckUserPlayed() {
						@Override
						public void loaded(JSONObject isPlayed, JSONObject liquan) {
							try {
								if(isPlayed.getString("res").equals("true")){
									isSubmit = true;
								}else{
									isSubmit = false;
								}
								ImageButton submitbut = (ImageButton) findViewById(Res.id("submitButton"));
								submitbut.setOnClickListener(submitAlipay(sid));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, sid,null,app);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			AdapterView.OnItemSelectedListener selecterfee = new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					// Records the chosen amount and shows ten in-game units per unit of currency:
					// selecting "50" sets alifee to "50" and shows 500.
					final String fee = feenum[position];
					alifee = fee;
					Integer feeval = Integer.parseInt(fee)*10;
					TextView yuanb = (TextView)findViewById(Res.id("fee_val"));
					yuanb.setText(feeval.toString()+"元宝");
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			spinner.setOnItemSelectedListener(selecter);
			spinnerfee.setOnItemSelectedListener(selecterfee);
			spinner.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a JSONException above, so the username and buttons still appear with a
		// partly built form.
		username.setText("账    号："+ XDUser.getUserName());
		setUpCloseButton();
		setUpChargeButton();
		show();
	}

	/**
	 * The order id is appended to the URL after the auto-login rewrite, not to origin_url before
	 * it.
	 */
	public void gotoAlipayQRcode(String orderid){
		String origin_url = "https://www.gamevendor.example/orders/pay/";
		String url = XDLoginService.getAutoLoginUrlWithRedirect(origin_url);
		Log.d("AliQR CODE", url);
		setView(Res.layout("web"));
		setUpAlipayBackButton();
		setUpWebView(url + orderid);
	}


	/**
	 * Converts with the device density and halves the result: 100 at density 3.0 gives (300 + 0.5)
	 * / 2 = 150 px.
	 */
	public static int dip2px(Integer dipValue) {
		float scale = XDPlatform._context.getResources().getDisplayMetrics().density;
		return (int) ((dipValue * scale + 0.5f) / 2);
	}


	/**
	 * Changes the given metrics in place: in landscape a 1080 by 1920 reading becomes 1920 by
	 * 1080, and already-wide readings are left as they are.
	 */
	private static DisplayMetrics setScreenSize(DisplayMetrics size){
		if(XDPlatform.getLandscape()){
			if(size.widthPixels<size.heightPixels){
				int hold = size.widthPixels;
				size.widthPixels = size.heightPixels;
				size.heightPixels = hold;
			}
		}
		return size;
	}

	/**
	 * Focus can return after the system bars reappear, so the immersive flags are applied again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			hideNavigationBar();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideNavigationBar() {
		// The immersive flags exist from KitKat on; older versions keep their navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(params);
		}
	}
}
