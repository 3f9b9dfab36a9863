/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.string;

import java.security.SecureRandom;

public final class StringUtilities {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtilities() {
    }

    public static String createRandomString(final int length) {
        final StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            result.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return result.toString();
    }

    /**
     * The text without markup tags, with {@code -} in place of every character that is not a letter, a digit,
     * {@code _} or {@code -}.
     */
    public static String createSafeID(final String text) {
        return text.replaceAll("<[^>]*>", "-").replaceAll("[^\\p{L}\\p{N}_-]", "-");
    }
}
