/*
 * Tests KalturaPlugin as a factory, and the publisher it makes, against one KalturaServer per
 * class. It covers which configurations verify, the options form, how make reads the URL and the
 * timeout and reports bad configurations, settings migration, credential checks, and category and
 * user lookups. Helpers build JSON configurations, load the plug-in with system and user settings
 * injected as a host would, and read the made publisher's URL from its private config by
 * reflection. The static server, ADMIN_SECRET and the helpers are package-visible so
 * KalturaPublisherTest can reuse them.
 */
package cattura.publishing.kaltura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.kaltura.KalturaClient;
import cattura.publishing.kaltura.integration.vos.User;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.share.processor.Processor;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.kaltura.KalturaServer;

class KalturaPluginTest {
    static final String ADMIN_SECRET = "a1q6o5z4i6s9t8h7e7y4p6728";
    static KalturaServer server;

    /**
     * JUnit makes a new test instance for each test method by default, so every test gets a fresh
     * plug-in with no settings injected.
     */
    private final KalturaPlugin _plugin = new KalturaPlugin();

    @BeforeAll
    static void startServer() throws Exception {
        server = KalturaServer.start(0, Path.of("../stubs/accounts.json"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static StringMimeType config(final String json) {
        return new StringMimeType(json, "application/json");
    }

    /**
     * A config for the stand-in server, its URL without a scheme, with the given JSON members added.
     */
    static StringMimeType serverConfig(final String members) {
        // Without the scheme, make must supply it, and makeGivesPublisherForGoodConfig checks that
        // the URL comes back equal to the server's; members is spliced in after the secret, so it
        // must be empty or start with a comma.
        return config("{\"url\":\"" + server.getUrl().replace("http://", "") + "\",\"partnerID\":\"1001\",\"userID\":\"admin\","
                + "\"secret\":\"" + ADMIN_SECRET + "\"" + members + "}");
    }

    /**
     * The plug-in as the host loads it, its settings injected where the annotations ask.
     */
    static KalturaPlugin plugin(final Map<String, ?> system, final Map<String, ?> user) throws Exception {
        final KalturaPlugin plugin = new KalturaPlugin();
        // Every declared field is made accessible, but only those annotated for system or user
        // settings are set, each to its map wrapped in Settings.Default.
        for (final Field field : KalturaPlugin.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(Processor.Factory.Inject.SystemSettings.class)) {
                field.set(plugin, new Settings.Default(system));
            } else if (field.isAnnotationPresent(Processor.Factory.Inject.UserSettings.class)) {
                field.set(plugin, new Settings.Default(user));
            }
        }
        return plugin;
    }

    static KalturaPlugin.KalturaPublisher publisher(final KalturaPlugin plugin, final String members) {
        // The cast throws ClassCastException if the configuration does not make a
        // KalturaPublisher, which fails the test at once.
        return (KalturaPlugin.KalturaPublisher) plugin.make(serverConfig(members));
    }

    private static String url(final Processor publisher) throws Exception {
        // _config is private, so its type and its getUrl method are reached by reflection to see
        // the URL that make settled on.
        final Field config = KalturaPlugin.KalturaPublisher.class.getDeclaredField("_config");
        config.setAccessible(true);
        final Method getUrl = config.getType().getDeclaredMethod("getUrl");
        getUrl.setAccessible(true);
        return (String) getUrl.invoke(config.get(publisher));
    }

    @Test
    void verifyNeedsPartnerAndSecretOrApplicationToken() {
        // partnerID with a secret, or partnerID with both application token fields, verifies; a
        // configuration missing the partner, or giving one token field alone, does not, and null
        // is refused.
        assertTrue(_plugin.verify(config("{\"partnerID\":\"1001\",\"userID\":\"admin\",\"secret\":\"s\"}")));
        assertTrue(_plugin.verify(config("{\"partnerID\":\"1001\",\"applicationToken\":\"t\",\"applicationTokenID\":\"1_t\"}")));
        assertFalse(_plugin.verify(config("{\"userID\":\"admin\",\"secret\":\"s\"}")));
        assertFalse(_plugin.verify(config("{\"partnerID\":\"1001\",\"applicationToken\":\"t\"}")));
        assertFalse(_plugin.verify(null));
    }

    @Test
    void optionsFormHoldsEveryKeyWithItsDefault() throws Exception {
        final Map<String, Map<String, Object>> options = JSON.JSON.parse(_plugin.getOptions().get().getContent(), Map.class).getOrRethrow();

        // Fifteen keys, each describing one form field; the defaults of privileges and url and the
        // numeric format of segmentLimit are spot-checked.
        assertEquals(15, options.size());
        assertEquals("disableentitlement", options.get("privileges").get("defaultValue"));
        assertEquals("http://www.kaltura.com/", options.get("url").get("defaultValue"));
        assertEquals("NUMERIC", options.get("segmentLimit").get("format"));
    }

    @Test
    void makeGivesPublisherForGoodConfig() throws Exception {
        assertEquals("Kaltura", _plugin.getName());
        assertEquals(Processor.TYPE.INTEGRATION, _plugin.getType());

        final Processor publisher = _plugin.make(serverConfig(""));
        assertInstanceOf(KalturaPlugin.KalturaPublisher.class, publisher);
        assertEquals(server.getUrl(), url(publisher));
        // A fresh publisher has no status type until it runs, and its base timeout defaults to one
        // day, 86,400,000 ms.
        assertNull(publisher.getStatus().getType());
        assertEquals(Duration.ofDays(1).toMillis(), ((KalturaPlugin.KalturaPublisher) publisher).getBaseTimeout());
    }

    @Test
    void makeRules() throws Exception {
        // a config that fails verify, or does not read into the plug-in's config, makes the INVALID processor
        assertEquals(Processor.STATUS.TYPE.FAILED, _plugin.make(config("{\"secret\":\"s\"}")).getStatus().getType());
        // A non-numeric segmentLimit passes verify but fails to read into the config, and it also
        // yields a FAILED processor.
        assertEquals(Processor.STATUS.TYPE.FAILED, _plugin.make(serverConfig(",\"segmentLimit\":\"many\"")).getStatus().getType());

        assertEquals("http://www.kaltura.com/api", url(_plugin.make(config("{\"url\":\"kaltura.com/api\",\"partnerID\":\"1\",\"userID\":\"u\",\"secret\":\"s\"}"))));
        assertEquals("https://www.kaltura.com/", url(_plugin.make(config("{\"partnerID\":\"1\",\"userID\":\"u\",\"secret\":\"s\"}"))));
        assertEquals("https://media.example.org", url(_plugin.make(config("{\"url\":\"https://media.example.org\",\"partnerID\":\"1\",\"userID\":\"u\",\"secret\":\"s\"}"))));

        // The timeout system setting may be text, with 2 hours read as 7,200,000 ms, or a bare
        // number taken as milliseconds.
        assertEquals(Duration.ofHours(2).toMillis(), publisher(plugin(Map.of("timeout", "2 hours"), Map.of()), "").getBaseTimeout());
        assertEquals(1500, publisher(plugin(Map.of("timeout", 1500), Map.of()), "").getBaseTimeout());
    }

    @Test
    void migrateMovesUploadSettingsOutOfSystemSettings() throws Exception {
        final KalturaPlugin plugin = plugin(Map.of("chunk-size", 4096, "upload-attempts", "3", "upload-attempts-per-chunk", 7, "timeout", 100), Map.of());

        // The upload settings leave the system settings, and the text 3 comes back as the number
        // 3. A second call finds nothing left, while timeout stays behind and still sets the base
        // timeout.
        assertEquals(Map.of("chunk-size", 4096, "upload-attempts", 3, "upload-attempts-per-chunk", 7), plugin.migrateSettings());
        assertEquals(Map.of(), plugin.migrateSettings());
        assertEquals(100, publisher(plugin, "").getBaseTimeout());
    }

    @Test
    void verifyCredentials() throws Exception {
        // A KS opened directly serves as the second credential form, next to the secret and the
        // application token.
        final String ks = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl()).getSessionId();

        assertTrue(publisher(_plugin, "").verifyCredentials().isSuccess());
        assertTrue(publisher(_plugin, ",\"ks\":\"" + ks + "\"").verifyCredentials().isSuccess());
        assertTrue(publisher(_plugin, ",\"applicationTokenID\":\"1_md5token\",\"applicationToken\":\"3e5a7c9b1d2f4a6c8e0b1d3f5a7c9e2d\"")
                .verifyCredentials().isSuccess());
    }

    @Test
    void verifyCredentialsFailures() throws Exception {
        // These configurations come from text replacement in the server configuration, changing
        // only the secret and then only the partner ID.
        final AuthenticationResult wrongSecret = ((KalturaPlugin.KalturaPublisher) _plugin.make(config(serverConfig("").getContent()
                .replace(ADMIN_SECRET, "wrong")))).verifyCredentials();
        assertFalse(wrongSecret.isSuccess());
        assertTrue(wrongSecret.getMessage().startsWith("[START_SESSION_ERROR]"));

        final AuthenticationResult badPartner = ((KalturaPlugin.KalturaPublisher) _plugin.make(config(serverConfig("").getContent()
                .replace("\"1001\"", "\"abc\"")))).verifyCredentials();
        // A non-numeric partner ID fails with exactly this message.
        assertEquals(AuthenticationResult.failure("Partner ID must be numeric!"), badPartner);

        // with log-ks, the session key is logged
        final List<String> logged = new ArrayList<>();
        final Logger logger = Logger.getAnonymousLogger();
        // The handler keeps the first parameter of each record; exactly one record, 48 characters
        // long, shows that the session key was logged once.
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                logged.add(String.valueOf(record.getParameters()[0]));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // log-ks is a system setting, read through the injected settings.
        final KalturaPlugin.KalturaPublisher publisher = publisher(plugin(Map.of("log-ks", true), Map.of()), "");
        publisher.setLogger(logger);
        assertTrue(publisher.verifyCredentials().isSuccess());
        assertEquals(1, logged.size());
        assertEquals(48, logged.get(0).length());
    }

    @Test
    void categories() throws Exception {
        final KalturaClient client = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl());
        // The (int) cast needs the id to arrive as an Integer; categories added here stay on the
        // server for the other tests in the class.
        final int lectures = (int) client.execute("category", "add", ImmutableMap.of("category", Map.of("name", "Lectures"))).getOrRethrow().get("id");
        for (final String name : List.of("Physics", "Chemistry")) {
            client.execute("category", "add", ImmutableMap.of("category", Map.of("name", name, "parentId", lectures))).getOrRethrow();
        }
        final KalturaPlugin.KalturaPublisher publisher = publisher(_plugin, "");

        // Category names are full paths joined with '>', and containsAll allows for categories
        // made by other tests.
        assertTrue(publisher.getCategories().containsAll(List.of("Lectures", "Lectures>Physics", "Lectures>Chemistry")));
        final KalturaPlugin.Category root = publisher.getCategoryTree().stream().filter(category -> category.getId() == lectures).findFirst().get();
        // Children keep the order in which they were added.
        assertEquals(List.of("Physics", "Chemistry"), root.getChildren().stream().map(KalturaPlugin.Category::getName).collect(Collectors.toList()));
        assertEquals(2, root.getChildCount());
        assertEquals(List.of("Lectures>Physics", "Lectures>Chemistry"),
                publisher.getChildrenOfCategory(lectures).stream().map(KalturaPlugin.Category::getFullName).collect(Collectors.toList()));
        // The search matches part of a name: Chem finds Chemistry alone.
        assertEquals(List.of("Chemistry"), publisher.searchCategories("Chem").stream().map(KalturaPlugin.Category::getName).collect(Collectors.toList()));
    }

    @Test
    void categoriesArePagedPast500() throws Exception {
        final KalturaClient client = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl());
        // All 620 categories go in one multi-request; the resolver returns null, so the answers
        // stay untyped.
        client.executeMulti(IntStream.range(0, 620).mapToObj(i -> Map.<String, Object>of("service", "category", "action", "add",
                "category", Map.of("name", "Bulk " + i))).collect(Collectors.toList()), type -> null).getOrRethrow();

        final List<String> names = publisher(_plugin, "").getCategories();
        // Counting distinct names catches both a listing that stops after the first 500 and one
        // that repeats a page.
        assertEquals(620, names.stream().filter(name -> name.startsWith("Bulk ")).distinct().count());
    }

    @Test
    void usersWithoutLoginAreLeftOut() {
        final List<User> users = publisher(_plugin, "").getUsers();

        // The users come back in this order, and only admin and lecturer from the accounts file
        // appear.
        assertEquals(List.of("admin", "lecturer"), users.stream().map(User::getId).collect(Collectors.toList()));
    }
}
