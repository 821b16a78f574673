/*
 * Robolectric tests of the launch brand layer. After MainActivity starts, an ImageView showing
 * splash_brand_bg is the decor view's top child, above the composer, with the WebView attached. It
 * stays until the page hides it through the YLBrandSplash bridge or twelve seconds pass. Both
 * tests find the layer by scanning the decor's direct children, so its removal shows as that scan
 * returning null.
 */
package cn.altafen.youra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * Returns the first direct child of the decor view that is an ImageView, or null once none is
   * left; this relies on the layer being the decor's only ImageView child.
   */
  private static ImageView brandLayer(MainActivity activity) {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    for (int i = 0; i < decor.getChildCount(); i++) {
      View child = decor.getChildAt(i);
      if (child instanceof ImageView) return (ImageView) child;
    }
    return null;
  }

  @Test
  public void startsOnTheBridgeWithBrandLayerOverWebViewAndComposerUntilThePageHidesIt() {
    MainActivity activity = Host.launch().get();
    Host.idle(100);
    ImageView layer = brandLayer(activity);
    assertNotNull(layer);
    assertEquals(R.drawable.splash_brand_bg, shadowOf(layer.getDrawable()).getCreatedFromResId());
    ViewGroup decor = (ViewGroup) layer.getParent();
    // Last child means drawn on top; the composer is expected just below it, at count minus two.
    assertSame(layer, decor.getChildAt(decor.getChildCount() - 1));
    assertTrue(Host.webView(activity).isAttachedToWindow());
    assertTrue(decor.getChildAt(decor.getChildCount() - 2) instanceof YouraChatComposer);
    assertTrue(Host.page(activity, "YLNative") instanceof YLNative);
    assertTrue(Host.page(activity, "YLComposer") instanceof MainActivity.NativeComposerBridge);

    Host.<MainActivity.BrandSplashBridge>page(activity, "YLBrandSplash").hide();
    // Lets any main-looper work the hide call queued run before the layer is checked.
    Host.idle(0);
    assertNull(layer.getParent());
    assertNull(brandLayer(activity));
  }

  /**
   * At 11,900 ms the layer is still there; the next 100 ms reach 12,000 ms, when it must be gone,
   * which pins the timeout to that point within 100 ms.
   */
  @Test
  public void layerGoesAfterTwelveSecondsWithoutThePage() {
    MainActivity activity = Host.launch().get();
    Host.idle(11_900);
    assertNotNull(brandLayer(activity));
    Host.idle(100);
    assertNull(brandLayer(activity));
  }
}
