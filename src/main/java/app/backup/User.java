package app.backup;

/** A Box user (id and name). */
public final class User extends BoxObject {
}
