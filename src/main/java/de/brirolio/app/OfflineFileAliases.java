/*
 * Resolves offline file ids against the stored file entries, using an alias table when the id
 * itself is absent, and picks which entry supplies progress for a file whose canonical id differs
 * from its own.
 */
package de.brirolio.app;

import java.util.Map;

import org.json.JSONObject;

final class OfflineFileAliases {
  /**
   * Returns id when it is stored directly. Otherwise the alias must point to a stored target with
   * the same non-empty item_id and relative_path, and, if expectedItem names an item_id, that
   * item_id as well. Any other case returns "".
   */
  static String binding(
      String id,
      JSONObject expectedItem,
      Map<String, JSONObject> files,
      JSONObject aliases) {
    if (files.containsKey(id)) return id;
    JSONObject alias = aliases == null ? null : aliases.optJSONObject(id);
    if (alias == null) return "";
    String canonical = alias.optString("file_id");
    String canonicalItem = alias.optString("item_id");
    JSONObject target = files.get(canonical);
    boolean identityClosed = target != null
        && !canonicalItem.isEmpty()
        && canonicalItem.equals(target.optString("item_id"))
        && alias.optString("relative_path").equals(target.optString("relative_path"));
    if (!identityClosed) return "";
    return expectedItem == null
            || expectedItem.optString("item_id").isEmpty()
            || canonicalItem.equals(expectedItem.optString("item_id"))
        ? canonical
        : "";
  }

  static String revision(JSONObject file) {
    String current = file.optString("local_revision");
    // Without a local_revision, the whole JSON text prefixed with "legacy:" serves as the
    // revision, so a change to any field counts as a new revision.
    return current.isEmpty() ? "legacy:" + file.toString() : current;
  }

  /**
   * Returns the entry stored under the file's own id while it differs from the canonical id and
   * has not been resolved at its current revision; otherwise returns null.
   */
  static JSONObject unresolved(JSONObject file, JSONObject files) {
    String id = file.optString("file_id");
    String canonical = file.optString("canonical_file_id", id);
    JSONObject target = files.optJSONObject(id);
    if (id.equals(canonical) || target == null) return null;
    // The alias stays resolved only while the recorded revision matches the
    // entry's current revision.
    if (file.has("resolved_alias_revision")
        && file.optString("resolved_alias_revision").equals(revision(target))) {
      return null;
    }
    return target;
  }

  /**
   * An unresolved own-id entry takes precedence; otherwise the entry under the canonical id, or
   * under file_id when no canonical id is set.
   */
  static JSONObject progress(JSONObject file, JSONObject files) {
    JSONObject unresolved = unresolved(file, files);
    if (unresolved != null) return unresolved;
    return files.optJSONObject(
        file.optString("canonical_file_id", file.optString("file_id")));
  }
}
