/*
 * Wraps the Umeng analytics SDK in static methods that share one set of flags and an application
 * Context. Callers may run preInit before consent. init performs the pre-initialization itself if
 * needed, submits the consent answer, and only on agreement starts the SDK and switches page
 * collection to manual. trackEvent, onResume, onPause and trackPage return silently until init has
 * succeeded, and trackPage remembers the last page so that each onPageStart is later closed by an
 * onPageEnd with the same string.
 */
package cn.altafen.youra.umeng;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.altafen.youra.BuildConfig;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

/**
 * 友盟统计桥接器：纯 Java，无任何 Capacitor 依赖，供启动器直接调用。
 * <p>
 * {@link #init} 会回填隐私同意结果；未同意时只回填结果，不启动统计。
 * <p>
 * 页面追踪走手动模式：调用方通过 {@link #trackPage} 输入当前路径——友盟 collection 模式
 * （PageMode.MANUAL）与 pageStart/End 配对。
 * <p>
 * 自定义事件由 {@link #trackEvent} 转发到友盟 onEvent。
 */
public final class UmengBridge {

  private static final String TAG = "YLUmeng";
  /**
   * Set once either preInit or init completes UMConfigure.preInit, and never cleared, so the
   * region and channel of that first call stay in effect.
   */
  private static boolean preInited = false;
  private static boolean inited = false;
  private static String lastPage = null;
  private static Context appContext = null;

  private UmengBridge() {}

  /**
   * 注入应用级 Context，供后续调用在未传 Context 时回落使用。
   */
  public static void attach(Context ctx) {
    if (ctx != null) appContext = ctx.getApplicationContext();
  }

  /**
   * 正式初始化；agreed=false 时只回填隐私同意结果，不启动统计。
   *
   * @return true=首次成功 / 已初始化，false=失败、未同意或缺 Key 跳过
   */
  public static synchronized boolean init(Context ctx, String lang, boolean agreed) {
    // A null ctx falls back to the Context stored by attach or an earlier call. With neither, init
    // returns false before touching the SDK.
    Context app = ctx != null ? ctx.getApplicationContext() : appContext;
    if (app == null) return false;
    appContext = app;
    boolean isChina = "cn".equalsIgnoreCase(lang);
    String appKey = resolveAppKey(isChina);
    String channel = resolveChannel(isChina);
    // The key is checked before any SDK call, so a missing key also leaves the consent answer
    // unsubmitted.
    if (TextUtils.isEmpty(appKey)) {
      Log.w(TAG, "skip init: empty AppKey for region=" + (isChina ? "cn" : "global"));
      return false;
    }
    try {
      if (!preInited) {
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(app, appKey, channel);
        preInited = true;
      }
      // 回填同意结果；真正 init 要求 agreed=true
      UMConfigure.submitPolicyGrantResult(app, agreed);
      // The answer is submitted on every call, even after a successful init, so a later init(...,
      // false) reports denial and returns false while inited stays true.
      if (!agreed) {
        Log.i(TAG, "policy denied — analytics not started");
        return false;
      }
      if (inited) return true;
      UMConfigure.init(
        app,
        appKey,
        channel,
        UMConfigure.DEVICE_TYPE_PHONE,
        ""
      );
      // 手动模式——App 内路由 ≠ Activity 生命周期，必须由 trackPage() 显式驱动
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
      inited = true;
      Log.i(TAG, "inited region=" + (isChina ? "cn" : "global") + " channel=" + channel);
      return true;
    } catch (Throwable t) {
      Log.e(TAG, "init failed", t);
      return false;
    }
  }

  /** 友盟是否已成功初始化。 */
  public static boolean isInited() {
    return inited;
  }

  /** 仅做预初始化（隐私合规前提）；已预初始化时直接返回 true。 */
  public static synchronized boolean preInit(Context ctx, String lang) {
    // Unlike in init, this return comes before the key and Context checks, so a second call with
    // another lang returns true and does nothing.
    if (preInited) return true;
    boolean isChina = "cn".equalsIgnoreCase(lang);
    String appKey = resolveAppKey(isChina);
    String channel = resolveChannel(isChina);
    if (TextUtils.isEmpty(appKey)) {
      Log.w(TAG, "skip preInit: empty AppKey for region=" + (isChina ? "cn" : "global"));
      return false;
    }
    Context app = ctx != null ? ctx.getApplicationContext() : appContext;
    if (app == null) return false;
    appContext = app;
    try {
      UMConfigure.setLogEnabled(false);
      UMConfigure.preInit(app, appKey, channel);
      preInited = true;
      Log.i(TAG, "preInited region=" + (isChina ? "cn" : "global") + " channel=" + channel);
      return true;
    } catch (Throwable t) {
      Log.e(TAG, "preInit failed", t);
      return false;
    }
  }

  private static String resolveAppKey(boolean isChina) {
    return isChina ? "UMENG_CN_APPKEY_PLACEHOLDER" : "UMENG_GLOBAL_APPKEY_PLACEHOLDER";
  }

  private static String resolveChannel(boolean isChina) {
    if (isChina) return BuildConfig.UMENG_CHANNEL_CN;
    return BuildConfig.UMENG_CHANNEL;
  }

  /**
   * 转发一个自定义事件到友盟 onEvent。未 init 时静默丢弃。
   *
   * @param context 调用方当前 Context；null 时回落到 attach 注入的 appContext
   * @param eventId 友盟事件 ID
   * @param params 事件参数；null 或空时不带参数上报
   */
  public static void trackEvent(Context context, String eventId, Map<String, String> params) {
    // Events sent before init succeeds, or with an empty id, are dropped rather than queued.
    if (!inited || TextUtils.isEmpty(eventId)) return;
    Context ctx = context != null ? context.getApplicationContext() : appContext;
    if (ctx == null) return;
    try {
      if (params != null && !params.isEmpty()) {
        MobclickAgent.onEvent(ctx, eventId, params);
      } else {
        MobclickAgent.onEvent(ctx, eventId);
      }
    } catch (Throwable t) {
      Log.w(TAG, "trackEvent failed", t);
    }
  }

  /** activity 进入前台时由调用方显式驱动（仅在 inited 后生效）。 */
  public static void onResume(Activity activity) {
    if (!inited || activity == null) return;
    try {
      MobclickAgent.onResume(activity);
    } catch (Throwable ignore) {}
  }

  /** activity 退出前台时由调用方显式驱动。 */
  public static void onPause(Activity activity) {
    if (!inited || activity == null) return;
    try {
      MobclickAgent.onPause(activity);
    } catch (Throwable ignore) {}
  }

  /**
   * 输入当前页面 path，手动模式下做 pageStart/End 配对（靠相同 page 字符串匹配）。
   * 重复进入同一页不会重复统计。
   *
   * @param page path，去 query 并裁剪到 64 字符
   */
  public static void trackPage(String page) {
    // Example: calls with "/a", then "/a?x=1", then "/b" give onPageStart("/a"), then nothing
    // because the second normalizes to "/a", then onPageEnd("/a") and onPageStart("/b").
    if (!inited) return;
    String p = normalizePage(page);
    // An empty result comes from null or from a path that starts with '?', and is ignored. Blank
    // input becomes "/" and is tracked.
    if (TextUtils.isEmpty(p)) return;
    try {
      if (p.equals(lastPage)) return;
      if (!TextUtils.isEmpty(lastPage)) MobclickAgent.onPageEnd(lastPage);
      MobclickAgent.onPageStart(p);
      lastPage = p;
    } catch (Throwable t) {
      Log.w(TAG, "trackPage failed", t);
    }
  }

  /** 去 query + 限长 64；null 返回空串，空白返回 "/"。 */
  private static String normalizePage(String raw) {
    if (raw == null) return "";
    String p = raw.trim();
    if (p.isEmpty()) return "/";
    // The query is cut before the length limit. " /shop/item?id=7 " trims to "/shop/item?id=7" and
    // then becomes "/shop/item". Longer paths keep only their first 64 characters.
    int q = p.indexOf('?');
    if (q >= 0) p = p.substring(0, q);
    if (p.length() > 64) p = p.substring(0, 64);
    return p;
  }
}
