/*
 * Stand-in for Alipay's PayTask (billing service). The real SDK hands the order to Alipay's app or
 * servers, which can't be had here. This one takes no money: every payV2 answers unpaid
 * (resultStatus 6001, the payment was not made) unless a test's own call sets another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  private static Map<String, String> answer = answer("6001", "", "billing stand-in: not paid");

  public PayTask(Activity activity) {}

  /**
   * orderInfo and showLoading are ignored, and a fresh copy of the stored answer is returned, so
   * callers can change the map freely.
   */
  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    return new HashMap<>(answer);
  }

  /** For tests only: the answer every later payV2 gives. */
  public static void setAnswer(String resultStatus, String result, String memo) {
    answer = answer(resultStatus, result, memo);
  }

  private static Map<String, String> answer(String resultStatus, String result, String memo) {
    Map<String, String> map = new HashMap<>();
    map.put("resultStatus", resultStatus);
    map.put("result", result);
    map.put("memo", memo);
    return map;
  }
}
