// Stand-in for the datamuse words API, for the tests and for runs of the app here: an HTTPS server
// on 127.0.0.1:443 that answers GET /words?ml=QUERY&max=N&md=pds from the WordNet lexicon of
// Debian's wordnet-base. Its key and certificate come from javax.net.ssl.keyStore.
package datamuse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.net.ssl.SSLContext;

public final class Datamuse {
    private static final class Synset {
        final String pos;
        final List<String> words = new ArrayList<>();
        final String gloss;

        Synset(final String pos, final String gloss) {
            this.pos = pos;
            this.gloss = gloss;
        }
    }

    private final List<Synset> synsets = new ArrayList<>();
    private final Map<String, List<Synset>> byWord = new HashMap<>();

    private Datamuse() throws IOException {
        for (final String file : new String[]{"noun", "verb", "adj", "adv"}) {
            for (final String line : Files.readAllLines(Paths.get("/usr/share/wordnet/data." + file),
                                                        StandardCharsets.ISO_8859_1)) {
                if (line.startsWith(" ")) continue;
                final String[] fields = line.split(" ");
                final String type = fields[2];
                final Synset synset = new Synset(type.equals("n") || type.equals("v") ? type
                        : type.equals("r") ? "adv" : "adj", line.substring(line.indexOf(" | ") + 3).trim());
                for (int i = 0; i < Integer.parseInt(fields[3], 16); i++) {
                    final String word = fields[4 + 2 * i].replace('_', ' ').replaceAll("\\(.*\\)$", "");
                    synset.words.add(word);
                    byWord.computeIfAbsent(word, w -> new ArrayList<>()).add(synset);
                }
                synsets.add(synset);
            }
        }
    }

    private static Set<String> tokens(final String text) {
        return new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}']+")));
    }

    /** Two points for each query word among a synset's lemmas, one for each in its gloss only, three for the whole query as a lemma. */
    private static int score(final Synset synset, final String query, final Set<String> queryWords) {
        final Set<String> lemmaWords = new HashSet<>();
        int score = 0;
        for (final String word : synset.words) {
            lemmaWords.addAll(tokens(word));
            if (word.equalsIgnoreCase(query)) score = 3;
        }
        final Set<String> glossWords = tokens(synset.gloss);
        for (final String word : queryWords) {
            if (lemmaWords.contains(word)) score += 2;
            else if (glossWords.contains(word)) score += 1;
        }
        return score;
    }

    private static int syllables(final String word) {
        int count = 0;
        for (final String part : word.toLowerCase().split("[^a-z]+")) {
            int vowels = part.split("[aeiouy]+", -1).length - 1;
            if (vowels > 1 && part.endsWith("e") && !part.endsWith("le")) vowels--;
            count += part.isEmpty() ? 0 : Math.max(vowels, 1);
        }
        return count;
    }

    private static String quote(final String text) {
        final StringBuilder json = new StringBuilder("\"");
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') json.append('\\').append(c);
            else if (c < 32) json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append('"').toString();
    }

    private static String array(final Collection<String> items) {
        final StringJoiner json = new StringJoiner(",", "[", "]");
        for (final String item : items) json.add(quote(item));
        return json.toString();
    }

    private List<Synset> synsetsOf(final String word) {
        return byWord.getOrDefault(word, Collections.emptyList());
    }

    private String words(final String query, final int max, final String md) {
        final Set<String> queryWords = tokens(query);
        queryWords.remove("");
        final Map<Synset, Integer> scores = new HashMap<>();
        for (final Synset synset : synsets) {
            final int score = score(synset, query, queryWords);
            if (score > 0) scores.put(synset, score);
        }
        final List<Synset> found = new ArrayList<>(scores.keySet());
        found.sort((a, b) -> scores.get(b) - scores.get(a));
        final Map<String, Integer> words = new LinkedHashMap<>();
        for (final Synset synset : found) {
            for (final String word : synset.words) {
                if (words.size() < max && !word.equalsIgnoreCase(query)) words.putIfAbsent(word, scores.get(synset));
            }
        }
        final Set<Synset> querySynsets = new HashSet<>(synsetsOf(query));
        querySynsets.addAll(synsetsOf(query.toLowerCase()));
        final StringBuilder json = new StringBuilder("[");
        for (final Map.Entry<String, Integer> entry : words.entrySet()) {
            final String word = entry.getKey();
            final List<Synset> own = synsetsOf(word);
            if (json.length() > 1) json.append(',');
            json.append("{\"word\":").append(quote(word)).append(",\"score\":").append(entry.getValue());
            // Only the p, d and s metadata flags are handled. The datamuse API also answers f with
            // frequency tags and r with pronunciations, and both are ignored here.
            if (md.contains("p")) {
                final Set<String> tags = new LinkedHashSet<>();
                if (!Collections.disjoint(querySynsets, own)) tags.add("syn");
                if (Character.isUpperCase(word.charAt(0))) tags.add("prop");
                for (final String pos : new String[]{"n", "v", "adj", "adv"}) {
                    for (final Synset synset : own) if (synset.pos.equals(pos)) tags.add(pos);
                }
                json.append(",\"tags\":").append(array(tags));
            }
            if (md.contains("d")) {
                final List<String> defs = new ArrayList<>();
                for (final Synset synset : own) defs.add(synset.pos + "\t" + synset.gloss);
                json.append(",\"defs\":").append(array(defs));
            }
            // Syllables are estimated by counting vowel groups in the spelling. For example,
            // "cake" has two groups, less one for the final e, which gives 1.
            if (md.contains("s")) json.append(",\"numSyllables\":").append(syllables(word));
            json.append('}');
        }
        return json.append(']').toString();
    }

    private void answer(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (final String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final int equals = param.indexOf('=');
            if (equals > 0) {
                params.put(param.substring(0, equals),
                           URLDecoder.decode(param.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        // Only ml, max and md are read. Other datamuse parameters such as rel_syn or sl are
        // ignored, so every request is answered as a means-like search.
        final byte[] body = words(params.getOrDefault("ml", "").trim(),
                                  Integer.parseInt(params.getOrDefault("max", "100")),
                                  params.getOrDefault("md", "")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static HttpsServer start() throws Exception {
        final Datamuse lexicon = new Datamuse();
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/words", lexicon::answer);
        server.start();
        return server;
    }

    public static void main(final String[] args) throws Exception {
        start();
    }
}
