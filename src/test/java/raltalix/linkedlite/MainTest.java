/*
 * Robolectric tests that build a fresh Main activity before each test and drive it through its two
 * toolbar buttons and its search box. The click and press helpers click a view and then idle the
 * main looper, so that dialog work posted by the click has run before ShadowDialog returns the
 * latest dialog. Settings opens a NumberPicker whose OK button stores the count under maxWords in
 * the linked_settings preferences, while Cancel leaves the stored value as it was. About shows a
 * spanned message whose image badge is also a store link. An empty search only shows a toast.
 */
package raltalix.linkedlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so its views exist and
        // respond to clicks before any test runs.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private AlertDialog click(final int buttonId) {
        main.findViewById(buttonId).performClick();
        // Robolectric's main looper is paused by default, so without this idle the dialog the
        // click posts would not be shown yet and getLatestDialog would miss it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private NumberPicker openSettings() {
        // A dialog's custom view is placed inside appcompat's custom FrameLayout, so the picker is
        // taken as that frame's first child.
        final FrameLayout custom = click(android.R.id.button1).findViewById(androidx.appcompat.R.id.custom);
        return (NumberPicker) custom.getChildAt(0);
    }

    private static void press(final AlertDialog dialog, final int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSearchViewsAndButtonTooltips() {
        assertTrue(main.findViewById(android.R.id.text1) instanceof EditText);
        assertTrue(main.findViewById(android.R.id.list) instanceof ListView);
        assertEquals(View.GONE, main.findViewById(android.R.id.progress).getVisibility());
        assertEquals("Settings", main.findViewById(android.R.id.button1).getTooltipText());
        assertEquals("About", main.findViewById(android.R.id.button2).getTooltipText());
    }

    @Test
    public void settingsSavesPickedCountOnOkOnly() {
        NumberPicker picker = openSettings();
        assertEquals(1, picker.getMinValue());
        assertEquals(150, picker.getMaxValue());
        // Before anything is saved, the picker opens at 10 within the range 1 to 150.
        assertEquals(10, picker.getValue());
        picker.setValue(42);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A default of 0 makes a missing key fail here instead of matching a value by chance.
        assertEquals(42, main.getSharedPreferences("linked_settings", 0).getInt("maxWords", 0));

        picker = openSettings();
        // Reopening shows 42, so the picker is initialised from the saved preference and not from
        // a fixed default.
        assertEquals(42, picker.getValue());
        picker.setValue(7);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Picking 7 and pressing Cancel leaves 42 stored, so only the positive button writes the
        // value.
        assertEquals(42, main.getSharedPreferences("linked_settings", 0).getInt("maxWords", 0));
    }

    @Test
    public void aboutShowsBadgeWithClickableStoreLink() {
        final TextView message = click(android.R.id.button2).findViewById(android.R.id.message);
        final Spanned text = (Spanned) message.getText();
        final ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        final URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, images.length);
        assertNotNull(images[0].getDrawable());
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://play.google.com/store/apps/details?id="));
        // The image span covers a 'P' character, and the link starts at the same offset, so
        // tapping the badge follows the link.
        assertEquals('P', text.charAt(text.getSpanStart(images[0])));
        assertEquals(text.getSpanStart(images[0]), text.getSpanStart(links[0]));
        // URLSpans only react to taps when the TextView uses LinkMovementMethod.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void emptySearchWarnsAndStartsNoRequest() {
        ((EditText) main.findViewById(android.R.id.text1)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a word", ShadowToast.getTextOfLatestToast());
        // A hidden spinner shows that no request was started for the empty query.
        assertEquals(View.GONE, main.findViewById(android.R.id.progress).getVisibility());
    }
}
