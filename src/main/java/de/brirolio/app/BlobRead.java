/*
 * Carries an index with the JSON response or exception of one read.
 */
package de.brirolio.app;

import org.json.JSONObject;

record BlobRead(int index, JSONObject response, Exception failure) {}
