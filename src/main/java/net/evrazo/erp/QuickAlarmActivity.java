/*
 * Builds a floating alarm-entry sheet entirely in code over a dimmed backdrop: three NumberPicker
 * wheels for 12-hour time, a date chip, quick-time chips, a reminder text field with voice input,
 * repeat chips and a Save button. The wheel positions and the fields day, dayPicked and repeat
 * form the shared state. when() combines them into the next ring moment, and showNote() re-derives
 * the date chip and summary line from it after every change. Save formats when() as "yyyy-MM-dd
 * HH:mm" and passes the text, time and repeat mode to AlarmSaver.add on a background thread, then
 * reports the outcome on the UI thread.
 */
package net.evrazo.erp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Compact floating "new alarm" sheet.
 *
 * Design notes:
 *  - NumberPicker wheels for hour/minute/AM-PM render as flat text.
 *  - Buttons are drawable-bordered TextViews, not Material buttons.
 *  - Dark mode is detected from the config on THIS activity.
 */
public class QuickAlarmActivity extends Activity {
  /**
   * Request code given to startActivityForResult in speak(); onActivityResult checks it to pick
   * out the speech result.
   */
  private static final int REQ_MIC = 53;
  private static final int BLUE = 0xFF0B57D0;
  private static final String[] MINS = new String[60];
  private static final String[] HRS = new String[12];
  static {
    // Minute labels "00" to "59" are formatted with Locale.US so the digits stay ASCII on any
    // device; picker index equals the minute.
    for (int i = 0; i < 60; i++) MINS[i] = String.format(Locale.US, "%02d", i);
    // Hour labels run "1" to "12", so the hour picker index is the hour minus one; setWheel and
    // hour24 both rely on this offset.
    for (int i = 0; i < 12; i++) HRS[i] = String.valueOf(i + 1);
  }

  private boolean dark;
  /**
   * Palette chosen once in onCreate from dark; paint() and every view builder read it, so it must
   * be set before any view is created.
   */
  private int cBg, cText, cSub, cLine, cOn, cOnText, cField;

  private NumberPicker hourPicker, minutePicker, amPmPicker;
  private TextView dateChip, note, save;
  private EditText what;
  private LinearLayout card;

  // The chosen ring day as a real calendar date (not just time-of-day),
  // so "tomorrow 9 AM" saves tomorrow's date. Changing the time keeps
  // whichever day was picked.
  private final Calendar day = Calendar.getInstance();
  /**
   * When true, when() starts a "once" alarm from the date held in day; when false it starts from
   * today. fromNow sets it on a midnight crossing, setTimeAt for a positive offset, and the date
   * dialog always.
   */
  private boolean dayPicked = false;

  /**
   * Read by when(), showNote() and doSave; changed only through selectRep so the chip highlight
   * and date-chip visibility stay in step with it.
   */
  private String repeat = "once"; // once | daily | monsat
  /**
   * Quick-time chips; at most one is highlighted, and it is cleared whenever the wheels or date
   * are changed by hand.
   */
  private final List<TextView> quick = new ArrayList<>();
  /**
   * Repeat chips, each tagged with its repeat value so selectRep can match them.
   */
  private final List<TextView> reps = new ArrayList<>();

  /**
   * Truncates toward zero, e.g. 18 dp at density 2.75 gives 49.5, stored as 49 px.
   */
  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Leaves before any view is built, so card stays null and close() falls through to a plain
    // finish().
    if (Cfg.deviceKey(this).isEmpty()) {
      Toast.makeText(this, "Open GOUR FRESH ERP and log in first.", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // Dark mode from THIS activity's configuration (see class doc).
    dark = (getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    cBg = dark ? 0xFF1F1F1F : 0xFFFFFFFF;
    cText = dark ? 0xFFE8EAED : 0xFF1F1F1F;
    cSub = dark ? 0xFF9AA0A6 : 0xFF5F6368;
    cLine = dark ? 0xFF5F6368 : 0xFFC4C7C5;
    cOn = dark ? 0xFF0B3A82 : 0xFFD3E3FD;
    cOnText = dark ? 0xFFD3E3FD : 0xFF041E49;
    cField = dark ? 0xFF2A2A2A : 0xFFF6F8FC;

    // Keyboard stays hidden on open; resize mode shrinks the ScrollView below so the card can
    // scroll above the keyboard.
    getWindow().setSoftInputMode(
        android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(18));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(cBg);
    cardBg.setCornerRadius(dpToPx(26));
    card.setBackground(cardBg);
    card.setClickable(true); // taps inside must not dismiss

    // ── header ── title + close (icon button, not a text "Cancel") ──
    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(this);
    title.setText("New alarm");
    title.setTextSize(19);
    title.setTextColor(cText);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    head.addView(title, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView close = new TextView(this);
    close.setText("✕");
    close.setTextSize(18);
    close.setTextColor(cSub);
    close.setGravity(Gravity.CENTER);
    close.setContentDescription("Close");
    close.setOnClickListener(v -> close());
    head.addView(close, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
    card.addView(head);

    // ── the three wheels ──
    LinearLayout wheels = new LinearLayout(this);
    wheels.setGravity(Gravity.CENTER);
    // Hours and minutes wrap (12 rolls to 1, 59 to 00); the AM/PM wheel does not.
    hourPicker = picker(HRS, true);
    minutePicker = picker(MINS, true);
    amPmPicker = picker(new String[] { "AM", "PM" }, false);
    wheels.addView(hourPicker, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(150)));
    TextView colon = new TextView(this);
    colon.setText(":");
    colon.setTextSize(30);
    colon.setTextColor(cText);
    colon.setPadding(dpToPx(4), 0, dpToPx(4), dpToPx(4));
    wheels.addView(colon);
    wheels.addView(minutePicker, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(150)));
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dpToPx(64), dpToPx(150));
    ap.leftMargin = dpToPx(10);
    wheels.addView(amPmPicker, ap);
    card.addView(wheels);

    // ── the date the alarm will ring (only meaningful for "once") ──
    dateChip = pill("📅  Today", true);
    dateChip.setOnClickListener(v -> pickDay());
    LinearLayout.LayoutParams dc = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(36));
    dc.gravity = Gravity.CENTER_HORIZONTAL;
    dc.topMargin = dpToPx(4);
    card.addView(dateChip, dc);

    note = new TextView(this);
    note.setTextSize(13);
    note.setTextColor(cSub);
    note.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    nl.topMargin = dpToPx(6);
    card.addView(note, nl);

    // ── quick chips ── shortcuts to a common moment ──
    LinearLayout chips = new LinearLayout(this);
    chips.setGravity(Gravity.CENTER);
    chips.addView(qchip("+15m", () -> fromNow(15)));
    chips.addView(qchip("+1h", () -> fromNow(60)));
    // Today at 18:00; if that has passed, when() rolls it to tomorrow because setTimeAt leaves
    // dayPicked false for offset 0.
    chips.addView(qchip("6 PM", () -> setTimeAt(0, 18, 0)));
    chips.addView(qchip("Tmrw 9", () -> setTimeAt(1, 9, 0)));
    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cl.topMargin = dpToPx(12);
    card.addView(chips, cl);

    // ── "what to remind" ── input + mic on ONE rounded field ──
    LinearLayout field = new LinearLayout(this);
    field.setGravity(Gravity.CENTER_VERTICAL);
    field.setPadding(dpToPx(14), dpToPx(2), dpToPx(6), dpToPx(2));
    GradientDrawable fieldBg = new GradientDrawable();
    fieldBg.setColor(cField);
    fieldBg.setCornerRadius(dpToPx(14));
    fieldBg.setStroke(dpToPx(1), cLine);
    field.setBackground(fieldBg);
    what = new EditText(this);
    what.setHint("What to remind?");
    what.setHintTextColor(cSub);
    what.setTextColor(cText);
    what.setTextSize(16);
    what.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    what.setMaxLines(3); // grows, then scrolls inside the field
    what.setBackground(null);
    what.setPadding(0, dpToPx(10), dpToPx(8), dpToPx(10));
    what.setOnFocusChangeListener((v, has) ->
        fieldBg.setStroke(dpToPx(has ? 2 : 1), has ? BLUE : cLine));
    field.addView(what, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView mic = new TextView(this);
    mic.setText("🎤");
    mic.setTextSize(18);
    mic.setGravity(Gravity.CENTER);
    mic.setContentDescription("Speak");
    GradientDrawable micBg = new GradientDrawable();
    micBg.setShape(GradientDrawable.OVAL);
    micBg.setColor(cOn);
    mic.setBackground(micBg);
    mic.setOnClickListener(v -> speak());
    field.addView(mic, new LinearLayout.LayoutParams(dpToPx(42), dpToPx(42)));
    LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    fl.topMargin = dpToPx(10);
    card.addView(field, fl);

    // ── repeat ──
    LinearLayout reprow = new LinearLayout(this);
    reprow.addView(rchip("Once", "once"));
    reprow.addView(rchip("Daily", "daily"));
    reprow.addView(rchip("Mon–Sat", "monsat"));
    LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rl.topMargin = dpToPx(12);
    card.addView(reprow, rl);

    // ── save ── a real filled button (drawn, not Material theme-coloured) ──
    save = new TextView(this);
    save.setText("Save");
    save.setTextSize(16);
    save.setTextColor(0xFFFFFFFF);
    save.setGravity(Gravity.CENTER);
    save.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    GradientDrawable saveBg = new GradientDrawable();
    saveBg.setColor(BLUE);
    saveBg.setCornerRadius(dpToPx(26));
    save.setBackground(saveBg);
    save.setOnClickListener(v -> doSave());
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52));
    sl.topMargin = dpToPx(16);
    card.addView(save, sl);

    // Wrap in a scrollable dim overlay so the card stays above the keyboard
    // even on a small screen, and taps outside the card dismiss.
    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.addView(card, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));
    // Fires only for taps around the card, since the clickable card consumes taps inside it.
    root.setOnClickListener(v -> close());
    root.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
    scroll.addView(root, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    android.widget.FrameLayout outer = new android.widget.FrameLayout(this);
    outer.setBackgroundColor(0x80000000);
    // The dim spans the whole window; the content is kept clear of the
    // status and navigation bars.
    outer.setFitsSystemWindows(true);
    outer.addView(scroll, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(outer);

    // selectRep runs first so repeat and chip highlight are set before fromNow fills the wheels
    // and day; both end in showNote, which needs note and the pickers already assigned.
    selectRep("once");
    fromNow(60); // sensible default: rings an hour from now

    // The card starts transparent at 94% scale and grows in over 180 ms; close() plays the
    // reverse.
    card.setAlpha(0f);
    card.setScaleX(0.94f);
    card.setScaleY(0.94f);
    card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
        .setInterpolator(new DecelerateInterpolator()).start();
  }

  /**
   * The picker's value is an index into values. Blocking descendant focus keeps the inner edit box
   * from taking focus and raising the keyboard. Text colour, size and divider are set only on API
   * 29 and later; older devices keep the theme's look.
   */
  private NumberPicker picker(String[] values, boolean wrap) {
    NumberPicker p = new NumberPicker(this);
    p.setMinValue(0);
    p.setMaxValue(values.length - 1);
    p.setDisplayedValues(values);
    p.setWrapSelectorWheel(wrap);
    p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    if (android.os.Build.VERSION.SDK_INT >= 29) {
      p.setTextColor(cText);
      p.setTextSize(dpToPx(26));
      p.setSelectionDividerHeight(0); // kill the divider lines framework draws
    }
    p.setOnValueChangedListener((pk, o, n) -> {
      select(quick, null); // the time changed → no quick chip is exact
      showNote();
    });
    return p;
  }

  private TextView pill(String text, boolean on) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(14);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dpToPx(14), 0, dpToPx(14), 0);
    paint(t, on);
    return t;
  }

  /**
   * Runs onPick before highlighting, so the tapped chip ends up the highlighted one even if onPick
   * clears the group.
   */
  private TextView qchip(String text, Runnable onPick) {
    TextView t = pill(text, false);
    quick.add(t);
    t.setOnClickListener(v -> {
      onPick.run();
      select(quick, t);
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
        dpToPx(38), 1);
    lp.setMargins(dpToPx(3), 0, dpToPx(3), 0);
    t.setLayoutParams(lp);
    return t;
  }

  private TextView rchip(String text, String value) {
    TextView t = pill(text, false);
    // The tag carries the repeat value that selectRep compares against.
    t.setTag(value);
    reps.add(t);
    t.setOnClickListener(v -> selectRep(value));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
        dpToPx(38), 1);
    lp.setMargins(dpToPx(3), 0, dpToPx(3), 0);
    t.setLayoutParams(lp);
    return t;
  }

  /**
   * A new drawable per call keeps chips from sharing background state; on draws a filled chip, off
   * a transparent one with an outline.
   */
  private void paint(TextView t, boolean on) {
    GradientDrawable g = new GradientDrawable();
    g.setCornerRadius(dpToPx(10));
    if (on) {
      g.setColor(cOn);
      t.setTextColor(cOnText);
    } else {
      g.setColor(0x00000000);
      g.setStroke(dpToPx(1), cLine);
      t.setTextColor(cText);
    }
    t.setBackground(g);
  }

  private void select(List<TextView> group, TextView chosen) {
    // Passing null unhighlights every chip, since no chip equals null.
    for (TextView t : group) paint(t, t == chosen);
  }

  private void selectRep(String value) {
    repeat = value;
    for (TextView t : reps) paint(t, value.equals(t.getTag()));
    // The date chip is only meaningful for a one-off; hide it otherwise.
    dateChip.setVisibility("once".equals(repeat) ? View.VISIBLE : View.GONE);
    showNote();
  }

  /**
   * Converts 24-hour time to wheel indices, e.g. 0 gives index 11 AM (12 AM), 12 gives 11 PM (12
   * PM), 18 gives 5 PM (6 PM).
   */
  private void setWheel(int hour24, int minute) {
    hourPicker.setValue((hour24 % 12 == 0 ? 12 : hour24 % 12) - 1);
    minutePicker.setValue(minute);
    amPmPicker.setValue(hour24 < 12 ? 0 : 1);
  }

  /**
   * Inverse of setWheel: index 11 with AM gives 0, index 11 with PM gives 12, index 5 with PM
   * gives 18.
   */
  private int hour24() {
    int h12 = hourPicker.getValue() + 1;
    return (h12 == 12 ? 0 : h12) + (amPmPicker.getValue() == 1 ? 12 : 0);
  }

  /**
   * Example: at 23:30, fromNow(60) gives 00:30; sameDay is false, so dayPicked turns true and a
   * "once" alarm keeps tomorrow's date.
   */
  private void fromNow(int minutes) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MINUTE, minutes);
    setWheel(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    day.setTimeInMillis(c.getTimeInMillis());
    dayPicked = !sameDay(c, Calendar.getInstance()); // rolled over midnight?
    showNote();
  }

  /** A quick chip with a specific day (0 = today, 1 = tomorrow). */
  private void setTimeAt(int dayOffset, int hour24, int minute) {
    setWheel(hour24, minute);
    // day keeps the current clock time; only its date counts, because when() overwrites hour,
    // minute, second and millisecond.
    day.setTimeInMillis(System.currentTimeMillis());
    day.add(Calendar.DAY_OF_YEAR, dayOffset);
    dayPicked = dayOffset > 0;
    showNote();
  }

  /**
   * Changes only the date fields of day, starting the dialog on day's current date; the dialog
   * theme follows dark.
   */
  private void pickDay() {
    int theme = dark
        ? android.R.style.Theme_DeviceDefault_Dialog_Alert
        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    DatePickerDialog d = new DatePickerDialog(this, theme,
        (v, y, m, dd) -> {
          day.set(Calendar.YEAR, y);
          day.set(Calendar.MONTH, m);
          day.set(Calendar.DAY_OF_MONTH, dd);
          dayPicked = true;
          select(quick, null);
          showNote();
        },
        day.get(Calendar.YEAR), day.get(Calendar.MONTH),
        day.get(Calendar.DAY_OF_MONTH));
    // Minimum date sits just under the current instant, so past days are blocked while today stays
    // selectable.
    d.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
    d.show();
  }

  /** The chosen date at the chosen time; rolls to the NEXT day if that
   *  moment has already passed (so "9 am" said at 10 pm means tomorrow
   *  morning, not yesterday). */
  private Calendar when() {
    // Examples: "once" without a picked date, 9:00 AM set at 22:00, has passed today and becomes
    // tomorrow 9:00. A picked future date is kept. A picked date of today that has passed moves to
    // tomorrow. Under "monsat", a Sunday result moves to Monday. "daily" always starts from today.
    Calendar now = Calendar.getInstance();
    Calendar c = Calendar.getInstance();
    // The user picked a date for a one-off → keep it.
    if ("once".equals(repeat) && dayPicked) c.setTimeInMillis(day.getTimeInMillis());
    c.set(Calendar.HOUR_OF_DAY, hour24());
    c.set(Calendar.MINUTE, minutePicker.getValue());
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    if (c.after(now)) {
      if ("monsat".equals(repeat) && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        c.add(Calendar.DAY_OF_YEAR, 1);
      }
      return c;
    }
    // Already passed: move to the next day, unless a one-off has a picked
    // date other than today.
    if (!"once".equals(repeat) || !dayPicked || sameDay(c, now)) {
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    if ("monsat".equals(repeat) && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    return c;
  }

  private static boolean sameDay(Calendar a, Calendar b) {
    // Compares year and day-of-year only, ignoring time of day.
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }

  private void showNote() {
    if (note == null || hourPicker == null) return; // called before UI built
    // when() is measured against the current clock on each call, so the same wheel setting can
    // read Today or Tomorrow depending on when this runs.
    Calendar w = when();
    Calendar now = Calendar.getInstance();
    Calendar tmrw = Calendar.getInstance();
    tmrw.add(Calendar.DAY_OF_YEAR, 1);
    // The local day string shadows the day field. It yields Today, Tomorrow or a US-locale label
    // such as the weekday, day and month.
    String day = sameDay(w, now) ? "Today"
        : sameDay(w, tmrw) ? "Tomorrow"
        : new SimpleDateFormat("EEE d MMM", Locale.US)
            .format(w.getTime());
    dateChip.setText("📅  " + day);
    String at = new SimpleDateFormat("h:mm a", Locale.US)
        .format(w.getTime());
    if ("daily".equals(repeat)) {
      note.setText("Every day at " + at + "  ·  first " + relativeTime(w));
    } else if ("monsat".equals(repeat)) {
      note.setText("Mon–Sat at " + at + "  ·  first " + relativeTime(w));
    } else {
      note.setText("Rings " + relativeTime(w));
    }
  }

  /** "in 47 min" / "in 3 h 12 min" / "tomorrow" / "in 2 days". */
  private static String relativeTime(Calendar target) {
    // Rounds to whole minutes: 47.6 minutes gives "in 48 min", 192 gives "in 3 h 12 min", 180
    // gives "in 3 h". Zero or negative shows "in 1 min" through Math.max.
    long mins = Math.round((target.getTimeInMillis() - System.currentTimeMillis()) / 60000.0);
    if (mins < 60) return "in " + Math.max(1, mins) + " min";
    if (mins < 24 * 60) {
      long h = mins / 60;
      long m = mins % 60;
      return "in " + h + " h" + (m > 0 ? " " + m + " min" : "");
    }
    // Calendar-day difference, not millis/86400000, so a ring on the next
    // calendar day reads "tomorrow".
    Calendar now = Calendar.getInstance();
    // Counts local calendar days (AlarmSaver.day), so a year end counts right. At 08:00, a target
    // 26 hours ahead falls at 10:00 the next day, so days is 1 and the text is "tomorrow".
    int days = (int) (AlarmSaver.day(target) - AlarmSaver.day(now));
    if (days <= 1) return "tomorrow";
    return "in " + days + " days";
  }

  // ── voice → text through the system speech recogniser ──
  private void speak() {
    // Starts the system speech recogniser in free-form mode; with no recogniser installed,
    // startActivityForResult throws ActivityNotFoundException and a toast is shown instead.
    android.content.Intent it = new android.content.Intent(
        android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    it.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "What to remind?");
    try {
      startActivityForResult(it, REQ_MIC);
    } catch (android.content.ActivityNotFoundException e) {
      Toast.makeText(this, "Voice typing is not on this phone — use the mic on the keyboard.",
          Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes, cancelled results and missing data.
    if (requestCode != REQ_MIC || resultCode != Activity.RESULT_OK || data == null) return;
    ArrayList<String> results =
        data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
    if (results == null || results.isEmpty()) return;
    String cur = what.getText().toString().trim();
    // Takes the top result, capitalises its first letter in the default locale, and appends it
    // after a space to any existing trimmed text, e.g. "Milk" plus "call supplier" gives "Milk
    // Call supplier"; the caret moves to the end.
    String phrase = results.get(0);
    if (!phrase.isEmpty()) {
      phrase = phrase.substring(0, 1).toUpperCase(Locale.getDefault()) + phrase.substring(1);
    }
    what.setText(cur.isEmpty() ? phrase : cur + " " + phrase);
    what.setSelection(what.getText().length());
  }

  @Override public void onBackPressed() {
    // Back uses the same animated dismissal as the close button.
    close();
  }

  private void close() {
    // card is null only when onCreate finished early, so there is nothing to animate.
    if (card == null) {
      finish();
      return;
    }
    card.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).setDuration(140)
        .withEndAction(() -> {
          finish();
          // Disables the window exit animation so the card's own fade is the only one shown.
          overridePendingTransition(0, 0);
        }).start();
  }

  private void doSave() {
    final String text = what.getText().toString().trim();
    // Empty or whitespace-only text shows an error on the field and saves nothing.
    if (text.isEmpty()) {
      what.setError("Write what to remind");
      what.requestFocus();
      return;
    }
    // Time, text and repeat are captured as finals before the thread starts, so later UI changes
    // cannot alter what is saved.
    final Calendar w = when();
    final String at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(w.getTime());
    final String rep = repeat;
    // Disabling Save blocks a second submission while the first is pending.
    save.setEnabled(false);
    save.setText("Saving…");
    save.setAlpha(0.7f);
    new Thread(() -> {
      // AlarmSaver.add runs off the main thread. A null result counts as saved and "queued" as
      // kept on the phone; both close the sheet. Any other string is shown as the error and the
      // button is restored so the user can retry.
      String err = AlarmSaver.add(getApplicationContext(), text, at, rep);
      runOnUiThread(() -> {
        String tag = "daily".equals(rep) ? " (every day)"
            : "monsat".equals(rep) ? " (Mon–Sat)" : "";
        if (err == null) {
          // Confirm the actual target day.
          Toast.makeText(this, "Alarm saved — rings " + AlarmSaver.when(at) + tag,
              Toast.LENGTH_SHORT).show();
          close();
        } else if ("queued".equals(err)) {
          Toast.makeText(this, "No internet — kept on the phone, saved when the net is back.",
              Toast.LENGTH_LONG).show();
          close();
        } else {
          save.setEnabled(true);
          save.setText("Save");
          save.setAlpha(1f);
          Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
      });
    }).start();
  }
}
