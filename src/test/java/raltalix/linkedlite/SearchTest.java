/*
 * Robolectric tests that run real searches from Main against a local HTTPS server started by
 * Datamuse.start() and shared by the whole class. Each search types into the box and fires its IME
 * action. The spinner must turn visible at once. waitForTask then polls until the spinner is
 * hidden again, idling the main looper on each round so the background result reaches the UI. The
 * tests then read the list adapter, the definitions dialog, the clipboard and the toasts. One test
 * stops the server to force a failure and restarts it in a finally block, so later tests still
 * find it listening.
 */
package raltalix.linkedlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import datamuse.Datamuse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searches through Main against the datamuse stand-in, started once for this JVM. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The server is static so that one instance serves every test in the class. It is reassigned
     * when a test restarts it.
     */
    private static HttpsServer server;
    private Main main;
    private EditText searchBox;
    private View spinner;
    private ListView list;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = Datamuse.start();
    }

    @AfterClass
    public static void stopStandIn() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        searchBox = main.findViewById(android.R.id.text1);
        spinner = main.findViewById(android.R.id.progress);
        list = main.findViewById(android.R.id.list);
    }

    private void waitForTask() throws InterruptedException {
        // The loop runs at most 600 rounds of 50 ms, about 30 seconds. Each sleep lets the
        // background request progress, and each idle runs whatever result it posted to the main
        // thread.
        for (int i = 0; i < 600 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the spinner is still visible after the time limit, this assertion fails the test
        // instead of letting it read a half-finished list.
        assertEquals(View.GONE, spinner.getVisibility());
    }

    private void search(final String query) throws InterruptedException {
        searchBox.setText(query);
        // The keyboard's labelled action button reports the box's IME action id.
        searchBox.onEditorAction(searchBox.getImeActionId());
        // The spinner must be visible straight after the action, so the search shows it
        // synchronously before its background work finishes.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitForTask();
    }

    private static View row(final ListView listView, final int position) {
        // The row is built straight from the adapter because a ListView under Robolectric is not
        // laid out and may have no child views.
        return listView.getAdapter().getView(position, null, listView);
    }

    private AlertDialog openDefinitions(final String query) throws InterruptedException {
        search(query);
        // performClick on a detached row only reaches a listener set on the row view itself, not
        // the ListView's item click listener.
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchListsWordsWithInfoUpToSavedCount() throws Exception {
        // commit() writes synchronously, so the limit of 3 is stored before the search reads it
        // and the list holds exactly 3 words.
        main.getSharedPreferences("linked_settings", 0).edit().putInt("maxWords", 3).commit();
        search("big cat");
        assertEquals(3, list.getAdapter().getCount());
        final View first = row(list, 0);
        assertEquals("cat", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // The second line joins a tags line and a syllables line with a newline. Here the "syn"
        // tag becomes "[synonym]" ahead of the parts of speech.
        assertEquals("tags: [synonym] noun, verb\nsyllables: 1",
                     ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void unmatchedQueryEmptiesListAndFailedRequestToasts() throws Exception {
        search("feline");
        // The first search must return words, so the empty list that follows comes from a query
        // that matches nothing, not from a broken connection.
        assertTrue(list.getAdapter().getCount() > 0);
        search("qzxvw");
        assertEquals(0, list.getAdapter().getCount());
        // A query with no match empties the list without a toast. The toast is kept for failed
        // requests.
        assertNull(ShadowToast.getLatestToast());

        // Stopping the server makes the next request fail. The finally block binds the same port
        // again, so later tests can still connect.
        server.stop(0);
        try {
            search("feline");
            assertEquals("No result found", ShadowToast.getTextOfLatestToast());
        } finally {
            server = Datamuse.start();
        }
    }

    @Test
    public void definitionsDialogShowsTaggedGlossesAndSearchesWord() throws Exception {
        final AlertDialog dialog = openDefinitions("big cat");
        assertEquals("cat", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        final ListAdapter definitions = dialog.getListView().getAdapter();
        assertEquals(9, definitions.getCount());
        final Spanned definition = (Spanned) definitions.getItem(0);
        assertTrue(definition.toString().startsWith("[n]\tfeline mammal"));
        final StyleSpan[] styles = definition.getSpans(0, definition.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD_ITALIC, styles[0].getStyle());
        assertEquals(0, definition.getSpanStart(styles[0]));
        // Each gloss starts with its part-of-speech tag, here "[n]" at offsets 0 to 3, which is
        // set in bold italic.
        assertEquals(3, definition.getSpanEnd(styles[0]));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cat", searchBox.getText().toString());
        // The positive button puts the dialog's word into the box with the cursor after its 3
        // characters, and it starts a new search that waitForTask then waits out.
        assertEquals(3, searchBox.getSelectionStart());
        waitForTask();
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void tappingDefinitionCopiesGlossAfterTab() throws Exception {
        final ListView definitions = openDefinitions("big cat").getListView();
        row(definitions, 1).performClick();
        final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping a definition copies only the gloss after the tab, without the part-of-speech
        // tag.
        assertEquals("any of several large cats typically able to roar and living in the wild",
                     clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }
}
