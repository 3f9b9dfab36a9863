/*
 * Reads Kaltura connection settings from JVM system properties when the class loads and builds two
 * session configurations from them: one signed with a secret, one with an application token.
 */
package cattura.kaltura.test;

import cattura.kaltura.KalturaSessionConfig;

import com.google.common.base.Splitter;

import java.time.Duration;
import java.util.List;

public class KalturaTestConfig {
  public static final String URL = System.getProperty("kaltura.url", "www.kaltura.com");
  public static final String USER_ID = System.getProperty("kaltura.userId", "");
  /**
   * Integer.parseInt throws NumberFormatException on a non-numeric value, which makes loading this
   * class fail.
   */
  public static final int PARTNER_ID = Integer.parseInt(System.getProperty("kaltura.partnerId", "-1"));
  public static final String SECRET = System.getProperty("kaltura.secret", "");
  public static final String PRIVILEGES = System.getProperty("kaltura.privileges", "disableentitlement");
  public static final String TOKEN_ID = System.getProperty("kaltura.tokenId", "");
  public static final String TOKEN = System.getProperty("kaltura.token", "");
  /**
   * A comma list such as "a, ,b" yields [a, b], and an unset property yields an empty list.
   */
  public static final List<String> TEST_ENTRY_IDS =
    Splitter.on(',').omitEmptyStrings().trimResults().splitToList(System.getProperty("kaltura.entryIds", ""));

  public static final KalturaSessionConfig CONFIG =
    KalturaSessionConfig.withSecret(URL, SECRET, USER_ID, PARTNER_ID, Duration.ofDays(1), "");
  public static final KalturaSessionConfig TOKEN_CONFIG =
    KalturaSessionConfig.withApplicationToken(URL, TOKEN_ID, TOKEN, PARTNER_ID);
}
