/*
 * Runs the search screen: a search action on the keyboard starts a WordFetchTask with the saved
 * word limit, and the shared callback shows the progress bar, then parses the JSON reply into the
 * words list behind the ListView. The same callback is handed to WordAdapter, so a search started
 * from a definitions dialog refreshes this same list. The settings button edits the "maxWords"
 * preference with a number picker, and the about button opens the about dialog. onCreate must set
 * the static prefs before any search, because both this class and WordUtils read it.
 */
package raltalix.linkedlite;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;

import raltalix.linkedlite.callback.TaskCallback;
import raltalix.linkedlite.utils.WordAdapter;
import raltalix.linkedlite.utils.WordFetchTask;
import raltalix.linkedlite.utils.WordUtils;

import java.util.ArrayList;

public final class Main extends AppCompatActivity {
    /**
     * Owned here but refilled in place by WordUtils.parseWords; the adapter wraps this same list,
     * so notifyDataSetChanged is enough to show new results.
     */
    private final ArrayList<Word> words = new ArrayList<>();
    /**
     * Called by WordFetchTask from its onPreExecute and onPostExecute, both of which AsyncTask
     * runs on the UI thread, so touching views here is allowed.
     */
    private final TaskCallback callback = new TaskCallback() {

        @Override
        public void onStart() {
            // The callback exists before onCreate runs, while progressBar is only assigned in
            // initSearchViews, hence the null check.
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResult(final String result) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // WordFetchTask returns null on a network error or a non-200 reply. A reply that
            // arrives but fails to parse takes the else branch and leaves an empty list with no
            // toast.
            if (result == null || result.isEmpty()) {
                Toast.makeText(Main.this, R.string.no_result_found, Toast.LENGTH_SHORT).show();
            } else {
                WordUtils.parseWords(result, words);
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Static so WordUtils.searchWord can read "maxWords" without an activity reference. It stays
     * null until the first onCreate.
     */
    public static SharedPreferences prefs;
    private Resources resources;
    private ProgressBar progressBar;
    public EditText searchInput;
    private WordAdapter adapter;

    /**
     * Always returns true, so every editor action is consumed. Empty text shows the prompt for any
     * action, while a fetch starts only for IME_ACTION_SEARCH.
     */
    private boolean runSearch(final String message,
                              final TextView v,
                              final int actionId,
                              final KeyEvent event) {
        final CharSequence query = v.getText();
        if (query == null || query.length() < 1 || query.toString().isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Falls back to 10 words when the limit was never saved.
            new WordFetchTask(prefs.getInt("maxWords", 10), query.toString(), callback).execute();
        }
        return true;
    }

    private static void saveMaxWords(final NumberPicker numberPicker,
                                     final DialogInterface dialogInterface,
                                     final int i) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next search already uses the new limit.
        prefs.edit().putInt("maxWords", numberPicker.getValue()).apply();
    }

    private void onButtonClick(final View btnAbout, final View btnSettings, final View view) {
        // One listener serves both buttons, so the clicked view is told apart by identity against
        // the two captured views.
        if (view == btnAbout) {
            WordUtils.showAbout(this);
        } else if (view == btnSettings) {
            final int maxWords = prefs.getInt("maxWords", 10);
            final NumberPicker numberPicker = new NumberPicker(this);
            // The picker allows 1 to 150, so every saved limit lies in that range and goes
            // straight into the request's max parameter.
            numberPicker.setMaxValue(150);
            numberPicker.setMinValue(1);
            numberPicker.setValue(maxWords);
            new AlertDialog.Builder(this).setView(numberPicker).setTitle(resources.getString(R.string.max_words_to_show))
                    .setNegativeButton(resources.getString(R.string.cancel), null)
                    .setPositiveButton(resources.getString(R.string.ok),
                       (dialogInterface, i) -> saveMaxWords(numberPicker, dialogInterface, i))
                    .show();
        }
    }

    private void initSearchViews() {
        // The layout uses framework ids: text1 for the input, progress for the spinner and list
        // for the results.
        searchInput = findViewById(android.R.id.text1);
        progressBar = findViewById(android.R.id.progress);
        final ListView listView = findViewById(android.R.id.list);
        final String message = resources.getString(R.string.please_enter_word);
        final String search = resources.getString(R.string.search);
        searchInput.setImeActionLabel(search, KeyEvent.KEYCODE_ENTER);
        searchInput.setImeActionLabel(search, EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener((v, actionId, event) -> runSearch(message,
                                                                                v,
                                                                                actionId,
                                                                                event));
        // The adapter is created here and used by callback.onResult, so it must exist before any
        // search can finish.
        listView.setAdapter(adapter = new WordAdapter(this, words, callback));
    }

    private void initButtons() {
        final View btnAbout = findViewById(android.R.id.button2);
        final View btnSettings = findViewById(android.R.id.button1);
        TooltipCompat.setTooltipText(btnAbout, resources.getString(R.string.info));
        TooltipCompat.setTooltipText(btnSettings, resources.getString(R.string.settings));
        // A single listener instance is shared; onButtonClick picks the action.
        final View.OnClickListener listener = view -> onButtonClick(btnAbout, btnSettings, view);
        btnSettings.setOnClickListener(listener);
        btnAbout.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The order matters: views exist only after setContentView, resources is needed by both
        // init methods, and prefs must be set before a search can read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resources = getResources();
        prefs = getSharedPreferences("linked_settings", MODE_PRIVATE);
        initSearchViews();
        initButtons();
    }

}
