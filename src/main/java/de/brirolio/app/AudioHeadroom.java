/*
 * Maps an upper limit percentage and a pro flag to an optional preamp gain, returning null for
 * non-pro users or limits 1 and 2.
 */
package de.brirolio.app;

final class AudioHeadroom {
    private AudioHeadroom() {}

    // Returns null when no preamp adjustment applies
    static Float preamp(int upperLimitPercent, boolean pro) {
        if (!pro || upperLimitPercent == 1 || upperLimitPercent == 2) return null;
        if (upperLimitPercent == 5 || upperLimitPercent == 6) return 4f;
        return upperLimitPercent > 8 ? -6.1f : 0f;
    }
}
