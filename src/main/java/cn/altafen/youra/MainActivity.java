/*
 * Runs the web app in a Capacitor WebView and holds the system splash until a full-screen brand
 * overlay is about to draw. It registers two plugins and exposes JS interfaces once the bridge has
 * a WebView, and onStart repeats the install calls, which act only once because of their guards.
 * Inset and keyboard changes go through publishKeyboardFrame, which updates the composer and
 * queues a frame that flushKeyboardFrame sends to the page one evaluation at a time.
 * syncSafeAreaToWeb works out bar heights through a chain of fallbacks and pushes them into the
 * page. brandSplashHidden and brandLayerReady are shared by the splash steps, the system splash
 * condition and the 12-second timer.
 */
package cn.altafen.youra;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cn.altafen.youra.plugins.AlipayPayPlugin;
import cn.altafen.youra.plugins.UmengAnalyticsPlugin;
import cn.altafen.youra.umeng.UmengBridge;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor activity that runs edge-to-edge with transparent system bars, overlays a
 * brand splash layer, hosts the native chat composer, and publishes safe-area insets,
 * keyboard frames and composer events to the web layer.
 * When no inset is reported, the safe area falls back to status_bar_height /
 * navigation_bar_height and then to the last non-zero value.
 */
public class MainActivity extends BridgeActivity {

	/**
	 * Overlay added to the decor view; null before attachBrandSplash runs and again after
	 * hideBrandSplash removes it.
	 */
	private ImageView brandSplashView;
	/** Last non-zero safe-area insets (px). */
	private int lastTopPx = 0;
	/**
	 * publishKeyboardFrame also uses this bottom value as the bar height when root insets are not
	 * yet available.
	 */
	private int lastBottomPx = 0;
	/**
	 * Lets installInsetBridge register its listeners once, while its requestApplyInsets call still
	 * runs on every start.
	 */
	private boolean insetBridgeInstalled = false;
	/**
	 * Created once by installComposerBridge and stays null until the bridge has a WebView, so
	 * every user checks for null.
	 */
	private YouraChatComposer chatComposer;

	/**
	 * True while any IME animation in imeAnimations is running; while it is set, the inset and
	 * layout listeners leave publishing to onProgress and onEnd.
	 */
	private boolean imeAnimating = false;
	/**
	 * Holds the running IME animations, so overlapping show and hide animations clear imeAnimating
	 * only when the last one ends.
	 */
	private final Set<WindowInsetsAnimationCompat> imeAnimations = new HashSet<>();
	/**
	 * Latest IME bottom in px from the inset listener; a non-zero value makes the layout listener
	 * skip its work.
	 */
	private int imeTargetPx = 0;
	/**
	 * Largest visible keyboard height in px in the current show/hide cycle; it is kept at least 1
	 * and reset to 1 after a settled closed frame.
	 */
	private int imeReferencePx = 1;
	/**
	 * Screen y of the WebView's bottom edge, measured while no keyboard shows; 0 means not
	 * measured, and then no part of the IME counts as obscured.
	 */
	private int unobscuredWebBottom = 0;
	/**
	 * True while a frame's evaluateJavascript is in flight, so at most one frame is sent at a
	 * time.
	 */
	private boolean keyboardFramePending = false;
	/**
	 * Single slot for the next frame: a newer frame overwrites an unsent one, so intermediate
	 * animation steps can be dropped.
	 */
	private String queuedKeyboardFrame;
	private boolean brandSplashHidden = false;
	private boolean jsBridgeInstalled = false;
	private boolean deviceBridgeInstalled = false;
	/**
	 * Read by the system splash keep-on-screen condition; set by the first pre-draw, the 80 ms
	 * timer, a missing decor view, or hideBrandSplash.
	 */
	private boolean brandLayerReady = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Lays content out behind transparent status and navigation bars with light-bar appearance; it
	 * runs on create, start and resume so these settings are reapplied each time the activity
	 * comes back.
	 */
	private void applySystemBars(@NonNull Window window) {
		WindowCompat.setDecorFitsSystemWindows(window, false);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
		// The contrast-enforcement setters exist only from Android Q; turning them off stops the
		// system from adding a scrim behind the transparent bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			window.setStatusBarContrastEnforced(false);
			window.setNavigationBarContrastEnforced(false);
		}
		WindowInsetsControllerCompat controller =
			new WindowInsetsControllerCompat(window, window.getDecorView());
		controller.setAppearanceLightStatusBars(true);
		controller.setAppearanceLightNavigationBars(true);
	}

	/**
	 * Returns at once if the overlay is already attached or has been hidden, so repeated calls do
	 * nothing.
	 */
	private void attachBrandSplash() {
		if (brandSplashView != null || brandSplashHidden) return;
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// With no decor there is nothing to show, so readiness is set to let the system splash
		// leave.
		if (decor == null) {
			brandLayerReady = true;
			return;
		}

		brandSplashView = new ImageView(this);
		brandSplashView.setImageResource(ResourceIds.drawable.splash_brand_bg);
		brandSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
		brandSplashView.setBackgroundColor(Color.parseColor("#d8eef8"));
		// Clickable and focusable, so touches stop at the overlay instead of reaching the WebView
		// under it.
		brandSplashView.setClickable(true);
		brandSplashView.setFocusable(true);
		brandSplashView.setFitsSystemWindows(false);
		brandSplashView.setElevation(1000f);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT,
			Gravity.FILL
		);
		decor.addView(brandSplashView, lp);
		// The first pre-draw pass means the overlay is about to be drawn, so the system splash can
		// go without a blank frame.
		brandSplashView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// hideBrandSplash may have removed the overlay before this pass runs.
				if (brandSplashView == null) {
					return true;
				}
				brandSplashView.getViewTreeObserver().removeOnPreDrawListener(this);
				brandLayerReady = true;
				return true;
			}
		});
		// Backup in case pre-draw never fires; it also raises the overlay above views added to the
		// decor after it, such as the composer added in onCreate.
		mainHandler.postDelayed(() -> {
			brandLayerReady = true;
			bringBrandSplashToFront();
		}, 80);
	}

	/**
	 * Moves the overlay back to the top of the decor's child order; without this, views added
	 * later would draw over it.
	 */
	private void bringBrandSplashToFront() {
		if (brandSplashHidden || brandSplashView == null) return;
		brandSplashView.bringToFront();
		brandSplashView.setElevation(1000f);
		ViewGroup parent = (ViewGroup) brandSplashView.getParent();
		if (parent != null) parent.invalidate();
	}

	/**
	 * Looks up a platform dimension by name in px; a missing resource or a read failure gives 0,
	 * which syncSafeAreaToWeb treats as unknown.
	 */
	private int fallbackDimenPx(String name) {
		Resources res = getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		if (id > 0) {
			try {
				return res.getDimensionPixelSize(id);
			} catch (Exception ignored) {}
		}
		return 0;
	}

	/**
	 * Sends a frame only when none is in flight; the completion callback clears the flag and calls
	 * this again. Example: A is sent, B and then C are queued during A, B is overwritten, and C
	 * goes out after A's callback.
	 */
	private void flushKeyboardFrame() {
		if (keyboardFramePending || queuedKeyboardFrame == null) return;
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		// The slot is cleared before evaluating, so a frame queued during the evaluation is seen
		// as new.
		final String frame = queuedKeyboardFrame;
		queuedKeyboardFrame = null;
		keyboardFramePending = true;
		bridge
			.getWebView()
			.evaluateJavascript(
				"window.__ylKeyboardFrame=" + frame + ";" +
					"window.dispatchEvent(new Event('yl-keyboard-frame'));",
				value -> {
					keyboardFramePending = false;
					flushKeyboardFrame();
				}
			);
	}

	/**
	 * Fixes text zoom at 100% so the system font-size setting does not scale the page; any
	 * exception from the settings is ignored.
	 */
	private void hardenWebView() {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		WebView webView = bridge.getWebView();
		try {
			webView.getSettings().setTextZoom(100);
		} catch (Exception ignored) {}
	}

	/**
	 * Creates the composer once; its callback turns each composer event into a 'yl-composer'
	 * CustomEvent, with the detail JSON placed directly in the script text.
	 */
	private void installComposerBridge() {
		Bridge bridge = getBridge();
		if (chatComposer != null || bridge == null || bridge.getWebView() == null) return;
		chatComposer =
			new YouraChatComposer(this, detail -> {
				// The bridge is looked up again when the event fires, because the callback
				// outlives this call.
				Bridge currentBridge = getBridge();
				if (
					currentBridge == null ||
					currentBridge.getWebView() == null
				) {
					return;
				}
				currentBridge
					.getWebView()
					.evaluateJavascript(
						"window.dispatchEvent(new CustomEvent('yl-composer',{detail:" +
							detail.toString() +
							"}));",
						null
					);
			});
		FrameLayout.LayoutParams composerLp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM
		);
		// 20 dp side margins in px; at density 3 that is 60 px on each side.
		int gap = Math.round(20 * getResources().getDisplayMetrics().density);
		composerLp.leftMargin = gap;
		composerLp.rightMargin = gap;
		((FrameLayout) getWindow().getDecorView()).addView(
			chatComposer,
			composerLp
		);
		// The page drives the composer through window.YLComposer.update(json).
		bridge
			.getWebView()
			.addJavascriptInterface(new NativeComposerBridge(), "YLComposer");
	}

	/**
	 * The flag is set only after the interface is added, so a call made before the WebView exists
	 * is retried from onStart.
	 */
	private void installDeviceBridge() {
		if (deviceBridgeInstalled) return;
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		bridge.getWebView().addJavascriptInterface(new YLNative(), "YLNative");
		deviceBridgeInstalled = true;
	}

	private void installInsetBridge() {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		View webView = bridge.getWebView();
		if (!insetBridgeInstalled) {
			// Each inset dispatch records the IME height, republishes the bars and sends a settled
			// frame unless an animation runs. It then zeroes the bar insets so the WebView lays
			// out as if no bars were there, while the page gets the bar sizes from
			// syncSafeAreaToWeb.
			ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
				int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
				imeTargetPx = imeBottom;
				syncSafeAreaToWeb(imeBottom);
				if (!imeAnimating) publishKeyboardFrame(imeBottom, true);
				return ViewCompat.onApplyWindowInsets(
					v,
					new WindowInsetsCompat.Builder(insets)
						.setInsets(WindowInsetsCompat.Type.captionBar(), Insets.NONE)
						.setInsets(WindowInsetsCompat.Type.systemBars(), Insets.NONE)
						.setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
						.build()
				);
			});
			// Set on the content view in continue-on-subtree mode, so its child views still
			// receive the animation callbacks.
			ViewCompat.setWindowInsetsAnimationCallback(
				findViewById(android.R.id.content),
				new WindowInsetsAnimationCompat.Callback(
					WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
				) {
					@Override
					public void onPrepare(WindowInsetsAnimationCompat animation) {
						// Only IME animations are tracked; bar animations and others pass through.
						if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) return;
						imeAnimations.add(animation);
						imeAnimating = true;
					}

					@NonNull
					@Override
					public WindowInsetsCompat onProgress(
						@NonNull WindowInsetsCompat insets,
						@NonNull List<WindowInsetsAnimationCompat> runningAnimations
					) {
						// Each animation step publishes an unsettled frame with the current IME
						// height.
						if (!imeAnimating) return insets;
						int height = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
						publishKeyboardFrame(height, false);
						return insets;
					}

					@Override
					public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
						if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) return;
						imeAnimations.remove(animation);
						imeAnimating = !imeAnimations.isEmpty();
						if (imeAnimating) return;
						// When the last IME animation ends, one settled frame is sent from the
						// current root insets.
						WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
						if (insets != null) {
							publishKeyboardFrame(
								insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
								true
							);
						}
					}
				}
			);
			// A layout change with no keyboard, such as a resize, re-measures the WebView bottom
			// and publishes a settled zero frame.
			webView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orx, ob) -> {
				if (imeAnimating || imeTargetPx != 0) return;
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				unobscuredWebBottom = location[1] + v.getHeight();
				publishKeyboardFrame(0, true);
			});
			insetBridgeInstalled = true;
		}
		// Runs on every call, even when already installed, so insets are delivered again after
		// each start; syncSafeAreaToWeb(0) publishes at once in case no dispatch follows.
		ViewCompat.requestApplyInsets(webView);
		syncSafeAreaToWeb(0);
	}

	private void installJsSplashBridge() {
		if (jsBridgeInstalled) return;
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		bridge.getWebView().addJavascriptInterface(new BrandSplashBridge(), "YLBrandSplash");
		jsBridgeInstalled = true;
	}

	/**
	 * Escapes backslashes first so the later escapes are not doubled, then quotes the value; null
	 * becomes an empty literal. Example: a"b becomes "a\"b".
	 */
	private static String jsonString(String value) {
		if (value == null) return "\"\"";
		return "\"" +
			value
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r") +
			"\"";
	}

	/**
	 * Turns an IME height in px into a frame whose height is the part over the WebView and whose
	 * referenceHeight is the largest such height in this cycle, both in dp.
	 */
	private void publishKeyboardFrame(int imeHeight, boolean settled) {
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;
		View webView = bridge.getWebView();
		WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(
			getWindow().getDecorView()
		);
		// The composer gets the bottom bar height even when the bars are hidden; lastBottomPx is
		// used while root insets are unknown.
		int bottomInset = rootInsets != null
			? rootInsets
				.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
				.bottom
			: lastBottomPx;
		if (chatComposer != null) {
			chatComposer.updateIme(imeHeight, bottomInset, settled);
		}
		View decor = getWindow().getDecorView();
		int[] location = new int[2];
		// Only a settled frame with no keyboard re-measures the WebView bottom, because the
		// WebView may be resized while the keyboard shows.
		if (imeHeight == 0 && settled) {
			webView.getLocationOnScreen(location);
			unobscuredWebBottom = location[1] + webView.getHeight();
		}
		decor.getLocationOnScreen(location);
		int screenBottom = location[1] + decor.getHeight();
		// Keyboard rows below the WebView are not counted. Example: screen bottom 2400 and WebView
		// bottom 2274 give obscured 126, so an IME of 900 leaves rawVisible 774.
		int obscured =
			unobscuredWebBottom > 0
				? Math.max(0, screenBottom - unobscuredWebBottom)
				: 0;
		int rawVisible = Math.max(0, imeHeight - obscured);
		// The reference only grows within a cycle, taking the visible height or the target minus
		// the obscured strip.
		imeReferencePx = Math.max(
			imeReferencePx,
			Math.max(rawVisible, imeTargetPx - obscured)
		);
		float density = getResources().getDisplayMetrics().density;
		// At density 3, rawVisible 774 is published as height 258.
		queuedKeyboardFrame =
			"{height:" + Math.round(rawVisible / density) +
			",referenceHeight:" + Math.max(1, Math.round(imeReferencePx / density)) +
			",settled:" + settled + "}";
		flushKeyboardFrame();
		// The reset comes after the frame is queued, so the settled closing frame still carries
		// the last reference and the next cycle starts again from 1.
		if (settled && rawVisible == 0) imeReferencePx = 1;
	}

	/** Re-applies the safe area now and a few more times shortly after. */
	private void scheduleSafeAreaSyncs() {
		syncSafeAreaToWeb(0);
		// Later passes republish in case insets arrive after the first pass, which may have used
		// fallback values.
		mainHandler.postDelayed(() -> syncSafeAreaToWeb(0), 120);
		mainHandler.postDelayed(() -> syncSafeAreaToWeb(0), 400);
		mainHandler.postDelayed(() -> syncSafeAreaToWeb(0), 1000);
	}

	/**
	 * Publishes the safe-area insets (dp) as the CSS variables --sat/--sab and as
	 * window fields, the IME bottom (dp) as window.__ylImeBottom, and the device
	 * manufacturer and model, then dispatches 'yl-safe-area' and 'yl-ime'.
	 */
	private void syncSafeAreaToWeb(int imeBottomOverride) {
		final Window window = getWindow();
		if (window == null) return;

		View decor = window.getDecorView();
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
		int topPx = 0;
		int bottomPx = 0;
		// With no root insets, the override is used as the IME bottom as it is.
		int imeBottomPx = imeBottomOverride;

		if (insets != null) {
			int barTypes =
				WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars();
			// Ignoring visibility keeps the bar sizes reserved even while the bars are hidden.
			Insets bars = insets.getInsetsIgnoringVisibility(barTypes);
			topPx = bars.top;
			bottomPx = bars.bottom;
			// A positive override wins; 0 means the IME bottom is read from the insets.
			imeBottomPx =
				imeBottomOverride > 0
					? imeBottomOverride
					: insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
		}

		// Order of fallbacks: insets, then platform dimensions, then the last non-zero value, then
		// 24/48 dp. At density 2.75 with nothing known, that gives 66 and 132 px.
		if (topPx <= 0) topPx = fallbackDimenPx("status_bar_height");
		if (bottomPx <= 0) bottomPx = fallbackDimenPx("navigation_bar_height");
		if (topPx > 0) lastTopPx = topPx;
		else topPx = lastTopPx;
		if (bottomPx > 0) lastBottomPx = bottomPx;
		else bottomPx = lastBottomPx;

		final float density = getResources().getDisplayMetrics().density;
		// Last-resort defaults when no inset is known.
		if (topPx <= 0) topPx = Math.round(24 * density);
		if (bottomPx <= 0) bottomPx = Math.round(48 * density);

		// Converts px to rounded dp, e.g. 132 px at density 2.75 gives 48.
		final int topDp = Math.max(0, Math.round(topPx / getResources().getDisplayMetrics().density));
		final int bottomDp = Math.max(
			0,
			Math.round(bottomPx / getResources().getDisplayMetrics().density)
		);
		final int imeDp = Math.max(
			0,
			Math.round(imeBottomPx / getResources().getDisplayMetrics().density)
		);

		// The bridge is checked only after the values are worked out, so lastTopPx and
		// lastBottomPx still update when no WebView exists.
		Bridge bridge = getBridge();
		if (bridge == null || bridge.getWebView() == null) return;

		final String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		final String model = Build.MODEL != null ? Build.MODEL : "";
		final boolean samsung = YLNative.isSamsungHardware();
		final WebView webView = bridge.getWebView();

		// post() runs the script on the WebView's UI thread.
		webView.post(() -> {
			// Checked again because the posted task runs later, when the bridge may be gone.
			Bridge b = getBridge();
			if (b == null || b.getWebView() == null) return;
			// The values are passed as arguments to a function that is called at once; brand and
			// model go through jsonString, and any page error is caught inside the script.
			String js =
				"(function(t,b,i,mfr,mdl){" +
				  "try{" +
				    "var r=document.documentElement;" +
				    "r.style.setProperty('--sat',t+'px');" +
				    "r.style.setProperty('--sab',b+'px');" +
				    "window.__ylSafeTop=t;" +
				    "window.__ylSafeBottom=b;" +
				    "window.__ylImeBottom=i;" +
				    "window.__yl_manufacturer=mfr;" +
				    "window.__ylDeviceBrand=mfr;" +
				    "window.__ylDeviceModel=mdl;" +
				    "r.classList.add('yl-cap-android');" +
				    (samsung
				    ? "r.classList.add('yl-samsung');" +
				      "try{sessionStorage.setItem('__yl_is_samsung','1');}catch(e){}" +
				      // On Samsung devices, inject a style once that turns off CSS mask fades.
				      "if(!document.getElementById('yl-no-mask')){" +
				        "var st=document.createElement('style');" +
				        "st.id='yl-no-mask';" +
				        "st.textContent='.has-bottom-fade,.has-edge-fade,.is-scrolled,.is-fade-bot," +
				        "[class*=\"-scroll\"]{-webkit-mask-image:none!important;mask-image:none!important;" +
				        "-webkit-mask:none!important;mask:none!important}';" +
				        "(document.head||r).appendChild(st);" +
				      "}"
				    : "") +
				    "window.dispatchEvent(new Event('yl-safe-area'));" +
			    "window.dispatchEvent(new Event('yl-ime'));" +
			    "}catch(e){}" +
			    "})(" +
			      topDp + "," + bottomDp + "," + imeDp + "," +
			      jsonString(brand) + "," + jsonString(model) +
			    ");";
			b.getWebView().evaluateJavascript(js, null);
		});
	}

	// --- 供 JS 主动通知隐藏启动层 ---
	public class BrandSplashBridge {
		/**
		 * Called by the page as window.YLBrandSplash.hide(); hideBrandSplash moves the view
		 * removal onto the main thread.
		 */
		@JavascriptInterface
		public void hide() {
			hideBrandSplash();
		}
	}

	/**
	 * The update is moved to the UI thread; malformed JSON is ignored, and nothing happens before
	 * the composer exists.
	 */
	public class NativeComposerBridge {
		@JavascriptInterface
		public void update(String json) {
			runOnUiThread(() -> {
				try {
					if (chatComposer != null) {
						chatComposer.apply(new JSONObject(json));
					}
				} catch (JSONException ignored) {}
			});
		}
	}

	/**
	 * Runs only once; both flags are set right away so the system splash lets go and later attach
	 * and raise calls stop, and the view is removed on the main thread.
	 */
	public void hideBrandSplash() {
		if (brandSplashHidden) return;
		brandSplashHidden = true;
		brandLayerReady = true;
		mainHandler.post(() -> {
			if (brandSplashView == null) return;
			ViewGroup parent = (ViewGroup) brandSplashView.getParent();
			if (parent != null) parent.removeView(brandSplashView);
			brandSplashView = null;
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keep the system splash screen until the brand layer is ready.
		SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
		splashScreen.setKeepOnScreenCondition(() -> !brandLayerReady);
		// Removes the system splash view with no exit animation.
		splashScreen.setOnExitAnimationListener((splashProvider) -> splashProvider.remove());
		// Plugins are registered before super.onCreate, which creates the Capacitor bridge with
		// them.
		registerPlugin(UmengAnalyticsPlugin.class);
		registerPlugin(AlipayPayPlugin.class);
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		applySystemBars(window);
		// Cutout modes need Android P; short-edges mode lets the layout extend into cutouts on the
		// short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutoutHelper.applyCutoutMode(
				window.getAttributes(),
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			);
		}

		// The install calls may do nothing here if the WebView is not ready yet; onStart calls
		// them again.
		attachBrandSplash();
		installDeviceBridge();
		installComposerBridge();
		installJsSplashBridge();
		// 强备桶：12 秒无论如何撤掉品牌启动层
		mainHandler.postDelayed(this::hideBrandSplash, 12000);
	}

	@Override
	public void onPause() {
		UmengBridge.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		applySystemBars(getWindow());
		hardenWebView();
		bringBrandSplashToFront();
		syncSafeAreaToWeb(0);
		UmengBridge.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		applySystemBars(getWindow());
		hardenWebView();
		installDeviceBridge();
		installComposerBridge();
		// The inset bridge is installed only on start, after super.onStart, and requests a fresh
		// inset dispatch each time.
		installInsetBridge();
		installJsSplashBridge();
		bringBrandSplashToFront();
		scheduleSafeAreaSyncs();
	}

}
