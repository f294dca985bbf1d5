package app.backup;

/** Default auto-update rule given to apps restored from a backup. */
final class MarketUpdates {
    enum AutoUpdateMode { ENABLED, DISABLED }
}
