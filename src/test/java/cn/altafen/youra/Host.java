package cn.altafen.youra;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** What the host gives the app before Android starts it, and the page's side of the WebView. */
public final class Host {
  private Host() {}

  /** Starts MainActivity as Android does, on a device whose WebView is current. */
  public static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The object the activity registered for the page under this name. */
  @SuppressWarnings("unchecked")
  public static <T> T page(MainActivity activity, String name) {
    return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
  }

  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Robolectric has no service worker support; the bridge only sets a client on it. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
