/*
 * Exercises a_2 against a fake Custom Tabs host under Robolectric. Setup registers ChromeStandIn's
 * binder as the answer to a bind for the Custom Tabs action in package com.android.chrome, then
 * constructs a_2 on a built activity and expects d() to return true. It then idles the main looper
 * so the connection completes, and registers heard::add through i(). Each test launches with h(),
 * reads the intent the activity started, and pushes navigation events through the session the fake
 * captured. It then compares the values the listener heard against the expected list.
 */
package com.capacitorjs.plugins.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: a_2 binds Chrome's Custom Tabs service, opens a tab and hears its events. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  /** Stand-in for Chrome (a host program): a Custom Tabs service that keeps its one session. */
  static class ChromeStandIn extends CustomTabsService {
    /**
     * -1 means warmup was never called; the test expects 0 after binding, so any other flags value
     * fails it.
     */
    long warmedUp = -1;
    /**
     * Set only by newSession; navigation() dereferences it, so sending an event before a tab has
     * been launched with a session throws NullPointerException.
     */
    CustomTabsSessionToken session;

    void navigation(int event) {
      session.getCallback().onNavigationEvent(event, new Bundle());
      // Idling the main looper delivers any work the callback posted there, so heard is up to date
      // before the next assertion.
      shadowOf(Looper.getMainLooper()).idle();
    }

    @Override protected boolean warmup(long flags) { warmedUp = flags; return true; }
    @Override protected boolean newSession(CustomTabsSessionToken token) { session = token; return true; }
    /**
     * Every remaining override refuses or returns nothing, because these tests rely only on warmup
     * and newSession.
     */
    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return false; }
    @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
    @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return false; }
    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri u) { return false; }
    @Override protected int postMessage(CustomTabsSessionToken t, String m, Bundle b) { return RESULT_FAILURE_DISALLOWED; }
    @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri u, Bundle b) { return false; }
    @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri u, int p, Bundle b) { return false; }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final ChromeStandIn chrome = new ChromeStandIn();
  private final List<Integer> heard = new ArrayList<>();
  /**
   * A set-up activity lets shadowOf(activity) record the intents it starts, which the tests read
   * back with getNextStartedActivity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private a_2 browser;

  @Before
  public void bindChrome() {
    // The shadow hands the binder back only for a bind intent equal to this one, so action and
    // package must match what the code under test binds.
    Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.chrome", "ChromeStandIn"), chrome.onBind(bind));
    browser = new a_2(activity);
    assertTrue(browser.d());
    // Without this idle the service connection has not yet been delivered, and client would still
    // be null when the tests check it.
    shadowOf(Looper.getMainLooper()).idle();
    browser.i(heard::add);
  }

  @Test
  public void opensTheUrlInACustomTabAndHearsItsEvents() {
    assertNotNull(browser.client);
    assertEquals(0L, chrome.warmedUp);
    Uri uri = Uri.parse("https://example.test/pay");
    browser.h(uri, Color.RED);
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals(uri, tab.getData());
    assertEquals(CustomTabsIntent.SHARE_STATE_ON, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1));
    assertEquals(Color.RED, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    assertTrue(tab.hasExtra(Intent.EXTRA_REFERRER));
    assertNotNull(chrome.session);

    chrome.navigation(CustomTabsCallback.TAB_SHOWN);
    chrome.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
    chrome.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
    chrome.navigation(CustomTabsCallback.TAB_HIDDEN);
    // The listener gets values other than the raw codes (NAVIGATION_FINISHED is 2): here the first
    // finish gives 1, the repeated finish and TAB_SHOWN give nothing, and TAB_HIDDEN gives 2.
    assertEquals(List.of(1, 2), heard);

    browser.j();
    // Passes only if j() unbinds the very connection object that setup bound.
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(browser.connection));
  }

  @Test
  public void eachLaunchReportsItsFirstFinishedNavigationOnce() {
    browser.h(Uri.parse("https://example.test/a"), null);
    // A null color must leave out the toolbar color extra entirely, not send a default.
    assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR));
    chrome.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
    browser.h(Uri.parse("https://example.test/b"), null);
    chrome.navigation(CustomTabsCallback.TAB_SHOWN);
    chrome.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
    // The second launch makes a finish reportable again, so both launches each give one 1.
    assertEquals(List.of(1, 1), heard);
  }
}
