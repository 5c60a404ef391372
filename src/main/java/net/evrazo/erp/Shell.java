package net.evrazo.erp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;

import org.json.JSONObject;

/**
 * Owns the app chrome: status and navigation bar colours, keyboard mode measurement,
 * splash overlay, call cover and haptics.
 */
final class Shell {
    private final Activity act;
    private View top;          // status bar slab
    private View bottom;       // navigation bar slab
    private View page;
    private WebView web;
    private View cover;        // native call screen over an active call
    private View splash;       // splash logo overlay
    /**
     * Also the initial colour of both bars until bars() is called.
     */
    static final int BG = 0xFFF3F4F8;
    // Latest bar colours, repainted by paintBars.
    private int topColor = BG;
    private int bottomColor = BG;
    private boolean ready = false;

    // Keyboard layout mode tracking for js keyboard info page.
    static final int IME_UNKNOWN = 0, IME_WEB = 1, IME_NATIVE = 2;
    private int imeMode = IME_UNKNOWN;
    private int imeNow = 0, lastSeen = 0, lastView = 0; // ime = keyboard inset.

    Shell(Activity act) { this.act = act; }

    /** Lock phones portrait and initialize status and navigation bar and safe area. */
    void install(View page) {
        this.page = page;
        // Smallest width under 600 dp is treated as a phone. Larger screens keep free rotation.
        if (act.getResources().getConfiguration().smallestScreenWidthDp < 600)
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Edge-to-edge drawing, so the insets listener below must place the page itself.
        WindowCompat.setDecorFitsSystemWindows(act.getWindow(), false);
        if (Build.VERSION.SDK_INT >= 29) {
            // Without this the system may draw a scrim over the slab colours.
            act.getWindow().setStatusBarContrastEnforced(false);
            act.getWindow().setNavigationBarContrastEnforced(false);
        }
        FrameLayout content = act.findViewById(android.R.id.content);
        content.setBackgroundColor(BG);
        // Two slabs flank the page: top ends at status bar, bottom rests at navigation bar.
        top = new View(act); bottom = new View(act);
        // Height starts at 0 until the insets listener sets the bar height.
        content.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        content.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        paintBars();
        // Combine safe area and keyboard inset into one bottom value so content stays above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            imeNow = keyboard.bottom; // keyboard inset, 0 when hidden.
            if (keyboard.bottom > 0) imeMode = IME_NATIVE; // keyboard open with insets.
            // Max, not sum: nav bar 48 px with keyboard 900 px gives a 900 px bottom margin.
            int bottomInset = Math.max(sys.bottom, keyboard.bottom);
            // Requires the page's layout params to be margin params, or this cast throws.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.page.getLayoutParams();
            // Only apply on change so insets dispatch doesn't loop.
            if (lp.topMargin != sys.top || lp.bottomMargin != bottomInset
                    || lp.leftMargin != sys.left || lp.rightMargin != sys.right) {
                lp.setMargins(sys.left, sys.top, sys.right, bottomInset);
                this.page.setLayoutParams(lp);
            }
            // Slabs follow the system bar insets, not the keyboard.
            setHeight(top, sys.top);
            setHeight(bottom, sys.bottom);
            // Consumed because the margins already account for the insets. Children must not pad
            // for them again.
            return WindowInsetsCompat.CONSUMED;
        });

        // Splash overlay.
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.mipmap.ic_launcher_foreground);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout overlay = new FrameLayout(act);
        overlay.setBackgroundColor(0xFFFFFFFF);
        // 200 dp in pixels, e.g. density 2.75 gives 550 px.
        int px = (int)(200 * act.getResources().getDisplayMetrics().density);
        overlay.addView(logo, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        // Clickable so touches don't reach the page while the splash shows.
        overlay.setClickable(true);
        splash = overlay;
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hide the splash after 6 s even if the page never reports ready.
        overlay.postDelayed(this::ready, 6000);
    }

    /** WebView whose height kbInfo reports. */
    void setWeb(WebView w) { web = w; }

    // Keyboard and layout diagnostics.
    JSONObject kbInfo() {
        // The first exception stops filling, so callers may get a partial object, e.g. before
        // install().
        JSONObject o = new JSONObject();
        try {
            o.put("ime", imeNow);
            o.put("mode", imeMode == IME_WEB ? "web view" : imeMode == IME_NATIVE ? "app" : "not decided");
            o.put("view", web != null ? web.getHeight() : 0);
            o.put("seen", lastSeen); o.put("seenView", lastView);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
            o.put("marginTop", lp.topMargin); o.put("marginBottom", lp.bottomMargin);
            o.put("screen", act.getResources().getDisplayMetrics().heightPixels);
            o.put("density", act.getResources().getDisplayMetrics().density);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("webview", WebViewCompat.getCurrentWebViewPackage(act).versionName);
        } catch (Exception ignored) {}
        return o;
    }

    private static void setHeight(View v, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Relayout only on change, since inset callbacks arrive often.
        if (lp.height != h) { lp.height = h; v.setLayoutParams(lp); }
    }

    /** Full-screen cover while a call connects; removed after 30 s at most. */
    void callCover(final String who, final boolean video) {
        // Callable from any thread. The cover field is only read and written on the UI thread.
        act.runOnUiThread(() -> {
            // A second call while a cover shows is ignored, keeping the first name and timer.
            if (cover != null) return;
            FrameLayout content = act.findViewById(android.R.id.content);
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{ 0xFF0D2A6B, 0xFF312E81, 0xFF4C1D95 }));
            box.setClickable(true);
            TextView name = new TextView(act);
            name.setText(who == null || who.isEmpty() ? "Call" : who);
            name.setTextColor(0xFFFFFFFF);
            name.setTextSize(28);
            TextView sub = new TextView(act);
            sub.setText(video ? "Connecting video call…" : "Connecting…");
            sub.setTextColor(0xD9FFFFFF);
            sub.setTextSize(16);
            // Padding values are raw pixels, not dp.
            sub.setPadding(0, 24, 0, 40);
            ProgressBar spin = new ProgressBar(act);
            box.addView(name); box.addView(sub); box.addView(spin);
            content.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cover = box;
            // Only this cover: a later one keeps its own 30 s.
            box.postDelayed(() -> { if (cover == box) callCoverOff(); }, 30000);
        });
    }

    /** Fades out and removes the call cover. */
    void callCoverOff() {
        act.runOnUiThread(() -> {
            if (cover == null) return;
            // Cleared before the fade so a new cover can be shown while the old one fades.
            final View v = cover; cover = null;
            v.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) parent.removeView(v);
            }).start();
        });
    }

    /** Fades out the splash overlay once. */
    void ready() {
        // Touches views, so callers must be on the UI thread, as the splash timer is.
        if (ready || splash == null) return;
        ready = true;
        final View v = splash;
        v.animate().alpha(0f).setDuration(220).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                v.setVisibility(View.GONE);
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }).start();
    }

    void bars(int status, int nav) {
        // Alpha is forced opaque, e.g. 0x336699 becomes 0xFF336699.
        topColor = status | 0xFF000000;
        bottomColor = nav | 0xFF000000;
        paintBars();
    }

    /** Repaints the bar slabs and page background and picks the bar icon contrast. */
    private void paintBars() {
        // Before install() only the colours are stored. install() paints them.
        if (top == null) return;
        top.setBackgroundColor(topColor);
        bottom.setBackgroundColor(bottomColor);
        if (page != null) page.setBackgroundColor(topColor);
        // Light icon on dark bar dark icon on light bar.
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView());
        // A bright bar (luminance above 0.5) gets dark icons.
        c.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(topColor) > 0.5);
        c.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(bottomColor) > 0.5);
    }

    // One-shot buzz for button confirm and app signal. Plain must NOT be Confirm.
    void haptic(String kind) {
        View v = page != null ? page : act.getWindow().getDecorView();
        // Below API 30, success and error share LONG_PRESS. Any other kind, null included, gets a
        // light key press.
        int type = "success".equals(kind)
            ? (Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS)
            : "error".equals(kind)
                ? (Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS)
                : Build.VERSION.SDK_INT >= 27
                    ? HapticFeedbackConstants.KEYBOARD_PRESS
                    : HapticFeedbackConstants.VIRTUAL_KEY;
        v.performHapticFeedback(type);
    }
}
