/*
 * Robolectric tests of what the UmengAnalytics plugin passes to the SDK's UMConfigure and
 * MobclickAgent. Shadows replace the static SDK methods and append one short line per call to a
 * shared list, so the tests compare call sequences rather than SDK effects; instrumentedPackages
 * lets Robolectric shadow those classes. Before each test the bridge's static flags and last page
 * are reset and the launch calls discarded. calls() returns and clears what was recorded since the
 * last check.
 */
package cn.altafen.youra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.altafen.youra.umeng.UmengBridge;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Job 8's rules: what UmengAnalytics hands to the SDK's UMConfigure and MobclickAgent (recorded). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UmengCallsTest.RecordedAgent.class, UmengCallsTest.RecordedConfigure.class},
    instrumentedPackages = {"com.umeng.analytics.MobclickAgent", "com.umeng.commonsdk.UMConfigure"})
public class UmengCallsTest {
  @Implements(MobclickAgent.class)
  public static class RecordedAgent {
    /**
     * One list serves both shadows, which keeps the relative order of configure and agent calls.
     */
    static final List<String> calls = new ArrayList<>();
    @Implementation protected static void onResume(Context context) { calls.add("resume"); }
    @Implementation protected static void onPause(Context context) { calls.add("pause"); }
    @Implementation protected static void onPageStart(String page) { calls.add("start " + page); }
    @Implementation protected static void onPageEnd(String page) { calls.add("end " + page); }
    @Implementation protected static void onEvent(Context context, String id) { calls.add("event " + id); }
    @Implementation protected static void onEvent(Context context, String id, Map<String, String> params) {
      // Copying into a TreeMap sorts the keys, so the recorded text does not depend on the map's
      // iteration order.
      calls.add("event " + id + " " + new TreeMap<>(params));
    }
  }

  @Implements(UMConfigure.class)
  public static class RecordedConfigure {
    @Implementation protected static void preInit(Context context, String key, String channel) {
      RecordedAgent.calls.add("preInit " + key + " " + channel);
    }
    @Implementation protected static void submitPolicyGrantResult(Context context, boolean granted) {
      RecordedAgent.calls.add("granted " + granted);
    }
    @Implementation
    protected static void init(Context context, String key, String channel, int type, String secret) {
      RecordedAgent.calls.add("init " + key + " " + channel);
    }
  }

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void start() {
    // These fields are static, so they would otherwise carry from one test into the next in the
    // same process.
    ReflectionHelpers.setStaticField(UmengBridge.class, "preInited", false);
    ReflectionHelpers.setStaticField(UmengBridge.class, "inited", false);
    ReflectionHelpers.setStaticField(UmengBridge.class, "lastPage", null);
    controller = Host.launch();
    activity = controller.get();
    // Cleared after launch so calls made during startup do not count.
    RecordedAgent.calls.clear();
  }

  private List<String> calls() {
    List<String> calls = new ArrayList<>(RecordedAgent.calls);
    RecordedAgent.calls.clear();
    return calls;
  }

  // Before init, no events, pages, or pause and resume reach the SDK.
  @Test
  public void nothingReachesTheSdkBeforeInitThenEventsAndLifecycleDo() throws Exception {
    Host.call(activity, "UmengAnalytics", "trackEvent", "{\"eventId\":\"early\"}");
    Host.call(activity, "UmengAnalytics", "trackPage", "{\"path\":\"/a\"}");
    controller.pause().resume();
    assertEquals(List.of(), calls());

    // Region CN without consent pre-initialises with the CN key and official channel, records the
    // refusal, and answers ok false.
    assertFalse(Host.call(activity, "UmengAnalytics", "init", "{\"region\":\"CN\",\"granted\":false}")
        .getBoolean("ok"));
    assertEquals(List.of("preInit UMENG_CN_APPKEY_PLACEHOLDER official", "granted false"), calls());
    Host.call(activity, "UmengAnalytics", "trackEvent", "{\"eventId\":\"early\"}");
    // Granting with no region initialises with the global key and googleplay channel; a later
    // grant with region jp is recorded but does not initialise again.
    assertTrue(Host.call(activity, "UmengAnalytics", "init", "{\"granted\":true}").getBoolean("ok"));
    assertTrue(Host.call(activity, "UmengAnalytics", "init", "{\"region\":\"jp\",\"granted\":true}")
        .getBoolean("ok"));
    assertEquals(List.of("granted true", "init UMENG_GLOBAL_APPKEY_PLACEHOLDER googleplay", "granted true"),
        calls());
    controller.pause().resume();
    Host.call(activity, "UmengAnalytics", "trackEvent",
        "{\"eventId\":\"buy\",\"params\":{\"count\":3,\"item\":{\"id\":7},\"none\":null}}");
    Host.call(activity, "UmengAnalytics", "trackEvent", "{\"eventId\":\"open\",\"params\":{}}");
    Host.call(activity, "UmengAnalytics", "trackEvent", "{\"eventId\":\"\"}");
    assertEquals(List.of("pause", "resume", "event buy {count=3, item={\"id\":7}}", "event open"), calls());
  }

  // Paths lose their query, blank ones become "/", and long ones are cut to 64 characters. A page
  // that repeats after normalising adds nothing, and a new one ends the last before starting. Here
  // the 71-character path, with or without ?q=1, becomes its first 64 characters both times, so
  // the second call is silent.
  @Test
  public void pagesArePairedOnTheirNormalisedPath() throws Exception {
    Host.call(activity, "UmengAnalytics", "init", "{\"region\":\"cn\",\"granted\":true}");
    calls();
    String longPath = "/" + "p".repeat(70);
    for (String path : new String[] {"/shop?id=1", "/shop?id=2", "  ", longPath + "?q=1", longPath}) {
      Host.call(activity, "UmengAnalytics", "trackPage", "{\"path\":\"" + path + "\"}");
    }
    String cut = longPath.substring(0, 64);
    assertEquals(List.of("start /shop", "end /shop", "start /", "end /", "start " + cut), calls());
  }
}
