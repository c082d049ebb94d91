/*
 * Base for the job tests: before each test it launches MainActivity through Phone and keeps the
 * controller and the current activity. Helpers walk the visible view tree of the current screen in
 * order to find views by text, hint or label, act on them, and call Phone.settle after each
 * action. Tests reassign screen whenever another activity takes over. A failed lookup throws an
 * AssertionError that lists the visible texts.
 */
package online.velmerio.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

/** The setup that the job tests share: the app started as the phone starts it, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreen {
    /**
     * The counter behind register's emails. It is incremented before use, so the first address
     * uses 1.
     */
    private static int users;
    protected ActivityController<MainActivity> app;
    protected Activity screen;

    @Before
    public void launch() throws Exception {
        app = Phone.launch();
        screen = app.get();
    }

    protected List<View> shown() {
        List<View> views = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> into) {
        // A view that is not VISIBLE is skipped together with all its children, so only views
        // shown on screen are searched.
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        // Depth-first with each parent before its children, so the list follows the layout's
        // order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Buttons and EditTexts are TextViews too, so button labels and typed text appear in the
        // list as well.
        for (View v : shown()) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** The last shown view with this text: with the side menu open, the menu's button. */
    protected TextView view(String text) {
        TextView found = null;
        // found is overwritten on each match, so the last match wins.
        for (View v : shown()) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) found = (TextView) v;
        if (found == null) throw new AssertionError("Nothing shows " + text + " in " + texts());
        return found;
    }

    protected void click(String text) throws Exception {
        click(view(text));
    }

    protected void click(View view) throws Exception {
        // performClick runs the click listener, and Phone.settle follows every action before the
        // test checks anything.
        view.performClick();
        Phone.settle();
    }

    protected void back() throws Exception {
        // Calls onBackPressed directly, as a back key press would.
        screen.onBackPressed();
        Phone.settle();
    }

    protected EditText field(String hint) {
        // String.valueOf turns a missing hint into "null", so a field without a hint never matches
        // a real label.
        for (View v : shown()) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        throw new AssertionError("No field " + hint + " in " + texts());
    }

    protected void type(String hint, String text) {
        field(hint).setText(text);
    }

    /** The view of this type that follows the label. */
    protected <T extends View> T after(String label, Class<T> type) {
        boolean seen = false;
        for (View v : shown()) {
            // The type test runs before the label test, so the label view itself is never returned
            // as its own follower.
            if (seen && type.isInstance(v)) return type.cast(v);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) seen = true;
        }
        throw new AssertionError("No " + type.getSimpleName() + " after " + label + " in " + texts());
    }

    protected List<String> items(String label) {
        Spinner spinner = after(label, Spinner.class);
        List<String> items = new ArrayList<>();
        // Items are read from the spinner's adapter positions through toString.
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    protected String selected(String label) {
        return String.valueOf(after(label, Spinner.class).getSelectedItem());
    }

    protected void select(String label, String item) throws Exception {
        // The item is chosen by its index in the shown texts; a missing item fails with the full
        // list.
        int index = items(label).indexOf(item);
        if (index < 0) throw new AssertionError(item + " not in " + items(label));
        after(label, Spinner.class).setSelection(index);
        Phone.settle();
    }

    protected String toast() {
        // Only the latest toast is read, so after several actions the test sees the last message.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers a new user through the registration form and returns the email. */
    protected String register() throws Exception {
        // Each call builds a new email from the incremented counter.
        String email = "teacher" + (++users) + "@school.example";
        click("Register");
        type("Name", "Anna Teacher");
        type("Email", email);
        type("Password", "secret1");
        click("Register");
        return email;
    }
}
