package cattura.kaltura;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class KalturaSessionConfig {
    private final String _url;
    private final String _applicationTokenId;
    private final String _applicationToken;
    private final String _secret;
    private final String _userId;
    private final int _partnerId;
    private final Duration _expiry;
    private final String _privileges;
    private final String _ks;

    /**
     * Create a configuration that will use the given application token to create sessions.
     */
    public static KalturaSessionConfig withApplicationToken(String url,
                                                            String applicationTokenId,
                                                            String applicationToken,
                                                            int partnerId) {
        // Only the token pair and partner id are set; secret, user, expiry, privileges and ks stay
        // null.
        return new KalturaSessionConfig(url, applicationTokenId, applicationToken, null, null, partnerId, null, null, null);
    }

    /**
     * Create a configuration that can be used with either a partner id and secret or user id and secret.
     */
    public static KalturaSessionConfig withSecret(String url,
                                                  String secret,
                                                  String userId,
                                                  int partnerId,
                                                  Duration expiry,
                                                  String privileges) {
        return new KalturaSessionConfig(url, null, null, secret, userId, partnerId, expiry, privileges, null);
    }

    /**
     * Create a configuration that will connect using the given KS value.
     */
    public static KalturaSessionConfig withKs(String url, String ks) {
        // Partner id is an int and cannot be null, so -1 is used; only url and ks are set.
        return new KalturaSessionConfig(url, null, null, null, null, -1, null, null, ks);
    }
}
