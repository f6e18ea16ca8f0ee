package app.account.ui;

/**
 * The screen that holds the account rows. Every user casts it to MainActivity.
 */
public interface Host {
}
