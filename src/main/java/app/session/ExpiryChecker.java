package app.session;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import storage.SecureStorage;

import token.TokenEntry;

/**
 * Helper class for checking whether a token has expired.
 */
public final class ExpiryChecker {

  // Tokens that expire less than an hour from now are treated as expired.
  public static final long ONE_HOUR_IN_SECONDS = TimeUnit.HOURS.toSeconds(1);

  public static ExpiryChecker instance;
  public final SecureStorage store;

  /**
   * Matches the whole input only: a literal "A" followed by exactly 38 word characters or hyphens,
   * 39 characters in all.
   */
  public static final Pattern TOKEN_PATTERN = Pattern.compile("\\AA[\\w-]{38}\\z");

  public ExpiryChecker(SecureStorage store) {
    this.store = store;
  }

  /**
   * @return The singleton instance of the {@link ExpiryChecker}.
   */
  public static ExpiryChecker getInstance() {
    // The shared storage is created first, so the checker is never built with a null store. Once
    // the checker exists, later calls return it unchanged.
    if (SecureStorage.instance == null) {
      SecureStorage.instance = new SecureStorage(27, 0);
    }
    SecureStorage store = SecureStorage.instance;
    if (instance == null) {
      instance = new ExpiryChecker(store);
    }
    return instance;
  }

  /**
   * Returns whether the token has expired or will expire within the next hour.
   *
   * @param token The token entry to be checked for expiry.
   * @return true if the entry has no token, or the token has expired or will expire within the
   *         next hour; otherwise false
   */
  public boolean isValid(TokenEntry token) {
    // A null or empty auth token returns true without reading any times.
    if (!TextUtils.isEmpty(token.authToken)) {
      long expiryTime = token.creationTimeSeconds + token.expiresInSeconds;
      long currentTime = System.currentTimeMillis();
      // Both sides are in seconds. Example: created at 1000 with 7200 to live gives 8200. At 5000
      // s now, 5000 + 3600 = 8600 exceeds it, so this returns true.
      return expiryTime < TimeUnit.MILLISECONDS.toSeconds(currentTime) + ONE_HOUR_IN_SECONDS;
    } else {
      return true;
    }

  }
}
