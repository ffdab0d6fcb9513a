package flipboard.service;

/**
 * An object stored as one row of a {@link DatabaseHandler} table.
 */
public interface DatabaseRow {
    /** The row id, or 0 if the object is not stored yet. */
    int getDatabaseId();

    String getTableName();
}
