/*
 * Test helpers that launch MainActivity under Robolectric and play the page at the far end of its
 * WebView. launch must come first; the other helpers reach the activity's Capacitor WebView and
 * read what ShadowPageWebView recorded, which is the evaluated scripts and their callbacks in
 * matching order. call posts a message into Capacitor's androidBridge and polls those scripts for
 * the reply. insets feeds an inset state to the window's controller, and finishScripts plays the
 * page reporting its scripts done. idle advances the main looper's clock, which every helper that
 * triggers posted work relies on.
 */
package cn.altafen.youra;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the host gives the app before Android starts it, and the page's side of the WebView. */
public final class Host {
  private Host() {}

  /** Starts MainActivity as Android does, on a device whose WebView is current. */
  public static ActivityController<MainActivity> launch() {
    // Registers a WebView package with the shadow before the activity is built, so startup code
    // that asks for the current WebView package finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup drives the activity through create, start and resume and makes it visible, so its
    // window and views exist on return.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The object the activity registered for the page under this name. */
  @SuppressWarnings("unchecked")
  public static <T> T page(MainActivity activity, String name) {
    // The cast is unchecked: asking for the wrong type fails with ClassCastException where the
    // caller assigns the result, and an unregistered name gives null.
    return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
  }

  private static ShadowPageWebView pageSide(MainActivity activity) {
    return Shadow.extract(webView(activity));
  }

  /** Every script the app evaluated in the page, oldest first. */
  public static List<String> scripts(MainActivity activity) {
    // This is the shadow's own list, not a copy, so clearing it resets what later reads see.
    return pageSide(activity).scripts;
  }

  public static String lastScript(MainActivity activity) {
    List<String> scripts = scripts(activity);
    // Throws IndexOutOfBoundsException if nothing has been evaluated yet.
    return scripts.get(scripts.size() - 1);
  }

  /** The page finishes the scripts it was given, as the WebView reports back. */
  public static void finishScripts(MainActivity activity) {
    List<ValueCallback<String>> callbacks = pageSide(activity).callbacks;
    for (int i = 0; i < callbacks.size(); i++) {
      // Each slot is nulled as it is read, so a callback fires only once across calls. The size is
      // re-read every pass, so callbacks for scripts the app evaluates in response are finished in
      // the same call.
      ValueCallback<String> callback = callbacks.set(i, null);
      if (callback != null) callback.onReceiveValue(null);
    }
  }

  /** The window manager reports system bars and keyboard of these heights (px). */
  public static void insets(MainActivity activity, int top, int bottom, int ime) {
    View decor = activity.getWindow().getDecorView();
    // The bar frames are built from the decor's laid-out size, so this needs the activity shown,
    // as launch leaves it.
    int width = decor.getWidth(), height = decor.getHeight();
    InsetsState state = new InsetsState();
    state.setDisplayFrame(new Rect(0, 0, width, height));
    source(state, WindowInsets.Type.statusBars(), new Rect(0, 0, width, top));
    source(state, WindowInsets.Type.navigationBars(), new Rect(0, height - bottom, width, height));
    // A height of 0 gives an empty rect, which source marks not visible; for example, ime 0 yields
    // Rect(0, h, w, h).
    source(state, WindowInsets.Type.ime(), new Rect(0, height - ime, width, height));
    decor.getViewRootImpl().getInsetsController().onStateChanged(state);
    // Runs the inset dispatch, and anything it posts, before returning.
    idle(0);
  }

  private static void source(InsetsState state, int type, Rect frame) {
    state.getOrCreateSource(InsetsSource.createId(null, 0, type), type)
        .setFrame(frame).setVisible(!frame.isEmpty());
  }

  /**
   * The page calls a plugin through Capacitor's bridge and waits for its reply (the data of the
   * resolved call, or the error of the rejected one).
   */
  public static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    // The id comes from the number of scripts so far, such as call3 after three scripts.
    String id = "call" + scripts(activity).size();
    MessageHandler bridge = page(activity, "androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    String reply = "window.Capacitor.fromNative(";
    // Up to 500 rounds, each advancing the looper 10 ms and then sleeping 10 ms of real time so
    // plugin work on other threads can finish; that is roughly five seconds before giving up.
    for (int i = 0; i < 500; i++) {
      idle(10);
      for (String script : scripts(activity)) {
        if (!script.startsWith(reply)) continue;
        // Drops the prefix and the closing parenthesis to leave the reply JSON; replies to other
        // calls are skipped by callbackId.
        JSONObject result = new JSONObject(script.substring(reply.length(), script.length() - 1));
        if (!id.equals(result.getString("callbackId"))) continue;
        // A resolved call with no data yields null.
        return result.getBoolean("success") ? result.optJSONObject("data") : result.getJSONObject("error");
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + plugin + "." + method);
  }

  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Robolectric has no service worker support; the bridge only sets a client on it. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Returns a controller whose settings are null and whose client setter does nothing.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * The page's side of the WebView: records every script, and lets the view take the frame its
   * parent lays out (Robolectric's WebView has no provider to do that).
   */
  @Implements(WebView.class)
  public static class ShadowPageWebView extends ShadowWebView {
    @RealObject private WebView real;
    /**
     * scripts and callbacks grow together, so index i in one matches index i in the other;
     * finishScripts relies on this.
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // The shadow's own handling runs first, then the script is recorded.
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      callbacks.add(callback);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      // Runs View's own setFrame on the real object, so the WebView takes the bounds its parent
      // gives it in layout.
      return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
          ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
          ClassParameter.from(int.class, bottom));
    }
  }
}
