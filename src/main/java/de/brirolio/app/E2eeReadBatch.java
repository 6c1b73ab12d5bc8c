/*
 * Fetches commits or encrypted objects by id through a transport in pages, checking each response
 * strictly against the request before passing it on. The ids are validated first, then the
 * still-pending suffix is requested repeatedly; the server may answer fewer items than asked, and
 * the next request starts where the last one stopped. Capabilities may be shared between readers;
 * once a kind is marked unavailable, reads of that kind return without calling the transport.
 */
package de.brirolio.app;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/// Bounded batch reads of commits and objects.
///
/// A 503 `feature_unavailable` rejection marks the batch route as unavailable;
/// every other rejection and every malformed response is rethrown.
final class E2eeReadBatch {
	/**
	 * Per kind: route, request field, response item field, response remaining field and the most
	 * ids one read accepts.
	 */
	enum Kind {
		COMMITS("/commits/read-batch", "revisions", "commits", "remaining_revisions",
				32),
		OBJECTS("/blobs/get-batch", "object_ids", "objects", "remaining_object_ids",
				32);

		final String path, input, items, remaining;
		final int limit;
		Kind(String path, String input, String items, String remaining, int limit) {
			this.path = path;
			this.input = input;
			this.items = items;
			this.remaining = remaining;
			this.limit = limit;
		}
	}

	static final class Capabilities {
		private final Set<Kind> unavailable = EnumSet.noneOf(Kind.class);
		synchronized boolean available(Kind kind) { return !unavailable.contains(kind); }
		synchronized void unavailable(Kind kind) { unavailable.add(kind); }
	}

	private final E2eeSync.Transport transport;
	final Capabilities capabilities;
	E2eeReadBatch(E2eeSync.Transport transport, Capabilities capabilities) {
		this.transport = transport; this.capabilities = capabilities;
	}

	/// Receives each validated page together with its absolute start offset
	/// in the requested list.
	interface Page { void accept(int start, List<JSONObject> values) throws Exception; }

	/// Returns how many identifiers were delivered to the sink before the list
	/// ended or the batch route turned out to be unavailable.
	int read(Kind kind, List<String> ids, Page sink) throws Exception {
		// Empty lists, lists over the limit and lists with duplicates are rejected before any
		// call.
		if (ids.isEmpty() || ids.size() > kind.limit || new HashSet<>(ids).size() != ids.size())
			throw E2eeJson.invalid();
		long previousCommit = 0L;
		for (String id : ids) {
			if (kind == Kind.COMMITS) {
				// Commit ids must be counters in strictly increasing order: 5, 7, 9 passes, while
				// 5, 5 or 7, 5 is rejected.
				if (!E2eeLibraryData.counter(id, false) || Long.parseLong(id) <= previousCommit)
					throw E2eeJson.invalid();
				previousCommit = Long.parseLong(id);
			} else {
				// Object ids must be exactly 32 lowercase hex characters.
				if (id == null || !id.matches("[0-9a-f]{32}")) throw E2eeJson.invalid();
			}
		}
		int requested = 0;
		// Stops once every id is delivered or the kind has been marked unavailable, possibly by
		// another reader.
		while (requested < ids.size() && capabilities.available(kind)) {
			var pending = ids.subList(requested, ids.size());
			final JSONObject response;
			try {
				response = transport.call(kind.path,
						Json.object(kind.input, new JSONArray(pending)), null);
			} catch (E2eeWire.Rejected rejected) {
				// Only this exact status and code mark the route unavailable; the count delivered
				// so far is returned.
				if (rejected.httpStatus == 503 && rejected.code.equals("feature_unavailable")) {
					capabilities.unavailable(kind); return requested;
				}
				throw rejected;
			}
			// Responses larger than 3,145,728 bytes are rejected.
			if (E2eeSnapshot.bytes(response).length > 3_145_728)
				throw E2eeJson.invalid();
			E2eeLibraryData.exact(response, Set.of("ok", kind.items, kind.remaining));
			if (!Boolean.TRUE.equals(response.opt("ok")))
				throw E2eeJson.invalid();
			JSONArray found = response.getJSONArray(kind.items);
			JSONArray rest = response.getJSONArray(kind.remaining);
			// At least one item must come back, and remaining must be exactly the rest: with 10
			// pending and 4 found, rest holds pending ids 4 to 9 in order.
			if (found.length() < 1 || found.length() > pending.size()
					|| rest.length() != pending.size() - found.length())
				throw E2eeJson.invalid();
			for (int offset = 0; offset < rest.length(); offset++) {
				Object id = rest.get(offset);
				if (!(id instanceof String text)
						|| !text.equals(pending.get(found.length() + offset)))
					throw E2eeJson.invalid();
			}
			var accepted = new ArrayList<JSONObject>();
			// Found items correspond to pending ids by position, and both outer and inner ids must
			// match.
			for (int offset = 0; offset < found.length(); offset++) {
				JSONObject current = found.getJSONObject(offset);
				String requestedId = pending.get(offset);
				if (kind == Kind.COMMITS) {
					E2eeLibraryData.exact(current, Set.of("receipt", "manifest"));
					JSONObject receipt = current.getJSONObject("receipt");
					JSONObject manifest = current.getJSONObject("manifest");
					if (!requestedId.equals(E2eeJson.string(receipt, "revision"))
							|| !requestedId.equals(E2eeJson.string(
							manifest.getJSONObject("context"), "revision")))
						throw E2eeJson.invalid();
					accepted.add(Json.object("ok", true, "receipt", receipt,
							"manifest", manifest));
				} else {
					E2eeLibraryData.exact(current, Set.of("object_id", "envelope", "dependencies"));
					JSONObject envelope = current.getJSONObject("envelope");
					if (!requestedId.equals(E2eeJson.string(current, "object_id"))
							|| !requestedId.equals(E2eeJson.string(
							envelope.getJSONObject("context"), "object_id")))
						throw E2eeJson.invalid();
					accepted.add(Json.object("ok", true, "envelope", envelope,
							"dependencies", current.getJSONArray("dependencies")));
				}
			}
			// The start offset is the absolute index in ids: a first page of 4 starts at 0 and the
			// next at 4.
			sink.accept(requested, List.copyOf(accepted));
			requested += found.length();
		}
		// Equals ids.size() when all pages arrived, and less when the route became unavailable
		// partway.
		return requested;
	}
}
