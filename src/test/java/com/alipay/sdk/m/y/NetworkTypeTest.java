/*
 * Robolectric tests of the code string that j_2.a returns for the current network. Shadowed
 * ConnectivityManager and TelephonyManager services set the active network. For Wi-Fi they also
 * set the three conditions the tests vary: the SIM state, the CHANGE_NETWORK_STATE permission and
 * mobile data. The last test removes the telephony service and checks what is logged under the tag
 * g_2.
 */
package com.alipay.sdk.m.y;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 9: the network type code that j_2.a gives. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTypeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void network(int type) {
    // Any negative type leaves no active network.
    NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
  }

  private void wifiExtras(boolean sim, boolean permission, boolean mobileData) {
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setSimState(sim ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    shadowOf(telephony).setDataEnabled(mobileData);
    // Mobile data is read on the default data subscription's manager.
    shadowOf(telephony).setTelephonyManagerForSubscriptionId(
        SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
    // Granting or denying each time lets one test flip the permission between checks.
    if (permission) shadowOf(app).grantPermissions("android.permission.CHANGE_NETWORK_STATE");
    else shadowOf(app).denyPermissions("android.permission.CHANGE_NETWORK_STATE");
  }

  /**
   * Expected codes are "0" for a null context, no network or Ethernet, "1" for mobile, and "3" for
   * Wi-Fi with SIM, permission and mobile data all present.
   */
  @Test
  public void givesTheCodeOfTheActiveNetwork() {
    assertEquals("0", j_2.a(null));
    network(-1);
    assertEquals("0", j_2.a(app));
    network(ConnectivityManager.TYPE_MOBILE);
    assertEquals("1", j_2.a(app));
    network(ConnectivityManager.TYPE_ETHERNET);
    assertEquals("0", j_2.a(app));
    network(ConnectivityManager.TYPE_WIFI);
    wifiExtras(true, true, true);
    assertEquals("3", j_2.a(app));
  }

  /**
   * Taking away any one of the three leaves plain Wi-Fi, "2".
   */
  @Test
  public void wifiNeedsSimPermissionAndMobileDataForTheExtraCode() {
    network(ConnectivityManager.TYPE_WIFI);
    wifiExtras(false, true, true);
    assertEquals("2", j_2.a(app));
    wifiExtras(true, false, true);
    assertEquals("2", j_2.a(app));
    wifiExtras(true, true, false);
    assertEquals("2", j_2.a(app));
  }

  @Test
  public void aFailedWifiCheckKeepsWifiAndIsLogged() {
    network(ConnectivityManager.TYPE_WIFI);
    // Without a telephony service the extra check throws; the result stays "2", and the
    // NullPointerException is the first entry logged under g_2.
    shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, null);
    assertEquals("2", j_2.a(app));
    assertEquals(NullPointerException.class, ShadowLog.getLogsForTag("g_2").get(0).throwable.getClass());
  }
}
