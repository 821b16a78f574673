/*
 * Copies the given cutout mode onto a window's layout parameters unchanged, without checking the
 * value.
 */
package cn.altafen.youra;

import android.view.WindowManager;

/**
 * 设置窗口的 `layoutInDisplayCutoutMode`（Android 9 / API 28 引入的字段）。
 */
public abstract class DisplayCutoutHelper {
  public static void applyCutoutMode(WindowManager.LayoutParams params, int mode) {
    params.layoutInDisplayCutoutMode = mode;
  }
}
