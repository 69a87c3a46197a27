/*
 * Tests for WordUtils. parseWords is checked on JSON shaped like the datamuse answer, encodeWord
 * on UTF-8 percent encoding, and showWordDefinitions on the dialog it shows for a word without
 * definitions. The parse helper seeds the list with a stale word first, so each size check also
 * proves that parseWords clears the list before filling it.
 */
package raltalix.linkedlite.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import raltalix.linkedlite.Main;
import raltalix.linkedlite.Word;
import raltalix.linkedlite.callback.TaskCallback;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WordUtilsTest {
    private static ArrayList<Word> parse(final String response) {
        final ArrayList<Word> words = new ArrayList<>();
        // Expected sizes never count this entry, so it must be removed by parseWords even when
        // parsing fails.
        words.add(new Word("stale", "", null));
        WordUtils.parseWords(response, words);
        return words;
    }

    @Test
    public void parseWordsOrdersTagsAndEmptiesOnBadInput() {
        final ArrayList<Word> words = parse("[{\"word\":\"Kitty\",\"tags\":[\"n\",\"adj\",\"prop\",\"x\",\"syn\"],"
                + "\"numSyllables\":2,\"defs\":[\"n\\tcat\"]},{\"word\":\"cat\",\"tags\":[],\"numSyllables\":1}]");
        assertEquals(2, words.size());
        // Tags are shown in a fixed order: "syn" as [synonym], then "prop" as [proper], then the
        // parts of speech in words joined by commas. The unknown "x" tag is dropped.
        assertEquals("tags: [synonym] [proper] noun, adjective\nsyllables: 2", words.get(0).getInfo());
        assertEquals("n\tcat", words.get(0).getDefinitions()[0]);
        // An empty tags array leaves out the tags line, and a missing defs field gives null
        // definitions.
        assertEquals("syllables: 1", words.get(1).getInfo());
        assertNull(words.get(1).getDefinitions());

        // Both entries lack tags and the first lacks numSyllables, and the whole result comes back
        // empty rather than partly filled.
        assertTrue(parse("[{\"word\":\"cat\"},{\"word\":\"dog\",\"numSyllables\":1}]").isEmpty());
        // Truncated JSON also leaves the list empty.
        assertTrue(parse("[{\"word\":").isEmpty());
    }

    @Test
    public void encodeWordPercentEncodesUtf8() {
        // A space becomes '+', as in form encoding, and the characters -, _, . and * pass through
        // unchanged.
        assertEquals("big+cat", WordUtils.encodeWord("big cat"));
        assertEquals("a-b_c.d*", WordUtils.encodeWord("a-b_c.d*"));
        // é becomes its two UTF-8 bytes, & becomes %26, and the surrogate pair becomes one
        // four-byte code point, not two separately encoded halves.
        assertEquals("caf%C3%A9+%26+%F0%9F%98%80", WordUtils.encodeWord("café & \uD83D\uDE00"));
    }

    @Test
    public void wordWithoutDefinitionsShowsDisabledRowThatCopiesNothing() {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        final TaskCallback callback = new TaskCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final String result) {
            }
        };
        // The callback does nothing, so only the dialog's own behaviour is checked here.
        WordUtils.showWordDefinitions(main, new Word("cat", "", null), callback);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView definitions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, definitions.getAdapter().getCount());
        final View row = definitions.getAdapter().getView(0, null, definitions);
        assertEquals("No definition found", ((TextView) row).getText().toString());
        assertFalse(row.isEnabled());
        row.performClick();
        assertFalse(((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        // The disabled placeholder row copies nothing and shows no "Copied" toast when clicked.
        assertNull(ShadowToast.getLatestToast());
    }
}
