/*
 * Robolectric tests that call the AlipayPay and UmengAnalytics plugins through Host.call, as the
 * page would over Capacitor's bridge. The pay tests check the resolved or rejected reply against
 * what PayTask answers. The analytics test reads the SDK's database file on the device to see
 * which events were stored, polling because that file is written off the test thread.
 */
package cn.altafen.youra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 7 and 8: the page calls AlipayPay and UmengAnalytics through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  /**
   * With no answer set, pay resolves with resultStatus 6001 and still carries result and memo.
   */
  @Test
  public void payResolvesTheBillingAnswer() throws Exception {
    MainActivity activity = Host.launch().get();
    JSONObject unpaid = Host.call(activity, "AlipayPay", "pay", "{\"orderInfo\":\"app_id=1&sign=s\"}");
    assertEquals("6001", unpaid.getString("resultStatus"));
    assertTrue(unpaid.has("result") && unpaid.has("memo"));

    // After setAnswer, the reply holds exactly these three fields in this order, with result kept
    // as a JSON string rather than parsed.
    PayTask.setAnswer("9000", "{\"trade_no\":\"7\"}", "paid");
    JSONObject paid = Host.call(activity, "AlipayPay", "pay", "{\"orderInfo\":\"app_id=1&sign=s\"}");
    assertEquals("{\"resultStatus\":\"9000\",\"result\":\"{\\\"trade_no\\\":\\\"7\\\"}\",\"memo\":\"paid\"}",
        paid.toString());
  }

  /**
   * A missing orderInfo and an empty one are both rejected, and the rejection's message is the
   * fixed text shown.
   */
  @Test
  public void payWithoutOrderIsRejected() throws Exception {
    MainActivity activity = Host.launch().get();
    assertEquals("缺少支付参数", Host.call(activity, "AlipayPay", "pay", "{}").getString("message"));
    assertEquals("缺少支付参数",
        Host.call(activity, "AlipayPay", "pay", "{\"orderInfo\":\"\"}").getString("message"));
  }

  /** Event ids in the SDK's own store on the device, once its writer thread has run. */
  private static List<String> storedEvents(Context context, long waitMillis) throws Exception {
    List<String> ids = new ArrayList<>();
    // Polls every 200 ms until some ids turn up or waitMillis runs out, so an expected empty list
    // always costs the full wait.
    for (long end = System.currentTimeMillis() + waitMillis; ids.isEmpty() && System.currentTimeMillis() < end; ) {
      Thread.sleep(200);
      File file = context.getDatabasePath("ua.db");
      // No file yet means nothing has been written; the next pass tries again.
      if (!file.exists()) continue;
      SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
      try (Cursor rows = db.rawQuery("select __e from __et", null)) {
        while (rows.moveToNext()) ids.add(rows.getString(0));
      } catch (SQLException noTableYet) {
        // the SDK makes the table with its first event
      } finally {
        // Closed every pass, so each read opens a fresh read-only view of the file.
        db.close();
      }
    }
    return ids;
  }

  /**
   * preInit succeeds and init without consent answers ok false. An event sent then, plus a pause
   * and resume, leaves nothing stored within 2 s. After consent, the buy event must appear within
   * 10 s of pausing.
   */
  @Test
  public void analyticsStartsOnlyWithConsentAndStoresEvents() throws Exception {
    ActivityController<MainActivity> controller = Host.launch();
    MainActivity activity = controller.get();
    assertTrue(Host.call(activity, "UmengAnalytics", "preInit", "{\"region\":\"Cn\"}").getBoolean("ok"));
    assertFalse(Host.call(activity, "UmengAnalytics", "init", "{\"region\":\"Cn\",\"granted\":false}")
        .getBoolean("ok"));
    Host.call(activity, "UmengAnalytics", "trackEvent", "{\"eventId\":\"early\"}");
    controller.pause().resume();
    assertEquals(List.of(), storedEvents(activity, 2000));

    assertTrue(Host.call(activity, "UmengAnalytics", "init", "{\"region\":\"Cn\",\"granted\":true}")
        .getBoolean("ok"));
    Host.call(activity, "UmengAnalytics", "trackEvent",
        "{\"eventId\":\"buy\",\"params\":{\"count\":3,\"none\":null}}");
    controller.pause();
    assertEquals(List.of("buy"), storedEvents(activity, 10000));
  }
}
