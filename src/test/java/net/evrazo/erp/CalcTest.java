package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 15: the Tools widget's first tile opens the on-device calculator. */
public class CalcTest extends AppTest {

    /** Taps the Tools widget's calculator tile and starts the activity its PendingIntent opens. */
    private Activity open() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ToolsWidget.class, R.layout.widget_tools);
        widgets.getViewFor(id).findViewById(R.id.t1).performClick();
        return Robolectric.buildActivity(CalcActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Presses the keys, separated by spaces, and reads the display. */
    private static String press(Activity a, String keys) {
        View root = a.getWindow().getDecorView();
        for (String k : keys.split(" ")) find(root, t -> t.hasOnClickListeners() && k.equals(t.getText().toString())).performClick();
        ArrayList<View> shown = new ArrayList<>();
        root.findViewsWithText(shown, "Result", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return ((TextView) shown.get(0)).getText().toString();
    }

    @Test
    public void operatorsApplyLeftToRight() {
        Activity a = open();
        assertEquals("20", press(a, "2 + 3 × 4 ="));
        // = repeats nothing, and the result goes on as the running value
        assertEquals("20", press(a, "="));
        assertEquals("2.5", press(a, "÷ 8 ="));
    }

    @Test
    public void divisionByZeroShowsErrorUntilClear() {
        Activity a = open();
        assertEquals("Error", press(a, "7 ÷ 0 ="));
        assertEquals("Error", press(a, "5 +"));
        assertEquals("0", press(a, "C"));
        assertEquals("6", press(a, "1 + 5 ="));
    }
}
