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

    public Context context;
    public CustomTabsClient client;
    public CustomTabsSession session;
    public c_2 listener;
    public EventGroup group;
    public boolean launching = false;
    /**
     * client stays null until this callback hands it over, so getSession() returns null before
     * then.
     */
    public CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            client = customTabsClient;
            customTabsClient.warmup(0L);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    public interface c_2 {
        void a(int nav);
    }

    public a_2(Context ctx) {
        context = ctx;
        group = new EventGroup(this::notifyFinished);
    }

    /**
     * Bind the CustomTabs service
     */
    public boolean d() {
        // Falls back to com.android.chrome when no package name comes back. The bind call's result
        // is passed straight back to the caller.
        String packageName = CustomTabsClient.getPackageName(context, null);
        if (null == packageName) {
          packageName = "com.android.chrome";
        }
        boolean ok = CustomTabsClient.bindCustomTabsService(context, packageName, this.connection);
        group.leave();
        return ok;
    }

    /**
     * Get the CustomTabs session for the current client
     */
    public final CustomTabsSession getSession() {
        // Before the client arrives, h() builds its intent with a null session. No callback is
        // registered then, so handleNavigationEvent() gets no events for that launch.
        if (client == null) {
            return null;
        } else if (session == null) {
            // The session is created once and cached, so later calls reuse the same callback.
            session = client.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    handleNavigationEvent(navigationEvent);
                }
            });
        }
        return session;
    }

    /**
     * Notifies listener that the custom tabs closed
     */
    public final void notifyFinished() {
        if (listener != null) {
            // The listener gets BROWSER_FINISHED from here and BROWSER_LOADED from
            // handleNavigationEvent() once a launch's navigation finishes.
            listener.a(Browser.BROWSER_FINISHED);
        }
    }

    /**
     * Only the first navigation-finished event after h() reports BROWSER_LOADED. Resetting
     * launching means later finished events are ignored until the next launch.
     */
    public final void handleNavigationEvent(int navigationEvent) {
        switch (navigationEvent) {
            case CustomTabsCallback.TAB_SHOWN:
                group.enter();
                break;
            case CustomTabsCallback.TAB_HIDDEN:
                group.leave();
                break;
            case CustomTabsCallback.NAVIGATION_FINISHED:
                if (launching) {
                    if (listener != null) {
                        listener.a(Browser.BROWSER_LOADED);
                    }
                    launching = false;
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
        CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder(getSession());
        // share state: on
        customTabsBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
        if (toolbarColor != null) {
            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build();
            customTabsBuilder.setDefaultColorSchemeParams(params);
        }
        CustomTabsIntent tabsIntent = customTabsBuilder.build();
        tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(Intent.URI_ANDROID_APP_SCHEME + "//" + this.context.getPackageName()));

        // Mark that we are now launching
        this.launching = true;
        // Launch will be finished once the navigation is finished
        this.group.reset();
        tabsIntent.launchUrl(context, uri);
    }

    /**
     * Set the listener for navigation updates
     */
    public void i(c_2 listener) {
        // Passing null clears the listener, since notifyFinished() and handleNavigationEvent()
        // check for null before calling it.
        this.listener = listener;
    }

    /**
     * Unbind the CustomTabs service
     */
    public void j() {
        // This pairs with d(), because it is the same connection object that was bound there.
        context.unbindService(connection);
        group.enter();
    }
}
