/*
 * Blocks the next library sync while any asset other than a repair_journal entry remains; an empty
 * list passes.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.List;

final class E2eeImagePolicy {
    static final String VERSION = "central-images-1";
    static final String RESTART = "Die begonnene Vorbereitung muss erneuert werden. Brich sie zuerst ab und bereite die Umstellung anschließend erneut vor. Deine Bibliothek bleibt erhalten.";

    static void requireWritable(List<E2eeAssets.Asset> assets) throws IOException {
        for (var asset : assets) {
            if (!asset.category().equals("repair_journal")) {
                throw new IOException("Die Bildverweise müssen vor dem nächsten Bibliotheksabgleich umgestellt werden. Der bisherige Bestand bleibt erhalten.");
            }
        }
    }

    private E2eeImagePolicy() {}
}
