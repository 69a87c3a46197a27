/*
 * Binds the Word items in Main's list to word_item rows, putting the word in the title and the
 * info text in the second line. Tapping a row opens the definitions dialog through WordUtils and
 * passes along Main's callback, so a search started from that dialog refills the same list.
 */
package raltalix.linkedlite.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import raltalix.linkedlite.R;
import raltalix.linkedlite.Word;
import raltalix.linkedlite.callback.TaskCallback;

import java.util.List;

/**
 * ListView item view adapter
 */
public final class WordAdapter extends ArrayAdapter<Word> {
    private final View.OnClickListener clickListener;

    public WordAdapter(final Context context, final List<Word> backwords, final TaskCallback callback) {
        // ArrayAdapter first fills text1 with the item's toString(); getView then overwrites it
        // with the word itself.
        super(context, R.layout.word_item, android.R.id.text1, backwords);
        // One listener is shared by all rows; each click finds its Word through the view's tag.
        clickListener = v -> onItemClick(callback, v);
    }

    private static void onItemClick(final TaskCallback callback, final View v) {
        final Object tag = v.getTag();
        if (tag instanceof Word) {
            final Word backword = (Word) tag;
            WordUtils.showWordDefinitions(v.getContext(), backword, callback);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        // This runs on every bind, so the list itself never takes clicks or focus, and the per-row
        // listener set below handles taps.
        parent.setClickable(false);
        parent.setFocusable(false);
        final TextView title = view.findViewById(android.R.id.text1);
        final TextView text = view.findViewById(android.R.id.text2);
        final Word backword = getItem(position);
        if (backword != null) {
            title.setText(backword.getWord());
            text.setText(backword.getInfo());
            // The tag is reset on each bind because recycled rows still carry the previous item's
            // Word.
            view.setTag(backword);
            view.setOnClickListener(clickListener);
        }
        return view;
    }
}
