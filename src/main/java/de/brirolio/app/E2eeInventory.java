/*
 * Serves a device's technical file analysis for one household library. state lists a source's
 * files, sorted by path, with size, mtime and probe version. status counts, per source, the files
 * whose metadata MediaMetadata.complete accepts. metadata takes a batch of probe reports and
 * validates each one against the stored file. It merges accepted reports into the file's metadata
 * and marks the linked unmatched movies. After the domain transaction returns, it asks the
 * optional matching service to retry those items.
 */
package de.brirolio.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeInventory {
  private final E2eeDomain domain;
  private final E2eeMatching matching;

  E2eeInventory(E2eeDomain domain) {
    // Without a matching service, the metadata response keeps matched at 0.
    this(domain, null);
  }

  E2eeInventory(E2eeDomain domain, E2eeMatching matching) {
    this.domain = domain;
    this.matching = matching;
  }

  private static JSONObject metadata(E2eeLibraryData.Row row) throws IOException {
    return E2eeJson.object(row.get("metadata"), 64 * 1048576);
  }

  /**
   * Accepts only finite, non-negative numbers. Going through toString keeps the printed digits, so
   * a Double 1.5 becomes 1.5 and not its binary expansion.
   */
  static BigDecimal decimal(Object value) throws IOException {
    if (value instanceof Number number && Double.isFinite(number.doubleValue())) try {
      BigDecimal decimal = new BigDecimal(number.toString());
      if (decimal.signum() < 0) throw E2eeJson.invalid();
      return decimal;
    } catch (NumberFormatException exception) {
      throw E2eeJson.invalid();
    }
    throw E2eeJson.invalid();
  }

  /**
   * Only integral JSON number types are allowed. A bit length above 63 rejects anything beyond
   * Long.MAX_VALUE, so 2^63 (bit length 64) fails. The result is the plain decimal string.
   */
  static String size(Object value) throws IOException {
    if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof BigInteger))
      throw E2eeJson.invalid();
    BigInteger integer = new BigInteger(value.toString());
    if (integer.signum() < 0 || integer.bitLength() > 63) throw E2eeJson.invalid();
    return integer.toString();
  }

  JSONObject state(String key, String sourceId) throws Exception {
    // The source must exist in this household before any files are listed. Only files whose
    // source_id equals sourceId are emitted, and a missing probe version reports as 0 through
    // optInt.
    return domain.read(key, true, (data, row) -> {
      if (data.find("sources", List.of(data.household, sourceId)) == null)
        throw new IOException("Medienquelle unbekannt.");
      JSONArray files = new JSONArray();
      List<E2eeLibraryData.Row> rows = data.rows("files");
      rows.sort(Comparator.comparing(item -> item.get("relative_path")));
      for (E2eeLibraryData.Row file : rows)
        if (sourceId.equals(file.get("source_id"))) files.put(Json.object("relative_path",
            file.get("relative_path"), "size", new BigInteger(file.get("size")), "mtime",
            new BigDecimal(file.get("mtime")), "technical_probe_version",
            metadata(file).optInt("technical_probe_version")));
      return Json.object("ok", true, "files", files);
    });
  }

  JSONObject status(String key) throws Exception {
    return domain.read(key, true, (data, row) -> {
      JSONArray log = new JSONArray();
      // Every file row is scanned once per source. current becomes the first source's line that
      // still has unanalysed files.
      int total = 0;
      int done = 0;
      String current = "";
      for (E2eeLibraryData.Row source : data.rows("sources")) {
        int sourceTotal = 0;
        int sourceDone = 0;
        for (E2eeLibraryData.Row file : data.rows("files"))
          if (source.get("id").equals(file.get("source_id"))) {
            sourceTotal += 1;
            if (MediaMetadata.complete(metadata(file))) sourceDone += 1;
          }
        total += sourceTotal;
        done += sourceDone;
        String line = source.get("name") + ": " + sourceDone + " von " + sourceTotal
            + " Dateien analysiert";
        log.put(line);
        if (current.isEmpty() && sourceDone < sourceTotal) current = line;
      }
      // done >= total also holds for an empty library, which is then reported as finished at 100.
      String phase = done >= total ? "Technische Dateianalyse abgeschlossen"
          : "Technische Dateianalyse wartet auf den nächsten Prüflauf";
      // done is widened to long before multiplying, so done * 100 cannot overflow an int. For
      // example, 3 of 7 files gives 300 / 7 = 42.
      return Json.object("ok", true, "running", false, "phase", phase, "message", phase, "current",
          current, "total", total, "done", done, "remaining", Math.max(0, total - done),
          "progress", total == 0 ? 100 : (int) ((long) done * 100 / total), "log", log,
          "device_active", true);
    });
  }

  JSONObject metadata(String key, JSONObject body) throws Exception {
    JSONArray files = body.optJSONArray("files");
    // Batch shape is checked before the transaction: at most 50 entries, each a JSON object.
    if (files == null || files.length() > 50) throw E2eeJson.invalid();
    for (int index = 0; index < files.length(); index += 1)
      if (files.optJSONObject(index) == null) throw E2eeJson.invalid();
    // Collects linked item ids, sorted and without duplicates, for the matching retry after the
    // transaction.
    Set<String> itemIds = new TreeSet<>();
    JSONObject response = domain.perform(key, "metadata", true, (data, row, reads) -> {
      String sourceId = E2eeJson.string(body, "source_id");
      E2eeLibraryData.Row source =
          data.find("sources", List.of(data.household, sourceId));
      if (source == null) throw new IOException("Medienquelle unbekannt.");
      reads.guard("sources", source);
      int updated = 0;
      int ignored = 0;
      for (int index = 0; index < files.length(); index += 1) {
        JSONObject item = files.getJSONObject(index);
        String relative;
        String fileSize;
        BigDecimal mtime;
        JSONObject probe;
        E2eeLibraryData.Row file;
        // Any IOException or NumberFormatException while validating one report counts that file as
        // ignored and moves on, so the rest of the batch still applies. A probe must carry an
        // Integer version of at least 1, be complete, and serialize to at most 20,000 UTF-8 bytes.
        try {
          relative = RelocationFiles
              .relative(E2eeJson.string(item, "relative_path"));
          fileSize = size(item.opt("size"));
          mtime = decimal(item.opt("mtime"));
          probe = item.optJSONObject("metadata");
          if (probe == null) throw E2eeJson.invalid();
          Object probeVersion = probe.opt("technical_probe_version");
          if (!(probeVersion instanceof Integer) || (int) probeVersion < 1
              || !MediaMetadata.complete(probe)
              || probe.toString().getBytes(StandardCharsets.UTF_8).length
                  > 20_000)
            throw E2eeJson.invalid();
          file = E2eeHistory.find(data, "files", Map.of("source_id", sourceId, "path_hash",
              E2eeHistory.pathHash(relative)));
          // The reported file must still match the stored one in path, size and mtime
          if (file == null || !E2eeHistory.pathHash(file.get("relative_path"))
              .equals(E2eeHistory.pathHash(relative))
              || !new BigInteger(file.get("size")).equals(new BigInteger(fileSize))
              || new BigDecimal(file.get("mtime")).subtract(mtime).abs()
                  .compareTo(new BigDecimal(".01")) >= 0)
            throw E2eeJson.invalid();
        } catch (IOException | NumberFormatException exception) {
          ignored += 1;
          continue;
        }
        // From here on, failures are not caught, so an oversized merge aborts the whole call
        // rather than counting as ignored.
        JSONObject values = MediaMetadata.merge(metadata(file), probe);
        // The stored version is the larger of the probe's version and the merged object's.
        values.put("technical_probe_version", Math.max(probe.optInt("technical_probe_version"),
            values.optInt("technical_probe_version")));
        if (values.toString().getBytes(StandardCharsets.UTF_8).length
            > 64 * 1048576)
          throw E2eeJson.invalid();
        // Called with the file row as loaded, before data.put overwrites its metadata.
        E2eeMetadataHistory.preserve(domain, data, row, reads, file, values.toString());
        data.put("files", Map.of("household_id", data.household, "id", file.get("id"), "metadata",
            values.toString()));
        updated += 1;
        E2eeLibraryData.Row linked =
            data.find("items", List.of(data.household, file.get("item_id")));
        String title = E2eeMatching.clean(probe.optString("container_title", ""));
        // Only movie items not yet flagged as matched qualify, and only when the cleaned container
        // title is not generic. They get matching_parser_version 6 together with the
        // auto_match_attempted and auto_match_query key set, and their ids are queued for retry.
        if (linked != null && linked.get("kind").equals("movie")
            && !E2eeProfiles.flag(linked.get("matched")) && !E2eeMatching.generic(title)) {
          E2eeAdmin.editMetadata(data, linked,
              Map.of("matching_parser_version", Integer.valueOf(6)),
              Set.of("auto_match_attempted", "auto_match_query"), domain.now());
          itemIds.add(linked.get("id"));
        }
      }
      // matched is 0 here and is filled in after perform returns, when a matching service exists.
      return Json.object("ok", true, "result",
          Json.object("source_id", sourceId, "updated", updated, "ignored", ignored, "matched", 0));
    });
    // The retry runs outside the perform callback, on the sorted ids gathered inside it.
    if (matching != null)
      response.getJSONObject("result").put("matched",
          matching.retry(key, new ArrayList<>(itemIds), true));
    return response;
  }
}
