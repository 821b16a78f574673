/*
 * Robolectric tests at density 2 of the activity's window setup and of what it tells the page
 * about the screen. Host.insets reports bar and keyboard heights in pixels, and the tests read the
 * scripts the app evaluated. One is a safe-area script ending in a call with top, bottom and
 * keyboard heights in dp plus manufacturer and model. Others are keyboard frames assigned to
 * window.__ylKeyboardFrame. A frame waits for the page to finish the previous one, which
 * Host.finishScripts plays, so tests finish scripts before expecting a new frame. The last tests
 * query YLNative's device answers directly, changing Build fields between calls.
 */
package cn.altafen.youra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 2 to 5 at xhdpi (density 2): window, safe area, keyboard frames, YLNative. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WindowTest {
  /**
   * Keyboard frame scripts start with this assignment; frames() keeps what lies between it and the
   * first semicolon.
   */
  private static final String FRAME = "window.__ylKeyboardFrame=";

  private static void device(String manufacturer, String brand, String model) {
    ShadowBuild.setManufacturer(manufacturer);
    ShadowBuild.setBrand(brand);
    // The device name is fixed so only manufacturer, brand and model vary between cases.
    ShadowBuild.setDevice("generic");
    ShadowBuild.setModel(model);
  }

  private static List<String> frames(MainActivity activity) {
    return Host.scripts(activity).stream().filter(s -> s.startsWith(FRAME))
        .map(s -> s.substring(FRAME.length(), s.indexOf(';'))).collect(Collectors.toList());
  }

  private static String lastFrame(MainActivity activity) {
    List<String> frames = frames(activity);
    return frames.get(frames.size() - 1);
  }

  /**
   * Content draws behind transparent bars with dark icons and into short-edge cutouts, and
   * textZoom stays at 100.
   */
  @Test
  public void windowIsEdgeToEdgeWithDarkIconsAndUnscaledText() {
    MainActivity activity = Host.launch().get();
    Window window = activity.getWindow();
    assertFalse(window.decorFitsSystemWindows());
    assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
    assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
    assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        window.getAttributes().layoutInDisplayCutoutMode);
    assertEquals(100, Host.webView(activity).getSettings().getTextZoom());
  }

  @Test
  public void safeAreaReachesThePageOnStartAndResume() {
    // The quoted model checks that the script escapes it as a JavaScript string.
    device("Google", "google", "Pixel \"8\"");
    ActivityController<MainActivity> controller = Host.launch();
    MainActivity activity = controller.get();
    // At density 2, the 50, 90 and 400 px heights arrive as 25, 45 and 200 dp.
    Host.insets(activity, 50, 90, 400);
    // A full second lets any delayed safe-area push go out before the last script is read.
    Host.idle(1000);
    String script = Host.lastScript(activity);
    assertTrue(script, script.endsWith("})(25,45,200,\"Google\",\"Pixel \\\"8\\\"\");"));
    assertTrue(script.contains("window.dispatchEvent(new Event('yl-safe-area'));"
        + "window.dispatchEvent(new Event('yl-ime'));"));
    assertTrue(script.contains("r.classList.add('yl-cap-android')"));
    assertFalse(script.contains("yl-samsung") || script.contains("yl-no-mask"));

    // Resuming sends the same values again, with no new insets reported.
    controller.pause();
    Host.scripts(activity).clear();
    controller.resume();
    Host.idle(0);
    assertTrue(Host.lastScript(activity).endsWith("})(25,45,200,\"Google\",\"Pixel \\\"8\\\"\");"));
  }

  @Test
  public void safeAreaFallsBackToPlatformBarsAndMarksSamsung() {
    device("samsung", "samsung", "SM-S918B");
    MainActivity activity = Host.launch().get();
    Host.idle(1000);
    // No insets reported: the platform's status_bar_height and navigation_bar_height (24/48 dp).
    String script = Host.lastScript(activity);
    // The trailing 0 is the keyboard height, since no keyboard is reported.
    assertTrue(script, script.endsWith("})(24,48,0,\"samsung\",\"SM-S918B\");"));
    assertTrue(script.contains("r.classList.add('yl-samsung')"));
    assertTrue(script.contains("st.id='yl-no-mask'"));
  }

  /**
   * The WebView gets a 100 px bottom margin, making a strip below it. With no keyboard the frame
   * is height 0 and referenceHeight 1. A 400 px keyboard less the 100 px strip leaves 300 px,
   * which is 150 dp at density 2.
   */
  @Test
  public void keyboardFrameIsSentInDpLessTheStripBelowTheWebView() {
    MainActivity activity = Host.launch().get();
    WebView webView = Host.webView(activity);
    ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin = 100;
    webView.requestLayout();
    Host.idle(10);
    // Finishes the start-up scripts so the next frame can go out.
    Host.finishScripts(activity);
    assertEquals("{height:0,referenceHeight:1,settled:true}", lastFrame(activity));

    Host.insets(activity, 50, 90, 400);
    assertEquals("{height:150,referenceHeight:150,settled:true}", lastFrame(activity));
    // The frame goes out as one script that assigns it and then dispatches yl-keyboard-frame.
    assertTrue(Host.lastScript(activity), Host.scripts(activity).contains(
        FRAME + "{height:150,referenceHeight:150,settled:true};"
            + "window.dispatchEvent(new Event('yl-keyboard-frame'));"));
  }

  /**
   * The 200 px frame (100 dp) is sent, and the 300 and 400 px changes wait while it is in flight.
   * Once it finishes, only the newest is sent, 400 px or 200 dp, and the 300 px one is dropped.
   */
  @Test
  public void oneFrameInFlightAndOnlyTheNewestWaits() {
    MainActivity activity = Host.launch().get();
    Host.idle(10);
    Host.finishScripts(activity);
    Host.insets(activity, 50, 90, 200);
    int sent = frames(activity).size();
    Host.insets(activity, 50, 90, 300);
    Host.insets(activity, 50, 90, 400);
    assertEquals(sent, frames(activity).size());

    Host.finishScripts(activity);
    assertEquals(sent + 1, frames(activity).size());
    assertEquals("{height:200,referenceHeight:200,settled:true}", lastFrame(activity));
  }

  @Test
  public void imeAnimationSendsProgressThenASettledFrame() {
    MainActivity activity = Host.launch().get();
    Host.idle(10);
    View content = activity.findViewById(android.R.id.content);
    // A keyboard animation is prepared on the content view before its progress is dispatched.
    WindowInsetsAnimation animation = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200);
    content.dispatchWindowInsetsAnimationPrepare(animation);
    Host.finishScripts(activity);
    WindowInsets halfway = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 200)).build();
    // Halfway, the keyboard is 200 px, sent as an unsettled 100 dp frame.
    content.dispatchWindowInsetsAnimationProgress(halfway, List.of(animation));
    assertEquals("{height:100,referenceHeight:100,settled:false}", lastFrame(activity));

    Host.finishScripts(activity);
    Host.insets(activity, 50, 90, 400);
    // While animating, the inset dispatch leaves the frames to the animation.
    assertEquals("{height:100,referenceHeight:100,settled:false}", lastFrame(activity));
    // The settled frame after the end matches the 400 px reported during the animation, 200 dp.
    content.dispatchWindowInsetsAnimationEnd(animation);
    assertEquals("{height:200,referenceHeight:200,settled:true}", lastFrame(activity));
  }

  /**
   * The WebView sees status and navigation bars removed from its insets while the 400 px keyboard
   * is kept.
   */
  @Test
  public void webViewGetsTheInsetsWithoutSystemBars() {
    MainActivity activity = Host.launch().get();
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 50, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, 90))
        .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 400)).build();
    WindowInsets seen = Host.webView(activity).dispatchApplyWindowInsets(insets);
    assertEquals(android.graphics.Insets.NONE, seen.getInsets(WindowInsets.Type.systemBars()));
    assertEquals(400, seen.getInsets(WindowInsets.Type.ime()).bottom);
  }

  /**
   * isSamsung answers "1" or "0" as strings. The answers follow Build changes made after launch,
   * and null fields come back as empty strings.
   */
  @Test
  public void ylNativeTellsThePageTheDevice() {
    device("samsung", "samsung", "SM-S918B");
    YLNative page = Host.page(Host.launch().get(), "YLNative");
    assertEquals("1", page.isSamsung());
    assertEquals("samsung", page.manufacturer());
    assertEquals("SM-S918B", page.model());
    device("Google", "google", "Pixel 8");
    assertEquals("0", page.isSamsung());
    assertEquals("Google", page.manufacturer());
    device(null, null, null);
    assertEquals("", page.manufacturer() + page.model());
  }

  /**
   * Brand samsung is enough, as is the model gt-i9300, while XSM-1, with SM- only after its first
   * character, is not.
   */
  @Test
  public void samsungHardwareIsFoundByAnyOfItsNames() {
    device("Unknown", "samsung", "X1");
    assertTrue(YLNative.isSamsungHardware());
    device("Unknown", "unknown", "gt-i9300");
    assertTrue(YLNative.isSamsungHardware());
    device("Unknown", "unknown", "XSM-1");
    assertFalse(YLNative.isSamsungHardware());
  }
}
