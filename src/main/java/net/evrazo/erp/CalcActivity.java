package net.evrazo.erp;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Pocket calculator on a floating card, built in code. Works left to right like a
 * plain calculator: an operator applies the pending one to the running value.
 * Needs no login and keeps no state.
 */
public class CalcActivity extends Activity {
  private static final String[][] KEYS = {
      {"C", "⌫", "÷"}, {"7", "8", "9", "×"}, {"4", "5", "6", "−"},
      {"1", "2", "3", "+"}, {"0", ".", "="}};

  private int cText, cKey, cOn, cOnText;
  private TextView display;
  private double acc;          // running value
  private char op;             // pending operator, 0 when none
  private String entry = "";   // number being typed, "" when none
  private boolean error;       // shows "Error" until C

  private int dp(int v) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Dark mode from this activity's configuration, as in QuickAlarmActivity.
    boolean dark = (getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    int cBg = dark ? 0xFF1F1F1F : 0xFFFFFFFF;
    cText = dark ? 0xFFE8EAED : 0xFF1F1F1F;
    cKey = dark ? 0xFF2A2A2A : 0xFFF6F8FC;
    cOn = dark ? 0xFF0B3A82 : 0xFFD3E3FD;
    cOnText = dark ? 0xFFD3E3FD : 0xFF041E49;

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(cBg);
    cardBg.setCornerRadius(dp(26));
    card.setBackground(cardBg);
    card.setClickable(true); // taps inside must not dismiss

    display = new TextView(this);
    display.setText("0");
    display.setTextSize(40);
    display.setTextColor(cText);
    display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    display.setSingleLine(true);
    display.setContentDescription("Result");
    display.setPadding(dp(8), 0, dp(8), dp(8));
    card.addView(display, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));

    for (String[] row : KEYS) {
      LinearLayout r = new LinearLayout(this);
      // Three-key rows give their first key a double width.
      for (int i = 0; i < row.length; i++) r.addView(key(row[i], row.length == 3 && i == 0 ? 2 : 1));
      card.addView(r);
    }

    // Taps on the dim around the card close it.
    FrameLayout outer = new FrameLayout(this);
    outer.setBackgroundColor(0x80000000);
    outer.setFitsSystemWindows(true);
    outer.setPadding(dp(14), dp(14), dp(14), dp(14));
    outer.setOnClickListener(v -> finish());
    outer.addView(card, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(outer);
  }

  private TextView key(String k, int weight) {
    boolean isOp = "÷×−+C⌫".contains(k);
    TextView t = new TextView(this);
    t.setText(k);
    t.setTextSize(24);
    t.setGravity(Gravity.CENTER);
    t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    GradientDrawable g = new GradientDrawable();
    g.setCornerRadius(dp(18));
    g.setColor("=".equals(k) ? 0xFF0B57D0 : isOp ? cOn : cKey);
    t.setTextColor("=".equals(k) ? 0xFFFFFFFF : isOp ? cOnText : cText);
    t.setBackground(g);
    t.setOnClickListener(v -> press(k));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(60), weight);
    lp.setMargins(dp(4), dp(4), dp(4), dp(4));
    t.setLayoutParams(lp);
    return t;
  }

  private void press(String k) {
    if ("C".equals(k)) {
      acc = 0;
      op = 0;
      entry = "";
      error = false;
      display.setText("0");
      return;
    }
    if (error) return;
    switch (k) {
      case "⌫":
        if (entry.isEmpty()) return;
        entry = entry.substring(0, entry.length() - 1);
        display.setText(entry.isEmpty() ? "0" : entry);
        return;
      case ".":
        if (!entry.contains(".")) entry = (entry.isEmpty() ? "0" : entry) + ".";
        display.setText(entry);
        return;
      case "=":
        apply();
        op = 0;
        return;
      case "+": case "−": case "×": case "÷":
        apply();
        op = k.charAt(0);
        return;
      default:
        entry = "0".equals(entry) ? k : entry + k;
        display.setText(entry);
    }
  }

  /** Applies the pending operator to the running value and the typed number. */
  private void apply() {
    // Nothing typed since the last operator: a second operator just replaces the first.
    if (entry.isEmpty()) return;
    double b = Double.parseDouble(entry);
    entry = "";
    if (op == '+') acc += b;
    else if (op == '−') acc -= b;
    else if (op == '×') acc *= b;
    else if (op == '÷') acc /= b;
    else acc = b;
    // Dividing by zero (or overflowing) leaves an infinite or NaN value.
    error = Double.isNaN(acc) || Double.isInfinite(acc);
    display.setText(error ? "Error" : fmt(acc));
  }

  /** 12 significant digits hide binary noise (0.1 + 0.2 shows 0.3); no trailing ".0". */
  static String fmt(double v) {
    return new BigDecimal(v).round(new MathContext(12)).stripTrailingZeros().toPlainString();
  }
}
