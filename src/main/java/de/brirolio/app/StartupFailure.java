/*
 * Turns startup failures, either exceptions or JSON bodies without ok, into a small set of client
 * codes with German messages, all built by failure as objects with ok, code and error. The
 * Throwable checks walk the cause chain at most 16 levels deep, which also ends the scan on cyclic
 * chains.
 */
package de.brirolio.app;

import java.util.Set;

import org.json.JSONObject;

final class StartupFailure {
    static final String UPDATE_MESSAGE =
            "Update erforderlich. Bitte aktualisiere Brirolio, um deine Bibliothek zu öffnen.";

    /**
     * True when any cause within the first 16 levels is a Rejected with code
     * client_update_required.
     */
    static boolean requiresUpdate(Throwable failure) {
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof E2eeWire.Rejected rejected
                    && "client_update_required".equals(rejected.code)) return true;
        }
        return false;
    }

    static boolean historyPruned(Throwable failure) {
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof E2eeWire.Rejected rejected && "history_pruned".equals(rejected.code)) return true;
        }
        return false;
    }

    /**
     * Only GET on these three paths is accepted; any other method or path returns false.
     */
    static boolean accepts(String path, String method) {
        return "GET".equals(method) && Set.of(
                "/api/central/setup/status", "/api/central/profiles",
                "/api/local/library-entry").contains(path);
    }

    /**
     * The update check scans the whole chain first, so it wins over a nearer network or key
     * failure; after that the nearest matching cause decides, e.g. a NetworkUnavailable wrapping a
     * Rejected yields connection_unavailable.
     */
    static JSONObject response(Exception failure) {
        if (requiresUpdate(failure)) return failure("client_update_required");
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof ApiClient.NetworkUnavailable || current instanceof E2eeWire.Unavailable) {
                return failure("connection_unavailable");
            }
            if (current instanceof E2eeKeyStore.Failure keyFailure
                    && (keyFailure.code == E2eeKeyStore.Code.KEY_REQUIRED
                    || keyFailure.code == E2eeKeyStore.Code.RECOVERY_REQUIRED)) {
                return failure("device_unlock_required");
            }
            // A rejection goes through code, so an unknown server code still becomes
            // library_open_failed.
            if (current instanceof E2eeWire.Rejected rejected) return code(rejected.code);
        }
        return failure("library_open_failed");
    }

    static JSONObject response(JSONObject body) {
        // Successful bodies pass through unchanged; others keep only their mapped code.
        if (body.optBoolean("ok")) return body;
        return code(body.optString("code"));
    }

    private static JSONObject code(String code) {
        // Server codes collapse into four client codes, e.g. rekey_required and history_pruned
        // both ask to unlock the device, and anything unlisted falls back to library_open_failed.
        return failure(switch (code) {
            case "unauthorized", "forbidden" -> "device_access_unconfirmed";
            case "sync_authorization_required", "sync_authorization_invalid", "rekey_required",
                    "history_pruned" -> "device_unlock_required";
            case "client_update_required" -> "client_update_required";
            default -> "library_open_failed";
        });
    }

    private static JSONObject failure(String code) {
        String message = switch (code) {
            case "client_update_required" -> UPDATE_MESSAGE;
            case "connection_unavailable" -> "Brirolio ist momentan nicht erreichbar. "
                    + "Bitte prüfe deine Verbindung und versuche es erneut.";
            case "device_unlock_required" -> "Gib dieses Gerät für deinen Haushalt frei.";
            case "device_access_unconfirmed" -> "Die Gerätefreigabe konnte nicht bestätigt werden. "
                    + "Bitte versuche es erneut.";
            default -> "Die Bibliothek konnte nicht geöffnet werden. Bitte versuche es erneut.";
        };
        return Json.object("ok", false, "code", code, "error", message);
    }
}
