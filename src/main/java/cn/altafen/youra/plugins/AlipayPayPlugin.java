/*
 * Exposes a pay method to the web layer that hands the order string, unchanged, to the Alipay SDK
 * on a new thread and resolves with the SDK's resultStatus, result and memo. An empty order string
 * or a missing activity rejects the call before any thread starts. Any exception thrown while
 * paying rejects with its message.
 */
package cn.altafen.youra.plugins;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 支付宝原生支付插件（Capacitor）。
 *
 * 前端通过 `AlipayPay.pay({ orderInfo })` 调起支付宝支付，orderInfo 原样透传给 SDK。
 *
 * 返回前端：{ resultStatus, result, memo }。
 */
@CapacitorPlugin(name = "AlipayPay")
public class AlipayPayPlugin extends Plugin {

  @PluginMethod
  public void pay(final PluginCall call) {
    final String orderInfo = call.getString("orderInfo", "");
    if (orderInfo == null || orderInfo.isEmpty()) {
      call.reject("缺少支付参数");
      return;
    }
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("页面未就绪");
      return;
    }
    new Thread(() -> {
      try {
        // payV2 会阻塞直到支付结束，因此放在后台线程。第二参 true = 显示 loading。
        PayTask task = new PayTask(activity);
        // 诊断日志：长度 + sign/app_id 是否存在（不打印内容，避免泄露签名串）
        Log.i("AlipayPay", "orderInfoLen=" + orderInfo.length()
            + " hasSign=" + orderInfo.contains("sign=")
            + " hasAppId=" + orderInfo.contains("app_id="));
        // A null result map resolves with empty strings for all three fields.
        Map<String, String> result = task.payV2(orderInfo, true);
        JSObject obj = new JSObject();
        obj.put("resultStatus", result != null ? result.get("resultStatus") : "");
        obj.put("result", result != null ? result.get("result") : "");
        obj.put("memo", result != null ? result.get("memo") : "");
        call.resolve(obj);
      } catch (Exception e) {
        // Exceptions without a message fall back to a generic launch-failure text.
        call.reject(e.getMessage() != null ? e.getMessage() : "支付宝调起失败");
      }
    }).start();
  }
}
