package com.capacitorjs.plugins.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class a_2 {

    public Context b;
    public CustomTabsClient c;
    public CustomTabsSession d;
    public c_2 a;
    public EventGroup f;
    public boolean e = false;
    /**
     * Field c stays null until this callback hands over the client, so e() returns null before
     * then.
     */
    public CustomTabsServiceConnection g = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            a_2.this.c = customTabsClient;
            customTabsClient.warmup(0L);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    public interface c_2 {
        void a(int nav);
    }

    public a_2(Context ctx) {
        b = ctx;
        f = new EventGroup(this::f);
    }

    /**
     * Bind the CustomTabs service
     */
    public boolean d() {
        // Falls back to com.android.chrome when no package name comes back. The bind call's result
        // is passed straight back to the caller.
        String packageName = CustomTabsClient.getPackageName(b, null);
        if (null == packageName) {
          packageName = "com.android.chrome";
        }
        boolean ok = CustomTabsClient.bindCustomTabsService(b, packageName, this.g);
        f.leave();
        return ok;
    }

    /**
     * Get the CustomTabs session for the current client
     */
    public final CustomTabsSession e() {
        // Before the client arrives, h() builds its intent with a null session. No callback is
        // registered then, so g() gets no events for that launch.
        if (c == null) {
            return null;
        } else if (d == null) {
            // The session is created once and cached, so later calls reuse the same callback.
            d = c.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    a_2.this.g(navigationEvent);
                }
            });
        }
        return d;
    }

    /**
     * Notifies listener that the custom tabs closed
     */
    public final void f() {
        if (a != null) {
            // The listener gets BROWSER_FINISHED from here and BROWSER_LOADED from g() once a
            // launch's navigation finishes.
            a.a(Browser.BROWSER_FINISHED);
        }
    }

    /**
     * Only the first navigation-finished event after h() reports BROWSER_LOADED. Resetting e means
     * later finished events are ignored until the next launch.
     */
    public final void g(int navigationEvent) {
        switch (navigationEvent) {
            case CustomTabsCallback.TAB_SHOWN:
                f.enter();
                break;
            case CustomTabsCallback.TAB_HIDDEN:
                f.leave();
                break;
            case CustomTabsCallback.NAVIGATION_FINISHED:
                if (e) {
                    if (a != null) {
                        a.a(Browser.BROWSER_LOADED);
                    }
                    e = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the given URI in Custom Tabs, optionally with a toolbar color
     */
    public void h(Uri uri, Integer toolbarColor) {
        CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder(e());
        // share state: on
        customTabsBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
        if (toolbarColor != null) {
            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build();
            customTabsBuilder.setDefaultColorSchemeParams(params);
        }
        CustomTabsIntent tabsIntent = customTabsBuilder.build();
        tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("2//"+this.b.getPackageName()));

        // Mark that we are now launching
        this.e = true;
        // Launch will be finished once the navigation is finished
        this.f.reset();
        tabsIntent.launchUrl(b, uri);
    }

    /**
     * Set the listener for navigation updates
     */
    public void i(c_2 listener) {
        // Passing null clears the listener, since f() and g() check for null before calling it.
        this.a = listener;
    }

    /**
     * Unbind the CustomTabs service
     */
    public void j() {
        // This pairs with d(), because g is the same connection object that was bound there.
        b.unbindService(g);
        f.enter();
    }
}
