package cn.daltetro.sce;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: what a user sees and touches on a screen — its visible texts, list rows, dialogs,
 * toasts, and a picture of it.
 */
public class Screens {
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The texts of a RecyclerView's row, or an empty list while the row is not laid out. */
    public static List<String> row(Activity activity, int listId, int position) {
        View item = ((RecyclerView) activity.findViewById(listId)).getLayoutManager().findViewByPosition(position);
        return item == null ? new ArrayList<String>() : texts(item);
    }

    public static View rowView(Activity activity, int listId, int position, int viewId) {
        return ((RecyclerView) activity.findViewById(listId)).getLayoutManager().findViewByPosition(position)
                .findViewById(viewId);
    }

    /** Clicks a button of the dialog shown last (CommonDialog and the app's own dialogs). */
    public static void clickInDialog(int buttonId) {
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a number in the number-picker dialog shown last and confirms it. */
    public static void pickNumber(int number) throws Exception {
        Waits.until("number picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item in the single-choice list dialog shown last. */
    public static void chooseInList(int position) throws Exception {
        Waits.until("list dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps a day (month counted from 0) in the calendar dialog shown last and presses one of its
     * buttons; a day of null presses the button without tapping one.
     */
    public static void pickDay(int[] day, int button) {
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        CalendarView calendar = find(dialog.getWindow().getDecorView(), CalendarView.class);
        if (day != null) {
            Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
            CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
            tap.onSelectedDayChange(calendar, day[0], day[1], day[2]);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String dialogText(int textId) {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
    }

    public static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether this text was shown as a toast (some steps show more than one). */
    public static boolean toasted(String text) {
        ShadowLooper.idleMainLooper();
        return ShadowToast.showedToast(text);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Measures and lays out a view at this size where it stands, as a frame would. */
    public static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
    }

    /** The view with this id in a popup window of the activity that is showing, or null. */
    public static View inPopup(Activity activity, int id) {
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View window : windows.getViews()) {
            View view = window.findViewById(id);
            if (view != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        layOut(root, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
