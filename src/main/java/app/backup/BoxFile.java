package app.backup;

public final class BoxFile extends BoxEntry {
}
