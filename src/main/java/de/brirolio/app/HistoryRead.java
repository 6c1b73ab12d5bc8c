package de.brirolio.app;

import java.util.List;

/**
 * Carries an index with the root references or exception of one read.
 */
record HistoryRead(int index, List<E2eeObjects.Reference> roots, Exception failure) {}
