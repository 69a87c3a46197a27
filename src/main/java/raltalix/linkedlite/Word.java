/*
 * Holds one search result for the list and the definitions dialog: the word, its formatted info
 * line and its definitions, which are null when the reply had none.
 */
package raltalix.linkedlite;

import java.io.Serializable;

public final class Word implements Serializable {
    private final String word;
    private final String info;
    private final String[] definitions;

    public Word(final String word, final String info, final String[] definitions) {
        this.word = word;
        this.info = info;
        this.definitions = definitions;
    }

    public String getWord() {
        return word;
    }

    public String getInfo() {
        return info;
    }

    public String[] getDefinitions() {
        return definitions;
    }
}
