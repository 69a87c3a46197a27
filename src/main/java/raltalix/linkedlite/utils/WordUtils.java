/*
 * Static helpers shared by the screen. encodeWord prepares queries for WordFetchTask, and
 * parseWords turns the JSON reply into the Word list that Main displays. showAbout shows the about
 * text, which is built once in the static initializer and gets its badge image the first time the
 * dialog opens. showWordDefinitions shows one word's definitions: tapping a definition copies its
 * text, and the Search button starts a new fetch through Main's callback. searchWord reads
 * Main.prefs, so Main.onCreate must already have run.
 */
package raltalix.linkedlite.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import raltalix.linkedlite.Main;
import raltalix.linkedlite.R;
import raltalix.linkedlite.Word;
import raltalix.linkedlite.callback.TaskCallback;

import java.io.CharArrayWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WordUtils {
    /**
     * The spans on this text use fixed character offsets (0 to 17 and 142 to 143), so changing any
     * appended string means recomputing those offsets.
     */
    private static final SpannableStringBuilder aboutText = new SpannableStringBuilder();
    /**
     * Marks the characters that encodeWord copies without escaping: ASCII letters, digits, space,
     * '-', '_', '.' and '*'. Any char beyond 255 reads as false, so it is escaped.
     */
    private static final BitSet urlSafeChars = new BitSet(256);
    /**
     * Cached after the first successful load in showAbout; while it is null, every showAbout call
     * tries to load it again.
     */
    private static Drawable badge= null;

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            urlSafeChars.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            urlSafeChars.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            urlSafeChars.set(i);
        }
        // Space counts as safe only because encodeWord rewrites it to '+'.
        urlSafeChars.set(' ');
        urlSafeChars.set('-');
        urlSafeChars.set('_');
        urlSafeChars.set('.');
        urlSafeChars.set('*');
        aboutText.append("Linked Words Lite\n\n");
        aboutText.append("A simple and small size reverse search dictionary for Android\n\n");
        aboutText.append("Download free full version with access to more functions!!\n\n");
        // The three strings above total 19 + 63 + 60 = 142 characters, so this 'P' sits at index
        // 142, the range targeted by the later spans.
        aboutText.append('P');
        // 0 to 17 covers exactly "Linked Words Lite"; the title is enlarged here and centered by
        // the span below.
        aboutText.setSpan(new RelativeSizeSpan(1.3f), 0, 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // This covers only the 'P'. showAbout later lays an ImageSpan and a URLSpan over the same
        // range, so the badge is drawn there, centered, as a tappable link.
        aboutText.setSpan(new RelativeSizeSpan(1.5f), 142, 143, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        aboutText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                17,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        aboutText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                142,
                143,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private WordUtils() {
    }

    /**
     * Tries the modern ClipboardManager first and, if that throws, the legacy
     * android.text.ClipboardManager. success stays null when no clipboard service is returned,
     * true after a copy and false only when the fallback also throws.
     */
    private static void copyToClipboard(final View view, final String word) {
        Boolean success = null;
        final Context context = view.getContext();
        try {
            final ClipboardManager clipboardManager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                final ClipData clip = ClipData.newPlainText("word", word);
                clipboardManager.setPrimaryClip(clip);
                success = true;
            }
        } catch (Exception clipboardError) {
            try {
                final android.text.ClipboardManager fallbackClipboardManager =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (fallbackClipboardManager != null) {
                    fallbackClipboardManager.setText(word);
                    success = true;
                }
            } catch (Exception fallbackError) {
                success = false;
            }
        }
        // No toast appears when neither manager was obtained, because success is still null.
        if (success != null)
            Toast.makeText(context,
                           success ? R.string.copied_clipboard : R.string.error_copying_clipboard,
                           Toast.LENGTH_SHORT).show();
    }

    // Percent-encodes the word for use in a URL query, turning spaces into '+'.
    public static String encodeWord(final String word) {
        // This flag lets the method return the input unchanged when nothing needs escaping, for
        // example "apple".
        boolean needToChange = false;
        final int numChars = word.length();
        final StringBuilder encodedWord = new StringBuilder(numChars);
        // Collects a whole run of unsafe characters so it can be converted to UTF-8 in one piece,
        // keeping surrogate pairs together.
        final CharArrayWriter writer = new CharArrayWriter();
        Charset utf8;
        // If the UTF-8 lookup fails, StandardCharsets.UTF_8 is used on API 19 and later, and the
        // platform default charset otherwise.
        try {
            utf8 = Charset.forName("UTF-8");
        } catch (Exception ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) utf8 = StandardCharsets.UTF_8;
            else utf8 = Charset.defaultCharset();
        }
        for (int i = 0; i < numChars; ) {
            char c = word.charAt(i);
            if (urlSafeChars.get(c)) {
                // Example: "a b" becomes "a+b", with needToChange set so the new string is
                // returned.
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }
                encodedWord.append(c);
                i++;
            } else {
                // Consumes the longest run of unsafe characters. A high surrogate followed by a
                // low surrogate is written as a pair, so it encodes as one 4-byte UTF-8 sequence.
                // The loop stops with i on the next safe character or at the end.
                do {
                    writer.write(c);
                    if (c >= Character.MIN_HIGH_SURROGATE && c <= Character.MAX_HIGH_SURROGATE) {
                        if (i + 1 < numChars) {
                            final char d = word.charAt(i + 1);
                            if (d >= Character.MIN_LOW_SURROGATE && d <= Character.MAX_LOW_SURROGATE) {
                                writer.write(d);
                                i++;
                            }
                        }
                    }
                } while (++i < numChars && !urlSafeChars.get(c = word.charAt(i)));
                writer.flush();
                // Example: "é" gives bytes 0xC3 0xA9, which become "%C3%A9".
                final byte[] ba = new String(writer.toCharArray()).getBytes(utf8);
                for (byte toEncode : ba) {
                    encodedWord.append('%');
                    // The & 15 masks strip the sign extension of negative bytes: for 0xC3, >> 4
                    // gives a negative int, and & 15 leaves 12, i.e. 'c'.
                    int low = toEncode & 15;
                    int high = (toEncode >> 4) & 15;
                    char hexChar = Character.forDigit(high, 16);
                    // Character.forDigit returns lowercase letters, so they are upper-cased to
                    // produce escapes like %C3.
                    if (Character.isLetter(hexChar)) {
                        hexChar = Character.toUpperCase(hexChar);
                    }
                    encodedWord.append(hexChar);
                    hexChar = Character.forDigit(low, 16);
                    if (Character.isLetter(hexChar)) {
                        hexChar = Character.toUpperCase(hexChar);
                    }
                    encodedWord.append(hexChar);
                }
                // Empties the buffer so the next unsafe run starts fresh.
                writer.reset();
                needToChange = true;
            }
        }
        return needToChange ? encodedWord.toString() : word;
    }

    /**
     * LinkMovementMethod makes the URLSpan in the about text respond to taps. The message view is
     * looked up in the show listener, and nothing happens if it is not found.
     */
    private static void enableLinks(final AlertDialog dialog, final DialogInterface dialogInterface) {
        final TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(new LinkMovementMethod());
        }
    }

    /**
     * Starts a fetch with the saved limit (default 10) and Main's callback, so the results replace
     * Main's list. It then copies the word into the search box and places the cursor at the end.
     */
    private static void searchWord(final String query,
                                   final TaskCallback callback,
                                   final Context context,
                                   final DialogInterface dialogInterface,
                                   final int i) {
        new WordFetchTask(Main.prefs.getInt("maxWords", 10), query, callback).execute();
        // The context here comes from the row view in WordAdapter, i.e. the Main activity.
        if (context instanceof Activity) {
            final Main activity = (Main) context;
            activity.searchInput.setText(query);
            activity.searchInput.setSelection(activity.searchInput.length());
        }
    }

    /**
     * Gives the definitions list the theme's listDivider drawable. Called from the show listener
     * so the dialog's ListView exists; the TypedArray is recycled once the drawable is read.
     */
    private static void applyListDivider(final AlertDialog dialog,
                                          final Context context,
                                          final DialogInterface dialogInterface) {
        final ListView listView = dialog.getListView();
        if (listView != null) {
            final TypedArray array =
                    context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            listView.setDivider(array.getDrawable(0));
            array.recycle();
        }
    }

    /**
     * Refills the caller's list in place, since the adapter holds the same instance. The reply
     * must be a JSON array of objects with "word" and "numSyllables", plus optional "tags" and
     * "defs". Any exception clears the list completely, dropping items that were already parsed.
     */
    public static void parseWords(final String response, final ArrayList<Word> words) {
        words.clear();
        try {
            final JSONArray wordItems = new JSONArray(response);
            for (int i = 0; i < wordItems.length(); i++) {
                final JSONObject backwordObject = wordItems.getJSONObject(i);
                final String word = backwordObject.getString("word");
                // "numSyllables" is required: getInt throws when it is missing, which clears the
                // whole result.
                final int syllables = backwordObject.getInt("numSyllables");
                final StringBuilder wordInfo = new StringBuilder();
                String[] textTags = null;
                if (backwordObject.has("tags")) {
                    final JSONArray tags = backwordObject.getJSONArray("tags");
                    final int length = tags.length();
                    textTags = new String[length];
                    // The loop runs backwards but writes each tag to its own index, so the
                    // original order is kept.
                    for (int j = tags.length() - 1; j >= 0; j--) {
                        textTags[j] = tags.getString(j);
                    }
                    if (length > 0) {
                        // "tags:" is five characters, so insert(5, ...) puts the synonym and
                        // proper markers right after it, and a later marker lands before an
                        // earlier one: syn then prop gives "tags: [proper] [synonym]".
                        // Part-of-speech words are appended, each with a trailing comma.
                        wordInfo.insert(0, "tags:");
                        for (int j = 0; j < length; j++) {
                            final String textTag = textTags[j];
                            if (textTag.equals("syn")) {
                                wordInfo.insert(5, " [synonym]");
                            }
                            if (textTag.equals("prop")) {
                                wordInfo.insert(5, " [proper]");
                            }
                            if (textTag.equals("n")) {
                                wordInfo.append(" noun,");
                            }
                            if (textTag.equals("adj")) {
                                wordInfo.append(" adjective,");
                            }
                            if (textTag.equals("v")) {
                                wordInfo.append(" verb,");
                            }
                            if (textTag.equals("adv")) {
                                wordInfo.append(" adverb,");
                            }
                        }
                    }
                }
                // Only a non-empty tags array adds the line break. An array with no recognised
                // tags still yields "tags:\nsyllables: 1".
                if (textTags != null && textTags.length > 0) {
                    wordInfo.append('\n');
                }
                wordInfo.append("syllables: ").append(syllables);
                // Example: tags ["syn","n"] with 2 syllables builds "tags: [synonym]
                // noun,\nsyllables: 2", and the replace drops the trailing comma, giving "tags:
                // [synonym] noun\nsyllables: 2".
                final String info = wordInfo.toString().replaceAll(",\nsyllables", "\nsyllables");
                String[] definitions = null;
                // definitions stays null when "defs" is absent; showWordDefinitions handles both
                // null and empty arrays.
                if (backwordObject.has("defs")) {
                    final JSONArray defs = backwordObject.getJSONArray("defs");
                    definitions = new String[defs.length()];
                    for (int j = defs.length() - 1; j >= 0; j--) {
                        definitions[j] = defs.getString(j);
                    }
                }
                words.add(new Word(word, info, definitions));
            }
        } catch (Exception e) {
            words.clear();
        }
    }

    /**
     * On the first call that obtains the drawable, it is sized to 300 by 90 pixels and laid over
     * index 142 along with a URLSpan. Because the badge is then cached, these spans are added to
     * the shared static text only once. If the drawable is null, the text is shown without them.
     */
    public static void showAbout(final Context context) {
        if (badge == null) {
            badge = ContextCompat.getDrawable(context, R.drawable.badge);
            if (badge != null) {
                badge.setBounds(0, 0, 300, 90);
                aboutText.setSpan(new ImageSpan(badge, ImageSpan.ALIGN_BASELINE),
                        142,
                        143,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                aboutText.setSpan(new URLSpan(
                        "https://play.google.com/store/apps/details?id=com.example.backworddictionary"),
                        142,
                        143,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(aboutText).create();
        // Links are enabled once the dialog is shown, when its message view can be found.
        dialog.setOnShowListener(dialogInterface -> enableLinks(dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Each definition's text before the first tab is wrapped in brackets and set in bold italic.
     * Example: "n\tfruit" gives tabIndex 1; inserting "[" at 0 and "]" at 2 gives "[n]\tfruit",
     * and 0 to 3 becomes bold italic.
     */
    static void showWordDefinitions(final Context context,
                                    final Word backword,
                                    final TaskCallback callback) {
        final ArrayList<SpannableStringBuilder> definitions = new ArrayList<>();
        // Used as the single item when there are no definitions; getView disables any row whose
        // text equals it.
        final SpannableStringBuilder emptyText =
                SpannableStringBuilder.valueOf(context.getString(R.string.no_definition_found));
        if (backword.getDefinitions() == null || backword.getDefinitions().length < 1) {
            definitions.add(emptyText);
        } else {
            for (final String definition : backword.getDefinitions()) {
                final SpannableStringBuilder content = new SpannableStringBuilder();
                final int tabIndex = definition.indexOf("\t");
                content.append(definition).insert(0, "[").insert(tabIndex + 1, "]");
                content.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, tabIndex + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                definitions.add(content);
            }
        }
        final ArrayAdapter<SpannableStringBuilder> definitionList =
                new ArrayAdapter<SpannableStringBuilder>(context,
                                                         android.R.layout.simple_list_item_1,
                                                         android.R.id.text1,
                                                         definitions) {
                    // One listener serves every row and reads the row's position from the view's
                    // tag.
                    private final View.OnClickListener clickListener = this::itemClicked;
                    // The resolved selectableItemBackground is cached; it is resolved again while
                    // unset or while its resourceId is 0 or -1.
                    private TypedValue backgroundValue;

                    private void itemClicked(final View view) {
                        final Object tag = view.getTag();
                        if (tag instanceof Integer) {
                            final SpannableStringBuilder content = getItem((int) tag);
                            if (content != null) {
                                final String fullText = String.valueOf(content);
                                if (!fullText.isEmpty() && fullText.contains("\t")) {
                                    // The greedy pattern removes everything up to the last tab, so
                                    // "[n]\tfruit" copies "fruit".
                                    final String word = fullText.replaceAll("^(.*)\\t", "");
                                    copyToClipboard(view, word);
                                }
                            }
                        }
                    }

                    @Override
                    public View getView(final int position, final View convertView, final ViewGroup parent) {
                        final View view = super.getView(position, convertView, parent);
                        // TextUtils.equals compares the characters, so the no-definition row is
                        // disabled whatever span objects it holds.
                        view.setEnabled(!TextUtils.equals(emptyText, getItem(position)));
                        // The position is stored as an Integer, which is the tag type itemClicked
                        // looks for.
                        view.setTag(position);
                        if (backgroundValue == null || backgroundValue.resourceId == 0 || backgroundValue.resourceId == -1) {
                            backgroundValue = new TypedValue();
                            final Context context = view.getContext();
                            context.getTheme()
                                   .resolveAttribute(R.attr.selectableItemBackground,
                                                     backgroundValue,
                                                     true);
                        }
                        view.setBackgroundResource(backgroundValue.resourceId);
                        view.setOnClickListener(clickListener);
                        return view;
                    }
                };
        final String selectedWord = backword.getWord();
        // Search runs searchWord with the dialog's title word, and OK only closes the dialog. The
        // adapter gets no item listener because each row handles its own clicks.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(selectedWord).setPositiveButton(R.string.search,
                                                                                           (dialogInterface, i) ->
                                         searchWord(selectedWord,
                                                    callback,
                                                    context,
                                                    dialogInterface,
                                                    i)).setNegativeButton(R.string.ok,
                                                                                                      null)
                .setAdapter(definitionList, null);
        AlertDialog dialog = builder.create();
        // The divider is applied in the show listener, once the dialog's ListView is available.
        dialog.setOnShowListener(dialogInterface -> applyListDivider(dialog,
                                                                     context,
                                                                     dialogInterface));
        dialog.show();
    }
}
