/*
 * Robolectric tests of the native chat composer as the page drives it. Each test posts JSON state
 * through the YLComposer bridge, then reads back the view and the yl-composer events the composer
 * dispatched into the page. The setup pulls the field and send button out of the composer's view
 * tree by position. events() turns the recorded page scripts into short strings and clears them,
 * so each assertion sees only what happened since the previous one. The tests pin ownership, the
 * ack counter that guards typed text, send rules while streaming, locking, bad input and the
 * keyboard lift.
 */
package cn.altafen.youra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the page drives the native composer through YLComposer and hears its yl-composer events. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
  /**
   * Every composer event reaches the page as a script with this prefix, followed by the event JSON
   * and a closing tail.
   */
  private static final String EVENT = "window.dispatchEvent(new CustomEvent('yl-composer',{detail:";

  private MainActivity activity;
  private MainActivity.NativeComposerBridge page;
  private YouraChatComposer composer;
  private EditText field;
  private View sendButton;

  @Before
  public void start() {
    activity = Host.launch().get();
    page = Host.page(activity, "YLComposer");
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    // The composer is the decor's second-to-last child because the brand layer sits above it.
    composer = (YouraChatComposer) decor.getChildAt(decor.getChildCount() - 2);
    // Inside the composer, child 1 is the input row, holding the field at index 0 and the send
    // button at index 1; a change to that layout breaks this setup.
    ViewGroup row = (ViewGroup) composer.getChildAt(1);
    field = (EditText) row.getChildAt(0);
    sendButton = row.getChildAt(1);
    Host.idle(10);
    // Drops the scripts that launch produced, so the first events() call starts empty.
    Host.scripts(activity).clear();
  }

  /**
   * Calls the bridge method directly, as the page's JavaScript would, then idles 10 ms so that
   * work it posts to the main looper has run before the assertions.
   */
  private void update(String json) {
    page.update(json);
    Host.idle(10);
  }

  /** The composer's events since the last call, as "type owner [value seq]". */
  private List<String> events() throws Exception {
    List<String> events = new ArrayList<>();
    for (String script : Host.scripts(activity)) {
      if (!script.startsWith(EVENT)) continue;
      // Strips the prefix and the last four characters, the "}));" that closes the detail object
      // and both calls, leaving only the event JSON.
      JSONObject e = new JSONObject(script.substring(EVENT.length(), script.length() - 4));
      // A missing value or seq gives an empty string and trim drops the trailing spaces, so a
      // ready event reads "ready chat"; an empty value between two present parts keeps a double
      // space.
      events.add((e.getString("type") + " " + e.getString("owner") + " "
          + e.optString("value") + " " + e.optString("seq")).trim());
    }
    Host.scripts(activity).clear();
    return events;
  }

  /**
   * Showing the bar emits ready then layout. Typing "hi" emits change with seq 1. Both the button
   * and the keyboard's send action emit send with the unchanged text and seq.
   */
  @Test
  public void pageShowsTheBarAndHearsTypingAndSend() throws Exception {
    update("{\"owner\":\"chat\",\"visible\":true,\"placeholder\":\"Ask\",\"sendLabel\":\"Send\"}");
    assertEquals(View.VISIBLE, composer.getVisibility());
    assertEquals("Ask", field.getHint().toString());
    assertEquals(List.of("ready chat", "layout chat"), events());

    field.setText("hi");
    assertEquals(List.of("change chat hi 1"), events());
    sendButton.performClick();
    assertEquals(List.of("send chat hi 1"), events());
    field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    assertEquals(List.of("send chat hi 1"), events());
  }

  /**
   * Whitespace-only text sends nothing by either route. Once the page reports streaming, the
   * button is described by stopLabel and sends with an empty value, seen as the double space
   * before seq 1.
   */
  @Test
  public void sendNeedsTextUnlessStreaming() throws Exception {
    update("{\"owner\":\"chat\",\"visible\":true}");
    field.setText("   ");
    events();
    sendButton.performClick();
    field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    assertEquals(List.of(), events());

    update("{\"owner\":\"chat\",\"visible\":true,\"ack\":1,\"streaming\":true,\"stopLabel\":\"Stop\"}");
    assertEquals("Stop", sendButton.getContentDescription().toString());
    sendButton.performClick();
    assertEquals(List.of("send chat  1"), events());
  }

  /**
   * Typing "draft" makes seq 1, so ack 0 is stale and the page's value is ignored, while ack 1
   * catches up and replaces the text. Switching owner clears the field without an event and
   * restarts seq at 1. Only the current owner can hide the bar, and showing it again replays ready
   * and layout.
   */
  @Test
  public void staleAcksKeepTypingAndOwnerSwitchClearsQuietly() throws Exception {
    update("{\"owner\":\"a\",\"visible\":true}");
    field.setText("draft");
    update("{\"owner\":\"a\",\"visible\":true,\"ack\":0,\"value\":\"old\"}");
    assertEquals("draft", field.getText().toString());
    update("{\"owner\":\"a\",\"visible\":true,\"ack\":1,\"value\":\"sent\"}");
    assertEquals("sent", field.getText().toString());
    events();

    update("{\"owner\":\"b\",\"visible\":true}");
    assertEquals("", field.getText().toString());
    assertEquals(List.of(), events());
    field.setText("x");
    assertEquals(List.of("change b x 1"), events());

    update("{\"owner\":\"a\",\"visible\":false}");
    assertEquals(View.VISIBLE, composer.getVisibility());
    update("{\"owner\":\"b\",\"visible\":false}");
    assertEquals(View.GONE, composer.getVisibility());
    update("{\"owner\":\"b\",\"visible\":true}");
    assertEquals(List.of("ready b", "layout b"), events());
  }

  /**
   * Either disabled or streaming disables the field; the last update lacks its closing brace and
   * must change nothing.
   */
  @Test
  public void disabledOrStreamingLocksTheFieldAndBadJsonIsIgnored() {
    update("{\"owner\":\"chat\",\"visible\":true,\"disabled\":true,\"hint\":\"Busy\"}");
    assertFalse(field.isEnabled());
    update("{\"owner\":\"chat\",\"visible\":true,\"streaming\":true}");
    assertFalse(field.isEnabled());
    update("{\"owner\":\"chat\",\"visible\":true}");
    assertTrue(field.isEnabled());
    update("{\"owner\":\"chat\",\"visible\":false");
    assertEquals(View.VISIBLE, composer.getVisibility());
    assertTrue(field.isEnabled());
  }

  /**
   * Translation is minus the larger of the navigation bar and keyboard heights: 90 px with no
   * keyboard, then 400 px. The 50 px status bar plays no part.
   */
  @Test
  public void keyboardLiftsTheBarByTheLargerOfImeAndNavigation() throws Exception {
    update("{\"owner\":\"chat\",\"visible\":true}");
    Host.insets(activity, 50, 90, 0);
    assertEquals(-90f, composer.getTranslationY(), 0);
    Host.insets(activity, 50, 90, 400);
    assertEquals(-400f, composer.getTranslationY(), 0);
  }
}
