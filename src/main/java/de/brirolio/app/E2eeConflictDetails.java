/*
 * Turns the changes in a pending sync request into German lines for the user, each saying what the
 * change would do and, for some columns, what the stored value is now. describe walks
 * request.changes and turns each change's before, after and current value arrays into column-name
 * maps with row. It names the affected object with subject and formats each value with value. A
 * LinkedHashSet keeps lines in first-seen order and drops exact duplicates. If no line results,
 * one generic explanation is returned instead.
 */
package de.brirolio.app;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Readable descriptions of pending changes that conflict with the current library state. */
final class E2eeConflictDetails {
  private E2eeConflictDetails() {
  }

  /**
   * Each change needs "table" and "key"; "before" and "after" are optional. A missing "after"
   * yields an empty map, which is read as a deletion.
   */
  static JSONArray describe(E2eeLibraryData data,
      JSONObject request) throws Exception {
    var items = new LinkedHashSet<String>();
    var changes = request.getJSONArray("changes");
    for (var i = 0; i < changes.length(); i++) {
      var change = changes.getJSONObject(i);
      var table = change.getString("table");
      var columns = data.columns(table);
      var before = row(columns, change.optJSONArray("before"));
      var intended = row(columns, change.optJSONArray("after"));
      // Changes whose before and after maps are equal, including both absent, add no line.
      if (before.equals(intended)) continue;
      var current = data.find(table,
          E2eeLibraryData.strings(change.getJSONArray("key")));
      // A current row that is no longer found becomes an empty map, so its values show as "nein"
      // or "nicht gesetzt".
      var currentRow = current == null
          ? Map.<String, String>of()
          : row(columns, current.values());
      // For a deletion the intended map is empty, so the object is named from its before row.
      var title = subject(data, table, intended.isEmpty() ? before : intended);
      var favorites = Set.of("item_state", "file_state");
      if (favorites.contains(table)) {
        // Only these three columns are compared. A change to any other state column adds nothing
        // in this branch.
        for (var column : List.of("favorite", "watched", "position_ms")) {
          if (!Objects.equals(before.get(column), intended.get(column))) items.add(
              title + " · " + switch (column) {
                case "favorite" -> "Meine Liste";
                case "watched" -> "Gesehen";
                default -> "Wiedergabeposition";
              } + ": deine Änderung " + value(column, intended.get(column))
                  + ", inzwischen " + value(column, currentRow.get(column))
          );
        }
      } else if (table.equals("profiles")) {
        for (var column : List.of("name", "is_admin", "is_child", "age_limit")) {
          if (!Objects.equals(before.get(column), intended.get(column))) items.add(
              title + " · " + switch (column) {
                case "name" -> "Name";
                case "is_admin" -> "Verwaltungsrecht";
                case "is_child" -> "Kinderprofil";
                default -> "Altersfreigabe";
              } + ": deine Änderung " + value(column, intended.get(column))
                  + ", inzwischen " + value(column, currentRow.get(column))
          );
        }
        // A PIN change is reported without showing either hash.
        if (!Objects.equals(before.get("pin_hash"), intended.get("pin_hash"))) {
          items.add(title + " · PIN ändern");
        }
        // A removed profile also gets a line for each listed column whose before value was set,
        // because every intended value is null.
        if (intended.isEmpty()) items.add(title + " · Profil entfernen");
      } else if (table.equals("item_access")) {
        // item_access always adds one line, even when "allowed" itself did not change.
        items.add(title + " · Freigabe: deine Änderung "
            + value("allowed", intended.get("allowed")) + ", inzwischen "
            + value("allowed", currentRow.get("allowed")));
      } else if (table.equals("items")) {
        items.add(title + " · " + (intended.isEmpty()
            ? "Titel aus der Bibliothek entfernen" : "Titelangaben ändern"));
      } else if (table.equals("files")) {
        items.add(title + " · " + (intended.isEmpty()
            ? "Dateizuordnung entfernen" : "Dateizuordnung ändern"));
      } else if (table.equals("sources")) {
        items.add(title + " · " + (intended.isEmpty()
            ? "Medienquelle entfernen" : "Medienquelle ändern"));
      } else if (table.equals("settings")) {
        // The key comes from the after row, then the before row, then "". The first matching
        // prefix or name picks the label.
        var key = intended.getOrDefault("setting_key", before.getOrDefault("setting_key", ""));
        var label = key.startsWith("nas_connection:") ? "NAS-Anmeldung"
            : key.startsWith("history_reset_generation:")
                ? "Wiedergabeverlauf zurücksetzen"
                : key.startsWith("home_preferences:") ? "Startseite"
                    : key.startsWith("collection") ? "Filmreihen"
                    : key.equals("language") ? "Sprache"
                    : key.equals("min_size_mb") ? "Mindestgröße" : "Einstellungen";
        // Only language and min_size_mb show both values. Other settings add a bare "… ändern"
        // line, so several keys with the same prefix collapse into one line in the set.
        items.add(Set.of("language", "min_size_mb").contains(key)
            ? label + ": deine Änderung " + value("text", intended.get("setting_value"))
                + ", inzwischen " + value("text", currentRow.get("setting_value"))
            : label + " ändern");
      } else if (table.equals("season_playback_settings")) {
        items.add(title + " · Staffel-Wiedergabeeinstellungen ändern");
      } else if (table.equals("home_dismissals")) {
        items.add(title + " · Auf der Startseite ausblenden");
      }
    }
    // The fallback also covers changes that produced no line, such as equal before/after or tables
    // not listed above.
    if (items.isEmpty()) items.add("Die ausstehende Änderung kann wegen geänderter "
        + "Freigaben oder eines zurückgesetzten Verlaufs nicht übernommen werden.");
    return new JSONArray(items);
  }

  /**
   * Values are matched to column names by position. A null array yields an empty map, which
   * describe treats as absent or deleted. JSON null becomes Java null.
   */
  private static Map<String, String> row(List<String> columns, JSONArray values) {
    var row = new LinkedHashMap<String, String>();
    if (values != null) {
      for (var i = 0; i < columns.size(); i++) {
        row.put(columns.get(i), values.isNull(i) ? null : values.optString(i));
      }
    }
    return row;
  }

  /**
   * Other tables resolve an item from "id" (items) or "item_id", falling back to the file's
   * item_id. The title comes from the item row, else from the row itself, and a blank title
   * becomes "Betroffener Titel". A file with season 2 and episode 5 adds " · Staffel 2, Folge 5".
   */
  private static String subject(E2eeLibraryData data, String table,
      Map<String, String> row) throws Exception {
    if (table.equals("profiles")) return value("name", row.get("name"));
    if (table.equals("sources")) {
      return "Medienquelle „" + value("text", row.get("name")) + "“";
    }
    var itemId = table.equals("items")
        ? row.get("id") : row.get("item_id");
    var file = row.get("file_id") == null
        ? null
        : data.find("files", List.of(data.household, row.get("file_id")));
    if (itemId == null && file != null) itemId = file.get("item_id");
    var item = itemId == null ? null : data.find("items", List.of(data.household, itemId));
    var title = item == null ? row.get("title") : item.get("title");
    var result = title == null || title.isBlank()
        ? "Betroffener Titel" : "„" + value("text", title) + "“";
    if (file != null && file.get("season") != null && file.get("episode") != null) {
      result += " · Staffel " + file.get("season") + ", Folge " + file.get("episode");
    }
    return result;
  }

  /**
   * Flag columns show "ja" only for "1"; null and any other value show "nein". position_ms turns
   * milliseconds into m:ss without hours: "125000" gives "2:05" and "3725000" gives "62:05". Other
   * text has control characters replaced by spaces and is cut to 157 characters plus "…" when
   * longer than 160.
   */
  private static String value(String column, String value) {
    if (Set.of("favorite", "watched", "allowed", "is_admin", "is_child").contains(column)) {
      return "1".equals(value) ? "ja" : "nein";
    }
    if (value == null) return "nicht gesetzt";
    if (column.equals("position_ms")) {
      try {
        var seconds = Long.parseLong(value) / 1_000;
        return String.format(Locale.ROOT, "%d:%02d",
            seconds / 60, seconds % 60);
      } catch (NumberFormatException error) {
        return "nicht verfügbar";
      }
    }
    var clean = value.replaceAll("[\\p{Cntrl}]", " ");
    return clean.length() > 160 ? clean.substring(0, 157) + "…" : clean;
  }
}
