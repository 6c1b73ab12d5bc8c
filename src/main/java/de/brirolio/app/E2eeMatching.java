/*
 * Matches library items to movie or TV catalog entries. Each title is cleaned into a search
 * string, expanded into query variants and searched, and every result is scored against the
 * variants. The chosen entry is written into the item's metadata through the domain. Manual search
 * and apply run directly in the caller, while automatic matching runs inline or through one Work
 * queue per token. A background executor drains each queue in batches of 25 and gives way to
 * playback priority. workByToken is guarded by this instance's monitor, and each Work's queue
 * state by that Work's own monitor.
 */
package de.brirolio.app;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeMatching {
    /**
     * Written as matching_parser_version both when a match is applied and when an automatic
     * attempt finds nothing.
     */
    static final int PARSER_VERSION = 6;
    /**
     * Catalog-sourced keys: apply copies them from existing metadata into private overrides only
     * when the item already has a catalog_ref.
     */
    private static final Set<String> PUBLIC_FIELDS = Set.of(
            "display_title", "overview", "tagline", "genres", "rating", "votes", "release_date", "year",
            "runtime", "poster", "backdrop", "cast", "crew", "trailer", "status", "total_seasons",
            "total_episodes", "collection"
    );
    private final E2eeDomain domain;
    private final E2eeCatalog catalog;
    /**
     * At most one Work per token, read and changed only under this instance's lock; entries are
     * removed on cancel and when non-manual work finishes.
     */
    private final Map<String, Work> workByToken = new HashMap<>();
    /**
     * Read without locking before and during each drain; when null, drain neither waits for
     * playback nor can be preempted.
     */
    private PlaybackPriority priority;
    /**
     * When null, retry matches items synchronously in the calling thread instead of queuing them.
     */
    private Executor automaticWorker;
    private Runnable automaticCompleted = () -> {};

    /**
     * Checked before each catalog call and write during matching; any exception it throws aborts
     * the current item.
     */
    interface Guard { void check() throws Exception; }

    E2eeMatching(E2eeDomain domain, E2eeCatalog catalog) {
        this.domain = domain;
        this.catalog = catalog;
    }

    void playbackPriority(PlaybackPriority priority) {
        this.priority = priority;
    }

    /**
     * Cancelling the previous Work clears its queue and closes it, so its drain stops at its next
     * check. The new Work is manual, so it stays registered after its queue drains.
     */
    synchronized Work begin(String token, Guard guard) throws Exception {
        domain.require(token, true);
        Work old = workByToken.get(token);
        if (old != null) old.cancel();
        Work fresh = new Work(token, guard, true);
        workByToken.put(token, fresh);
        return fresh;
    }

    /**
     * Collects unmatched items whose effective metadata (private_overrides when present, otherwise
     * the top level) lacks auto_match_attempted. Items already tried without success are therefore
     * not searched again. Kind correction is always off here.
     */
    void retryUnmatched(String token) throws Exception {
        retry(token, domain.read(token, true, (data, reads) -> {
            List<String> ids = new ArrayList<>();
            for (E2eeLibraryData.Row row : data.rows("items"))
                if (!E2eeProfiles.flag(row.get("matched"))) {
                    // Metadata JSON is parsed with a 64 MiB size bound.
                    JSONObject meta = E2eeJson.object(row.get("metadata"), 64 * 1024 * 1024);
                    JSONObject overrides = meta.optJSONObject("private_overrides");
                    if (overrides != null) meta = overrides;
                    if (!meta.optBoolean("auto_match_attempted")) ids.add(row.get("id"));
                }
            return ids;
        }), false);
    }

    /** Sets the executor for queued automatic retries and the callback run when a queue finishes. */
    void background(Executor worker, Runnable completed) {
        this.automaticWorker = worker;
        this.automaticCompleted = completed;
    }

    /**
     * Example trace: "/media/Saga.2009.1080p.BluRay.mkv" becomes "Saga.2009.1080p.BluRay" after
     * removing the path and extension. Separators turn it into "Saga 2009 1080p BluRay" and the
     * letter-digit split gives "1080 p". The year step blanks 2009, the release-tag step cuts from
     * "1080 p" to the end, and the trim leaves "Saga".
     */
    static String clean(String raw) {
        String title = raw.trim().replace('\\', '/');
        title = title.substring(title.lastIndexOf('/') + 1);
        title = title.replaceFirst("(?i)\\.(mkv|mp4|m4v|avi|mov|wmv|ts|m2ts|vob|webm|mpg|mpeg|iso)$", "");
        title = title.replaceFirst("^\\s*\\[[^\\]]{1,30}\\]\\s*", "");
        title = title.replaceAll("[._+]", " ");
        // Split between letters and digits, e.g. Avatar3D -> Avatar 3 D; the
        // release-tag pattern below allows spaces inside markers such as 1080 p.
        title = title.replaceAll("(?<=\\p{L})(?=\\p{Nd})|(?<=\\p{Nd})(?=\\p{L})", " ");
        // Removes four-digit years from 1800 to 2199. The lookahead spares numbers followed by p,
        // so "2160 p" survives as a resolution marker for the next step.
        title = title.replaceAll("(?<!\\d)(?:18|19|20|21)\\d{2}(?!\\d)(?!\\s*[pP]\\b)", " ");
        // Everything from the first episode code, resolution, source, language, codec or edition
        // marker to the end is dropped.
        title = title.replaceFirst("(?i)\\b(?:S\\s*\\d{1,2}\\s*E\\s*\\d{1,3}|2160\\s*p|1080\\s*p|720\\s*p|576\\s*p|480\\s*p|4\\s*K|UHD|HDR10\\+?|HDR|DV|Dolby[ .-]?Vision|Blu[ .-]?Ray|BDRip|BRRip|WEB[ .-]?DL|WEBRip|HDTV|REMUX|GERMAN|DEUTSCH|ENGLISH|MULTI|DUBBED|DL|AC-?3|E-?AC-?3|DDP?\\s*\\d(?:\\.\\d)?|DTS(?:-HD)?|TRUEHD|ATMOS|AAC|FLAC|MP3|x\\s*26[45]|H[ .-]?26[45]|HEVC|AVC|10BIT|PROPER|REPACK|EXTENDED|UNRATED|UNCUT|INTERNAL|LIMITED)\\b.*$", "");
        // Strips a leading numbering such as "Part 2 - " or "3: ", with the word optional and at
        // most three digits.
        title = title.replaceFirst("(?i)^\\s*(?:Film|Movie|Teil|Part)?\\s*\\d{1,3}\\s*[-:]+\\s*", "");
        // Drops a trailing " - GROUP" suffix of 2 to 20 uppercase letters or digits.
        title = title.replaceFirst("\\s+-\\s+[A-Z0-9]{2,20}$", "");
        title = title.replaceAll("[\\[\\](){}]", " ").replaceAll("\\s+", " ");
        return title.replaceAll("^[ \\t\\r\\n_.-]+|[ \\t\\r\\n_.-]+$", "");
    }

    /**
     * Builds the comparison key used by scoring and de-duplication. Example: "Saga II & Co"
     * becomes "saga ii  and  co", then "saga 2  and  co", then "saga 2 and co". Any standalone i,
     * v or x word is also converted, so a lone "x" becomes "10".
     */
    static String identity(String title) {
        String value = title.trim().toLowerCase(Locale.ROOT).replace("&", " and ");
        // Replace only standalone Roman-numeral words with Arabic numbers.
        Map<String, String> roman = Map.of("x", "10", "ix", "9", "viii", "8", "vii", "7",
                "vi", "6", "v", "5", "iv", "4", "iii", "3", "ii", "2", "i", "1");
        Matcher matches = Pattern.compile("\\b(?:x|ix|viii|vii|vi|v|iv|iii|ii|i)\\b").matcher(value);
        StringBuffer sequences = new StringBuffer();
        while (matches.find()) matches.appendReplacement(sequences, roman.get(matches.group()));
        matches.appendTail(sequences);
        value = sequences.toString();
        // Fold Latin-script Unicode (including digraphs) before removing accents.
        value = value.replace("ß", "ss").replace("æ", "ae")
                .replace("ø", "o").replace("œ", "oe").replace("ł", "l");
        // NFKD splits accented letters into a base letter plus combining marks, and removing
        // non-ASCII keeps the base letter ("é" becomes "e"). Letters that have no decomposition
        // would vanish entirely, which is why the folds above run first.
        value = Normalizer.normalize(value, Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");
        // "und" and "and" map to the same word, and every other run of non-alphanumeric characters
        // collapses to one space.
        return value.replaceAll("\\b(?:and|und)\\b", " and ").replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Treats a title as too generic when its key has fewer than three letters, or is a placeholder
     * word, a disc or CD number, or a long hex string. Example: "CD 2" has the key "cd 2" with
     * only two letters, so it is generic.
     */
    static boolean generic(String title) {
        String value = identity(title);
        return value.replaceAll("[^a-z]", "").length() < 3
                || value.matches("filme?|movies?|filmreihen?|collections?|media|videos?|"
                + "uhd|4k|hd|bluray|remux|disc\\s*\\d+|cd\\s*\\d+|[a-f0-9]{12,}|0x[a-f0-9]{8,}");
    }

    /**
     * Falls back to de-DE unless the configured value has the exact shape xx-XX.
     */
    private String language(String token) throws Exception {
        return domain.read(token, true, (data, reads) -> {
            Object configured = E2eeDomain.value(data, "language", "de-DE");
            return configured instanceof String value && value.matches("[a-z]{2}-[A-Z]{2}")
                    ? value : "de-DE";
        });
    }

    /**
     * A bare tt id or an IMDb title URL is sent to the catalog as the id alone; any other text
     * must not look like a path and is cleaned first. The first 12 results are mapped to id, type,
     * title, original title and date. The second domain check after the catalog call keeps a check
     * that fails meanwhile from returning results.
     */
    JSONObject search(String token, JSONObject body) throws Exception {
        domain.require(token, true);
        String raw = E2eeJson.string(body, "query").trim();
        if (raw.length() > 2000) throw E2eeJson.invalid();
        Matcher imdb = Pattern.compile("(?:https://(?:www\\.)?imdb\\.com/(?:[a-z]{2}/)?title/)?(tt[0-9]{7,12})/?").matcher(raw);
        String query;
        if (imdb.matches()) {
            query = imdb.group(1);
        } else {
            // Rejects any slash, backslash or control character, and any drive-letter prefix such
            // as "C:".
            if (raw.matches(".*[/\\\\\\p{Cntrl}].*") || raw.matches("^[A-Za-z]:.*"))
                throw new IOException("Bitte nur einen Filmtitel eingeben.");
            query = clean(raw);
        }
        // Any type other than "series" searches movies.
        String kind = body.optString("type").equals("series") ? "tv" : "movie";
        JSONObject found = catalog.search(kind, query, language(token), null, 1);
        JSONArray source = found.getJSONArray("results");
        JSONArray results = new JSONArray();
        for (int index = 0; index < Math.min(12, source.length()); index++) {
            JSONObject row = source.getJSONObject(index);
            // The catalog id must parse as a long; otherwise parseLong throws and the search
            // fails.
            results.put(Json.object("id", Long.parseLong(row.getString("id")),
                    "type", row.getString("media_type").equals("tv") ? "series" : "movie",
                    "title", text(row, "title", "name"),
                    "original_title", text(row, "original_title", "original_name"),
                    "date", text(row, "release_date", "first_air_date")));
        }
        domain.require(token, true);
        return Json.object("ok", true, "results", results);
    }

    /**
     * Returns the key's value, or the fallback's value when the key is missing, null or empty, or
     * "" when both are absent.
     */
    private static String text(JSONObject value, String key, String fallback) {
        String first = value.isNull(key) ? "" : value.optString(key, "");
        return first.isEmpty() ? (value.isNull(fallback) ? "" : value.optString(fallback, "")) : first;
    }

    /**
     * Variants are keyed by identity, so spellings that differ only in case, accents or
     * punctuation collapse into one. A later duplicate replaces the stored text but keeps the
     * original position in the LinkedHashMap.
     */
    private static void variant(Map<String, String> values, String candidate) {
        candidate = candidate.replaceAll("^[ \\t\\r\\n:-]+|[ \\t\\r\\n:-]+$", "");
        if (!candidate.isEmpty() && !generic(candidate)) values.put(identity(candidate), candidate);
    }

    /**
     * Example with year 2009: "Saga 2 - The Lost Kingdom" is added first, then split into "Saga 2"
     * and "The Lost Kingdom". Removing the part number gives "Saga", which adds "Saga - The Lost
     * Kingdom", "The Lost Kingdom" (three words) and "Saga". The year step leaves the base
     * unchanged because it ends in a word, so it collapses into the existing key.
     */
    static List<String> variants(List<String> correctedQueries, Integer year) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String queryText : correctedQueries) {
            String base = queryText.trim();
            if (base.isEmpty() || generic(base)) continue;
            variant(values, base);
            String[] separated = base.split("\\s+(?:-|–|—|:)\\s+", 2);
            if (separated.length == 2) {
                String primary = separated[0].trim();
                String secondary = separated[1].trim();
                String withoutPart = primary.replaceFirst("(?i)\\s+(?:(?:Teil|Part|Chapter|Kapitel)\\s*)?"
                        + "(?:\\d{1,2}|[IVX]{1,5})\\s*$", "").trim();
                if (!withoutPart.isEmpty() && !withoutPart.equals(primary)) {
                    variant(values, withoutPart + " - " + secondary);
                    String normalized = identity(secondary);
                    // A subtitle becomes its own query only if it has at least two words or eight
                    // letters; "Origins" (one word, seven letters) is not added.
                    if (normalized.split(" ").length >= 2
                            || normalized.replaceAll("[^a-z]", "").length() >= 8)
                        variant(values, secondary);
                    variant(values, withoutPart);
                }
            }
            // Only when a year is known does the trailing part number get stripped, e.g. "Saga
            // Part 3" becomes "Saga". choose then still requires the year to match, which narrows
            // the broader query.
            if (year != null) {
                String seriesTitle = base.replaceFirst("(?i)(?:\\s+|[-:])(?:Teil|Part|Chapter|Kapitel)?\\s*"
                        + "(?:\\d{1,2}|[IVX]{1,5})\\s*$", "");
                variant(values, seriesTitle);
            }
        }
        // Capped at ten queries, in first-insertion order.
        return values.values().stream().limit(10).toList();
    }

    /**
     * Scores two titles by their identity keys: -1 if either key is empty, 120 if the keys are
     * equal, and 96 for a near match. Otherwise it returns word overlap (shared words over all
     * words) scaled to 90, rounded half up.
     */
    static int titleScore(String query, String title) {
        String source = identity(query);
        String candidate = identity(title);
        if (source.isEmpty() || candidate.isEmpty()) return -1;
        if (source.equals(candidate)) return 120;
        Set<String> sourceWords = new HashSet<>(Arrays.asList(source.split(" ")));
        Set<String> candidateWords = new HashSet<>(Arrays.asList(candidate.split(" ")));
        Set<String> common = new HashSet<>(sourceWords);
        common.retainAll(candidateWords);
        Set<String> union = new HashSet<>(sourceWords);
        union.addAll(candidateWords);
        int smallest = Math.min(sourceWords.size(), candidateWords.size());
        // Example: "saga returns" against "saga returns extended cut" shares both words of the
        // shorter key, which has two words and is a prefix of the longer, so it scores 96.
        if (common.size() >= smallest && smallest >= 2
                && (source.startsWith(candidate) || candidate.startsWith(source))) return 96;
        // Example: "the lost kingdom" against "lost kingdom" shares 2 of 3 words but neither key
        // is a prefix of the other, so it scores floor(60 + 0.5) = 60.
        return (int) Math.floor(common.size() * 90d / Math.max(1, union.size()) + 0.5);
    }

    /**
     * Skips results without an id and, when a year is given, results whose date does not start
     * with that year, including results with no date. Each candidate gets its best score over both
     * of its titles and every clue, and on a tie the earlier candidate is kept.
     */
    static JSONObject choose(Collection<JSONObject> results, List<String> titles, Integer year) {
        JSONObject best = null; int score = -1;
        for (JSONObject candidate : results) {
            String date = text(candidate, "release_date", "first_air_date");
            Integer candidateYear = date.matches("^[0-9]{4}.*") ? Integer.parseInt(date.substring(0, 4)) : null;
            if (candidate.optString("id", "").isEmpty() || (year != null && !year.equals(candidateYear))) continue;
            int local = -1;
            for (String value : List.of(text(candidate, "title", "name"), text(candidate, "original_title", "original_name")))
                for (String clue : titles) local = Math.max(local, titleScore(clue, value));
            if (local > score) { best = candidate; score = local; }
        }
        // Without a year, only scores of 96 or 120 pass, since overlap alone tops out at 90. With
        // a year, an overlap score of 70 is enough.
        int needed = year == null ? 94 : 70;
        return score >= needed ? best : null;
    }

    /** Tries to match one unmatched item automatically; returns whether a match was applied. */
    boolean automatic(String token, String itemId, boolean allowKindCorrection) throws Exception {
        return automatic(token, itemId, allowKindCorrection, () -> {});
    }

    /**
     * Reads the item, builds clues and variants, then searches first the item's own kind and then
     * the other kind. Each kind is searched with the year filter and then without it. Results
     * accumulate per kind across queries, and the first accepted candidate is applied. When
     * nothing matches, the attempt is recorded in metadata instead.
     */
    private boolean automatic(String token, String itemId, boolean allowKindCorrection,
                              Guard worker) throws Exception {
        worker.check();
        E2eeLibraryData.Row item = domain.read(token, true,
                (data, reads) -> data.find("items", List.of(data.household, itemId)));
        if (item == null || E2eeProfiles.flag(item.get("matched"))) return false;

        Integer year = item.get("parsed_year") != null && item.get("parsed_year").matches("[12][0-9]{3}")
                ? Integer.parseInt(item.get("parsed_year")) : null;
        List<String> clues = new ArrayList<>();
        if ("movie".equals(item.get("kind"))) {
            List<E2eeLibraryData.Row> files = domain.read(token, true,
                    (data, reads) -> data.rows("files").stream()
                            .filter(file -> itemId.equals(file.get("item_id")))
                            .sorted(Comparator.comparing(file -> file.get("relative_path"))).toList());
            for (E2eeLibraryData.Row file : files) {
                E2eeInventoryValues.Parsed parsed = E2eeInventoryValues.parse(file.get("relative_path"));
                Object containerTitle = E2eeJson.object(file.get("metadata"), 64 * 1024 * 1024)
                        .opt("container_title");
                String fileTitle = containerTitle instanceof String value ? clean(value) : "";
                // Each container title is inserted at the front, so a later file's title comes
                // before an earlier one; the parsed title then goes in front of all of them.
                if (!fileTitle.isEmpty() && !generic(fileTitle))
                    clues.add(0, fileTitle);
                clues.addAll(parsed.candidates());
                // The year is taken from the first file whose parsed path yields one, and only if
                // the item had no parsed year.
                if (year == null) year = parsed.year();
            }
        }
        clues.add(0, clean(item.get("parsed_title")));
        // Drops variants that are longer than 200 characters or look like paths before they become
        // queries.
        List<String> correctedTitles = variants(clues, year).stream()
                .filter(value -> value.length() <= 200 && !value.matches(".*[/\\\\\\p{Cntrl}].*"))
                .toList();
        String firstKind = "movie".equals(item.get("kind")) ? "movie" : "tv";
        List<String> kinds = List.of(firstKind, firstKind.equals("movie") ? "tv" : "movie");
        String language = language(token);
        for (String kind : kinds) {
            Map<String, JSONObject> candidates = new LinkedHashMap<>();
            List<String> years = new ArrayList<>();
            if (year != null) years.add(year.toString());
            // The unfiltered pass only widens what the catalog returns; choose still rejects
            // candidates from another year whenever a year is known.
            years.add(null);
            JSONObject chosen = null;
            for (String yearFilter : years) {
                for (String query : correctedTitles) {
                    // The guard and domain are checked before every catalog call, so cancellation
                    // or preemption takes effect between searches.
                    worker.check(); domain.require(token, true);
                    JSONArray results = catalog.search(kind, query, language, yearFilter, 1).getJSONArray("results");
                    for (int index = 0; index < results.length(); index++) {
                        JSONObject result = results.getJSONObject(index);
                        // Results are keyed by id, so a hit from a later query replaces the
                        // earlier copy instead of adding a duplicate.
                        candidates.put(result.getString("id"), result);
                    }
                    chosen = choose(candidates.values(), correctedTitles, year);
                    if (chosen != null) break;
                }
                if (chosen != null) break;
            }
            if (chosen == null) continue;
            String suggestedKind = kind.equals("movie") ? "movie" : "series";
            // A match of the other kind without kind correction ends the attempt with false,
            // without applying anything or recording the attempt.
            if (!suggestedKind.equals(item.get("kind")) && !allowKindCorrection) return false;
            // Passing the item read earlier as the expected row makes apply fail if the row
            // changed during the searches.
            apply(token, Json.object("item_id", itemId, "type", suggestedKind,
                    "tmdb_id", chosen.getString("id")), true, item, worker);
            return true;
        }
        // Recording the attempt makes retryUnmatched skip this item later. The write is refused if
        // the row's cells changed since it was read.
        domain.perform(token, "match", true, (data, update, reads) -> {
            worker.check();
            E2eeLibraryData.Row current = data.find("items", List.of(data.household, itemId));
            if (current == null || !item.cells.equals(current.cells))
                throw new IOException("Der Titel wurde inzwischen geändert.");
            reads.guard("items", current);
            E2eeAdmin.editMetadata(data, current, Map.of("auto_match_attempted", true,
                    "auto_match_query", new JSONArray(correctedTitles),
                    "matching_parser_version", PARSER_VERSION), Set.of(), domain.now());
            return Json.ok();
        });
        return false;
    }

    /** Without a background worker, matches the items directly and returns the number matched;
     *  otherwise queues them for the worker and returns 0. */
    int retry(String token, List<String> requestedIds, boolean allowKindCorrection) throws Exception {
        // The inline path handles each id once. Any IOException, whether from cancellation, a
        // changed row or a failing write, ends the loop and leaves the remaining ids unprocessed.
        if (automaticWorker == null) {
            int matched = 0;
            for (String itemId : requestedIds.stream().distinct().toList()) {
                domain.require(token, true);
                try {
                    if (automatic(token, itemId, allowKindCorrection)) matched++;
                } catch (IOException retryCancelled) {
                    break;
                }
            }
            return matched;
        }
        domain.require(token, true);
        Work work;
        // Reuses the token's open Work, including a manual one from begin; otherwise a non-manual
        // Work with a no-op guard is registered.
        synchronized (this) {
            work = workByToken.get(token);
            if (work == null || work.closed) {
                work = new Work(token, () -> {}, false);
                workByToken.put(token, work);
            }
        }
        work.check();
        boolean start;
        synchronized (work) {
            for (String itemId : requestedIds) {
                Job job = new Job(itemId, allowKindCorrection);
                // seen removes duplicate jobs (same id and flag) that are queued or in progress.
                // Finished jobs leave seen, so the same item can be queued again later.
                if (work.seen.add(job)) {
                    work.pending.add(job);
                    work.queuedCount++;
                }
            }
            // Only the caller that flips scheduled under the lock starts a drain, so one drain
            // runs per Work at a time.
            start = !work.scheduled && !work.pending.isEmpty();
            if (start) work.scheduled = true;
        }
        if (start) schedule(work);
        return 0;
    }

    private record Job(String id, boolean allowKindCorrection) {}

    private static final class Preempted extends Exception {}

    /**
     * A rejected submission finishes the Work with that failure, which clears its queue.
     */
    private void schedule(Work work) {
        try {
            automaticWorker.execute(() -> drain(work));
        } catch (RejectedExecutionException rejected) {
            finish(work, rejected);
        }
    }

    /**
     * A failure is stored and the queue cleared, so later check calls on this Work rethrow it. If
     * there is no failure, the Work is still open and jobs remain, another batch is scheduled with
     * scheduled left true. Otherwise waiters are woken and, for non-manual work, the entry is
     * unregistered only if it is still this object.
     */
    private void finish(Work work, Exception failure) {
        boolean restart;
        synchronized (work) {
            if (failure != null) {
                work.failure = failure;
                work.pending.clear();
            }
            restart = failure == null && !work.closed && !work.pending.isEmpty();
            if (!restart) {
                work.scheduled = false;
                // Manual work stays open after its queue drains; automatic work is closed.
                if (!work.manual) work.closed = true;
                work.notifyAll();
            }
        }
        if (restart) {
            schedule(work);
            return;
        }
        if (!work.manual) {
            synchronized (this) { workByToken.remove(work.token, work); }
        }
        automaticCompleted.run();
    }

    /**
     * Waits for playback to be idle, aborting if the Work closes meanwhile, then processes up to
     * 25 jobs. Any exception other than preemption ends the Work through finish.
     */
    private void drain(Work work) {
        try {
            PlaybackPriority waiting = priority;
            if (waiting != null) waiting.awaitIdle(() -> {
                if (work.closed) throw new IOException("Zuordnung beendet.");
            });
            int processed = 0;
            while (processed < 25) {
                work.check();
                Job next;
                synchronized (work) {
                    next = work.pending.poll();
                    // activeSince lets awaitAll report how long the current item has been running.
                    if (next != null) work.activeSince = System.nanoTime();
                }
                if (next == null) { finish(work, null); return; }
                PlaybackPriority currentPriority = priority;
                // The playback revision is captured before each job. If requireIdle later throws
                // Paused inside the guard, the job goes back to the head of the queue and a new
                // drain is scheduled, which waits for idle again.
                long observed = currentPriority == null ? 0 : currentPriority.revision();
                try {
                    automatic(work.token, next.id(), next.allowKindCorrection(), () -> {
                        PlaybackPriority latest = priority;
                        if (latest != null) {
                            try { latest.requireIdle(observed); }
                            catch (PlaybackPriority.Paused preempted) {
                                throw new Preempted();
                            }
                        }
                        work.check();
                    });
                } catch (Preempted preempted) {
                    synchronized (work) {
                        work.pending.addFirst(next);
                        work.activeSince = 0;
                    }
                    schedule(work);
                    return;
                }
                synchronized (work) {
                    // A job counts as completed whenever automatic returns normally, matched or
                    // not.
                    work.seen.remove(next);
                    work.completedCount++;
                    work.activeSince = 0;
                    work.notifyAll();
                }
                processed++;
            }
            // Yield after a bounded batch so playback preemption and
            // cancellation can take effect between batches.
            work.check();
            finish(work, null);
        } catch (Exception failure) {
            finish(work, failure);
        }
    }

    /**
     * seen, pending, scheduled, failure, the counters and activeSince are guarded by this object's
     * monitor. closed is volatile because the idle-wait lambda in drain reads it without the lock.
     */
    final class Work {
        final String token;
        final Guard guard;
        final boolean manual;
        final Set<Job> seen = new HashSet<>();
        final ArrayDeque<Job> pending = new ArrayDeque<>();
        boolean scheduled;
        Exception failure;
        volatile boolean closed;
        int queuedCount, completedCount;
        long activeSince;

        Work(String token, Guard guard, boolean manual) {
            this.token = token; this.guard = guard; this.manual = manual;
        }

        /**
         * Order of checks: closed or interrupted raises IOException, a stored failure is rethrown,
         * and then the guard and the domain check run outside the lock.
         */
        void check() throws Exception {
            synchronized (this) {
                if (closed || Thread.currentThread().isInterrupted())
                    throw new IOException("Titelzuordnung abgebrochen.");
                if (failure != null) throw failure;
            }
            guard.check();
            domain.require(token, true);
        }

        void cancel() {
            synchronized (this) {
                closed = true; pending.clear(); notifyAll();
            }
            synchronized (E2eeMatching.this) { workByToken.remove(token, this); }
        }

        /**
         * Polls every 100 ms and returns once no drain is scheduled and the queue is empty. If the
         * Work is cancelled or fails meanwhile, check throws instead.
         */
        void await() throws Exception {
            while (true) {
                check();
                synchronized (this) {
                    if (!scheduled && pending.isEmpty()) return;
                    wait(100);
                }
            }
        }

        /** Queues the remaining unmatched items and waits until the queue is drained. */
        void awaitAll() throws Exception {
            // Without a background worker, retryUnmatched matches inline, so await returns at
            // once.
            check(); retryUnmatched(token);
            await();
        }

        /**
         * Reports completed and queued counts plus the running item's elapsed seconds (0 when
         * idle) about every 500 ms. The report for the drained state is sent before returning.
         */
        void awaitAll(FileCheckJobs.Progress progress) throws Exception {
            check(); retryUnmatched(token);
            while (true) {
                check();
                boolean drained;
                JSONObject details;
                synchronized (this) {
                    drained = !scheduled && pending.isEmpty();
                    details = Json.object("matching_completed", completedCount,
                            "matching_total", queuedCount,
                            "matching_wait_seconds", activeSince == 0
                                    ? 0 : TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - activeSince));
                }
                progress.details(details);
                if (drained) return;
                synchronized (this) { wait(500); }
            }
        }
    }

    JSONObject apply(String token, JSONObject body) throws Exception {
        return apply(token, body, false, null, () -> {});
    }

    /**
     * The catalog id must be a String, Integer or Long of 1 to 10 digits with no leading zero: 42
     * passes, while "0012" and 4.2 are rejected. A null id fails the type test before toString is
     * reached.
     */
    private JSONObject apply(String token, JSONObject body, boolean automatic,
                             E2eeLibraryData.Row expected, Guard worker) throws Exception {
        worker.check();
        String itemId = E2eeJson.string(body, "item_id");
        String requestedType = E2eeJson.string(body, "type");
        Object rawId = body.opt("tmdb_id");
        if (!(rawId instanceof String) && !(rawId instanceof Integer) && !(rawId instanceof Long)
                || !rawId.toString().matches("[1-9][0-9]{0,9}")
                || !Set.of("movie", "series").contains(requestedType)) throw E2eeJson.invalid();
        String tmdbId = rawId.toString();
        E2eeLibraryData.Row item = domain.read(token, true, (data, reads) -> {
            E2eeLibraryData.Row current = data.find("items", List.of(data.household, itemId));
            if (current == null) throw new IOException("Titel nicht gefunden.");
            if (expected != null && !current.cells.equals(expected.cells))
                throw new IOException("Der Titel wurde inzwischen geändert.");
            return current;
        });
        String language = language(token);
        String type = requestedType;
        JSONObject details = null;
        worker.check();
        try {
            details = catalog.hydrate(type.equals("series") ? "tv" : "movie", tmdbId, language);
        } catch (E2eeCatalog.Rejected rejected) {
            // Only manual matches fall back: on provider_not_found the other kind is tried once,
            // and a second failure propagates. publicType records whichever kind succeeded.
            if (automatic || !rejected.code.equals("provider_not_found")) throw rejected;
            // For manual matches, retry once with the other kind when the
            // provider does not find the id.
            type = type.equals("series") ? "movie" : "series";
            details = catalog.hydrate(type.equals("series") ? "tv" : "movie", tmdbId, language);
        }
        JSONObject reference = E2eeCatalog.reference(details);
        Integer age = catalog.ageForPrivateDecision(reference);
        JSONObject finalDetails = details;
        String publicType = type;
        return domain.perform(token, "match", true, (data, update, reads) -> {
            worker.check();
            E2eeLibraryData.Row current = data.find("items", List.of(data.household, itemId));
            // The write is refused if the row's values changed between the read above and this
            // transaction.
            if (current == null || !current.values().toString().equals(item.values().toString()))
                throw new IOException("Der Titel wurde inzwischen geändert. Bitte erneut auswählen.");
            reads.guard("items", current);
            JSONObject metadata = E2eeJson.object(current.get("metadata"), 64 * 1024 * 1024);
            JSONObject overrides = new JSONObject();
            // Copy the existing metadata (without public catalog fields unless a
            // catalog reference exists), then layer stored overrides on top.
            JSONObject stored = metadata.optJSONObject("private_overrides");
            // A catalog_ref without private_overrides is treated as invalid metadata.
            if (metadata.has("catalog_ref") && stored == null) throw E2eeJson.invalid();
            // Copies every key except the two wrappers, and public fields only when a catalog_ref
            // exists; stored overrides are then layered on top and win.
            for (String key : metadata.keySet()) if (!Set.of("catalog_ref", "private_overrides").contains(key)
                    && (!PUBLIC_FIELDS.contains(key) || metadata.has("catalog_ref")))
                overrides.put(key, metadata.get(key));
            if (stored != null) for (String key : stored.keySet()) overrides.put(key, stored.get(key));
            // For an item that was never matched, its existing collection is kept as
            // custom_collection unless one is already set.
            if (!metadata.has("catalog_ref") && !metadata.isNull("collection") && !overrides.has("custom_collection"))
                overrides.put("custom_collection", metadata.get("collection"));
            Object existingAge = overrides.opt("age_rating");
            // An existing rating is kept only as a whole number from 0 to 99 or a one- or
            // two-digit string: "16" stays, while 16.5 or "100" is replaced by the catalog age or
            // null.
            if (!((existingAge instanceof Number number && number.doubleValue() == number.intValue()
                    && number.intValue() >= 0 && number.intValue() <= 99)
                    || (existingAge instanceof String ageText && ageText.matches("[0-9]{1,2}")))) {
                overrides.put("age_rating", age == null ? JSONObject.NULL : (Object) age);
            }
            overrides.put("matching_parser_version", PARSER_VERSION).remove("poster");
            if (automatic) {
                overrides.put("automatic_match_score", "year_and_title");
                // Record that the automatic match changed the item's kind.
                if (!current.get("kind").equals(publicType))
                    overrides.put("automatic_kind_corrected", true);
            }
            // Clearing the attempt markers means a later unmatch would make the item eligible for
            // automatic matching again.
            overrides.remove("auto_match_attempted");
            overrides.remove("auto_match_query");
            String title = text(finalDetails.getJSONObject("data"), "title", "name");
            // Title and sort title fall back to the parsed title when the catalog entry has
            // neither title nor name.
            data.put("items", Map.of("household_id", data.household, "id", itemId,
                    "kind", publicType, "title", title.isEmpty() ? current.get("parsed_title") : title,
                    "sort_title", title.isEmpty() ? current.get("parsed_title") : title, "tmdb_id", tmdbId,
                    "matched", "1",
                    "updated_at", domain.now(), "metadata", Json.object(
                            "catalog_ref", reference, "private_overrides", overrides).toString()));
            JSONObject result = Json.object("ok", true, "matched", true, "item_id", itemId, "type", publicType);
            // Only for manual series matches is the merge step run. The returned item_id follows
            // the merge mapping when the item ends up under another id, and otherwise keeps its
            // own.
            if (publicType.equals("series") && !automatic) {
                JSONObject merge = E2eeSeriesMerge.merge(domain, data, update, reads, tmdbId);
                result.put("item_id", merge.getJSONObject("mapping").optString(itemId, itemId))
                        .put("duplicates_merged", merge.getInt("merged"))
                        .put("merge_conflicts", merge.getJSONArray("conflicts").length());
                if (merge.getJSONArray("conflicts").length() > 0)
                    result.put("warning", "Zuordnung gespeichert. Die Serieneinträge bleiben getrennt, "
                            + "weil ihre persönlichen Angaben oder Freigaben voneinander abweichen.");
            }
            return result;
        });
    }
}
