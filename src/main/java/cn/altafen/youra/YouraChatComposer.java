/*
 * A floating chat input bar that a JSON-speaking controller drives through apply() and that
 * reports user actions back through an EventSink as JSON events tagged with the current owner.
 * Each user edit increments editSeq and emits a change event carrying the text and that sequence.
 * Incoming text is applied only when the message's ack has caught up with editSeq and no IME
 * composition is active, so a stale echo never overwrites fresher typing. updateIme() lifts the
 * bar above the keyboard or navigation bar through translation. emitLayout() reports the bar's
 * height in density-independent units and skips repeats through lastLayoutHeight.
 */
package cn.altafen.youra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class YouraChatComposer extends LinearLayout {
  public interface EventSink { void emit(JSONObject event); }

  private final Activity activity;
  private final EventSink sink;
  private final EditText field;
  private final SendButton button;
  private final TextView hint;
  /**
   * Tags every outgoing event; a hide request from a different owner is ignored.
   */
  private String owner = "";
  /**
   * Counts local edits since the owner last changed; apply() compares a message's ack against it
   * to detect messages that predate the latest typing.
   */
  private int editSeq = 0;
  /**
   * Set while apply() writes text itself, so the watcher neither counts the write as an edit nor
   * echoes a change event.
   */
  private boolean applyingText = false;
  private boolean streaming = false;
  /**
   * Decor bottom on screen with no keyboard shown, kept as the baseline for measuring how far the
   * window itself has shrunk.
   */
  private int fullDecorBottom = 0;
  private int ime = 0;
  private int navigation = 0;
  /**
   * -1 never matches a real height, so the next emitLayout() always reports.
   */
  private int lastLayoutHeight = -1;

  public YouraChatComposer(Activity activity, EventSink sink) {
    super(activity);
    this.activity = activity;
    this.sink = sink;
    setOrientation(VERTICAL);
    setPadding(0, dp(12), 0, dp(12));
    // Stays hidden until apply() receives a visible message.
    setVisibility(GONE);

    hint = new TextView(activity);
    hint.setTextSize(11);
    hint.setTextColor(Color.rgb(77, 107, 143));
    hint.setGravity(Gravity.CENTER);
    hint.setIncludeFontPadding(false);
    hint.setVisibility(GONE);
    LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    hintParams.bottomMargin = dp(8);
    addView(hint, hintParams);

    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(18), dp(6), dp(6), dp(6));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.argb(242, 255, 255, 255));
    background.setCornerRadius(dp(28));
    background.setStroke(dp(1), Color.WHITE);
    row.setBackground(background);
    row.setElevation(dp(8));
    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

    field = new EditText(activity);
    field.setSingleLine(true);
    field.setTextSize(14);
    field.setTextColor(Color.rgb(9, 48, 102));
    field.setHintTextColor(Color.rgb(77, 107, 143));
    field.setBackground(null);
    field.setPadding(0, 0, dp(6), 0);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    field.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Zero width with weight 1 lets the field take all row width the send button leaves.
    row.addView(field, new LayoutParams(0, dp(44), 1));

    button = new SendButton(activity);
    row.addView(button, new LayoutParams(dp(44), dp(44)));
    button.setOnClickListener(view -> send());
    field.setOnFocusChangeListener((view, focused) -> {
      if (focused) emit("focus", false);
    });
    field.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_SEND) return false;
      send();
      return true;
    });
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable editable) {
        // Runs before the applyingText check so text set by apply() also refreshes the button
        // state.
        updateSendEnabled();
        if (applyingText) return;
        editSeq += 1;
        emit("change", true);
      }
    });
  }

  private void send() {
    // Skipped while the IME is still composing, so a half-built word is never sent.
    if (composing() || !button.isEnabled()) return;
    emit("send", true);
  }

  /** 输入法仍在组字时不发送，也不覆盖输入框内容。 */
  private boolean composing() {
    return BaseInputConnection.getComposingSpanStart(field.getText()) >= 0;
  }

  private void updateSendEnabled() {
    // While streaming the button stays enabled as a stop control even when the text is blank.
    button.setEnabled(streaming || !field.getText().toString().trim().isEmpty());
    button.setAlpha(button.isEnabled() ? 1.0f : 0.35f);
    button.invalidate();
  }

  public final class SendButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SendButton(Context context) {
      super(context);
      setClickable(true);
      setFocusable(true);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override public CharSequence getAccessibilityClassName() { return "android.widget.Button"; }
    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float size = dp(20);
      float left = (getWidth() - size) / 2f;
      float top = (getHeight() - size) / 2f;
      paint.setColor(Color.rgb(9, 48, 102));
      canvas.save();
      canvas.translate(left, top);
      float scale = size / 20f;
      canvas.scale(scale, scale);
      // Shapes are drawn in a 20-unit box scaled to dp(20): a rounded square while streaming,
      // otherwise a send arrow.
      if (streaming) {
        canvas.drawRoundRect(3, 3, 17, 17, 2, 2, paint);
      } else {
        Path path = new Path();
        path.moveTo(3.4f, 9.2f);
        path.lineTo(17.8f, 2f);
        path.lineTo(12.4f, 16.6f);
        path.lineTo(10.2f, 10.6f);
        path.close();
        canvas.drawPath(path, paint);
      }
      canvas.restore();
    }
  }

  public void apply(JSONObject message) {
    String messageOwner = message.optString("owner");
    if (!message.optBoolean("visible")) {
      // Only the current owner may hide the bar.
      if (messageOwner.equals(owner)) hide();
      return;
    }
    boolean sameOwner = messageOwner.equals(owner);
    // On an owner switch the text is cleared with applyingText set, so no change event goes out
    // under the old owner, and editSeq restarts at 0 so the new owner's first ack is accepted.
    if (!sameOwner) {
      field.clearFocus();
      applyingText = true;
      field.setText("");
      applyingText = false;
      owner = messageOwner;
      editSeq = 0;
    }
    // Example: after two local edits editSeq is 2; a message with ack 1 keeps the field as typed,
    // while ack 2 replaces it with value.
    if (message.optInt("ack") >= editSeq && !composing()) {
      String value = message.optString("value");
      if (!field.getText().toString().equals(value)) {
        applyingText = true;
        field.setText(value);
        field.setSelection(value.length());
        applyingText = false;
      }
    }
    streaming = message.optBoolean("streaming");
    // Streaming always disables the field; the keyboard is dismissed first if the field had focus.
    boolean enabled = !message.optBoolean("disabled") && !streaming;
    if (!enabled && field.hasFocus()) {
      InputMethodManager manager = (InputMethodManager)
        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
      field.clearFocus();
    }
    field.setEnabled(enabled);
    field.setHint(message.optString("placeholder"));
    hint.setText(message.optString("hint"));
    hint.setVisibility(hint.length() == 0 ? GONE : VISIBLE);
    button.setContentDescription(message.optString(streaming ? "stopLabel" : "sendLabel"));
    updateSendEnabled();
    // True only on the hidden-to-visible transition; lastLayoutHeight is reset so the new height
    // is reported, and posting waits until layout has produced a real height.
    boolean shown = getVisibility() != VISIBLE;
    setVisibility(VISIBLE);
    if (shown) {
      lastLayoutHeight = -1;
      emit("ready", false);
      post(this::emitLayout);
    }
  }

  private void hide() {
    if (field.hasFocus()) {
      InputMethodManager manager = (InputMethodManager)
        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
      field.clearFocus();
    }
    setVisibility(GONE);
  }

  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    emitLayout();
  }

  public void updateIme(int imeBottom, int navigationBottom, boolean stable) {
    View decor = activity.getWindow().getDecorView();
    int[] location = new int[2];
    decor.getLocationOnScreen(location);
    int decorBottom = location[1] + decor.getHeight();
    // The baseline is captured on the first call, or whenever a stable report shows no keyboard.
    if ((imeBottom == 0 && stable) || fullDecorBottom == 0) fullDecorBottom = decorBottom;
    ime = Math.max(0, imeBottom);
    navigation = Math.max(0, navigationBottom);
    // Example: baseline 2400 and ime 800; if the window resized to bottom 1600 the offset is 800 -
    // 800 = 0, but if it stayed at 2400 the bar moves up 800 pixels.
    setTranslationY(Math.max(0, fullDecorBottom - decorBottom) - Math.max(navigation, ime));
    emitLayout();
  }

  private void emitLayout() {
    // Nothing is reported while hidden or before the first layout.
    if (getVisibility() != VISIBLE || getHeight() == 0) return;
    // The navigation inset is added because translation lifts the bar by at least that amount.
    int height = getHeight() + navigation;
    if (height == lastLayoutHeight) return;
    lastLayoutHeight = height;
    try {
      // Pixels become dp: 240 px of bar plus 72 px of navigation at density 3 reports height 104
      // and safeBottom 24.
      JSONObject event = new JSONObject().put("owner", owner).put("type", "layout")
        .put("height", height / getResources().getDisplayMetrics().density)
        .put("safeBottom", navigation / getResources().getDisplayMetrics().density);
      sink.emit(event);
    } catch (JSONException ignored) {}
  }

  private void emit(String type, boolean withValue) {
    try {
      JSONObject event = new JSONObject().put("owner", owner).put("type", type);
      // Only change and send events carry value and seq; focus and ready carry owner and type
      // alone.
      if (withValue) event.put("value", field.getText().toString()).put("seq", editSeq);
      sink.emit(event);
    } catch (JSONException ignored) {}
  }

  private int dp(float value) {
    // Example: dp(12) at density 2.75 rounds 33.0 to 33 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
