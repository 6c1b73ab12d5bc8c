/*
 * An IOException that carries a result status and an optional diagnostic object. MetadataBatch
 * reads both when a refresh fails.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONObject;

final class MetadataFailure extends IOException {
    final String status;
    final JSONObject diagnostic;
    MetadataFailure(String status, String message) { this(status, message, null); }
    MetadataFailure(String status, String message, JSONObject diagnostic) {
        super(message);
        this.status = status;
        this.diagnostic = diagnostic;
    }
}
