/*
 * Exercises KalturaClient against a KalturaServer started on a free port from the shared accounts
 * file. It covers opening sessions from a secret, an existing KS or an application token, typed
 * and untyped calls and their errors, a file upload read back through its download URL, and
 * multi-requests. One server serves the whole class, so entries added by one test stay on it for
 * the next.
 */
package cattura.kaltura;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cattura.kaltura.test.KalturaTestConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.utils.data_structures.Either;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.kaltura.KalturaServer;

class KalturaClientTest {
    private static final String ADMIN_SECRET = "a1q6o5z4i6s9t8h7e7y4p6728";
    private static KalturaServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 picks a free port; the kaltura.* system properties are set only after start, once
        // the URL with that port is known.
        server = KalturaServer.start(0, Path.of("../stubs/accounts.json"));
        System.setProperty("kaltura.url", server.getUrl());
        System.setProperty("kaltura.partnerId", "1001");
        System.setProperty("kaltura.secret", ADMIN_SECRET);
        System.setProperty("kaltura.tokenId", "1_sha256tk");
        System.setProperty("kaltura.token", "7b1c9e0d5f2a4c6e8a0b2d4f6a8c0e1f");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static KalturaClient client(final String secret) throws Exception {
        // Opens an admin session for partner 1001 under user ID admin, one hour long, with no
        // privileges; the session opens inside withSession, so a bad secret fails here.
        return KalturaClient.withSession(KalturaSessionConfig.withSecret(server.getUrl(), secret, "admin", 1001, Duration.ofHours(1), ""));
    }

    private static MediaEntry addEntry(final KalturaClient client, final String name) throws Exception {
        final MediaEntry entry = new MediaEntry();
        entry.setName(name);
        entry.setMediaType(MediaEntry.AUDIO);
        return client.execute("media", "add", ImmutableMap.of("entry", entry), MediaEntry.class).getOrRethrow();
    }

    @Test
    void sessionFromSecret() throws Exception {
        final KalturaClient client = KalturaClient.withSession(KalturaTestConfig.CONFIG);

        assertNotNull(client.getSessionId());
        assertNotNull(addEntry(client, "lecture").getId());
    }

    @Test
    void sessionRules() throws Exception {
        // the user secret is refused for an admin session, then taken for a user session
        assertNotNull(addEntry(client("u1s2e3r4s5e6c7r8e9t0t1001"), "user's").getId());
        // A wrong secret fails already in withSession and is reported with the START_SESSION_ERROR
        // code.
        assertEquals("START_SESSION_ERROR", assertThrows(KalturaException.class, () -> client("wrong")).getCode());
        // a partner session with no user id and no privileges
        assertNotNull(KalturaClient.withSession(KalturaSessionConfig.withSecret(server.getUrl(), ADMIN_SECRET, null, 1001, Duration.ofHours(1), null)).getSessionId());

        // A KS taken from a working session is reused as it is: withKs keeps the same session ID.
        final String ks = client(ADMIN_SECRET).getSessionId();
        assertEquals(ks, KalturaClient.withSession(KalturaSessionConfig.withKs(server.getUrl(), ks)).getSessionId());
        // Each of the three listed values is refused as a KS when the session is opened.
        for (final String invalid : List.of("", "LOGOUT", "EXPIRED")) {
            assertThrows(KalturaException.class, () -> KalturaClient.withSession(KalturaSessionConfig.withKs(server.getUrl(), invalid)));
        }
    }

    @Test
    void sessionFromApplicationToken() throws Exception {
        // Both application tokens open sessions that can add entries, while a wrong token is
        // refused with INVALID_APP_TOKEN_HASH.
        assertNotNull(addEntry(KalturaClient.withSession(KalturaTestConfig.TOKEN_CONFIG), "sha-256").getId());
        assertNotNull(addEntry(KalturaClient.withSession(KalturaSessionConfig.withApplicationToken(server.getUrl(),
                "1_md5token", "3e5a7c9b1d2f4a6c8e0b1d3f5a7c9e2d", 1001)), "md5").getId());

        final KalturaException wrong = assertThrows(KalturaException.class, () -> KalturaClient.withSession(
                KalturaSessionConfig.withApplicationToken(server.getUrl(), "1_md5token", "not-the-token", 1001)));
        assertEquals("INVALID_APP_TOKEN_HASH", wrong.getCode());
    }

    @Test
    void callFlattensBeansAndReturnsTypedAnswerOrError() throws Exception {
        final KalturaClient client = client(ADMIN_SECRET);
        final MediaEntry added = addEntry(client, "physics");

        // With a type, the answer is read into that bean, here the entry just added, which has no
        // content yet.
        final MediaEntry got = client.execute("media", "get", ImmutableMap.of("entryId", added.getId()), MediaEntry.class).getOrRethrow();
        assertEquals("physics", got.getName());
        assertEquals(MediaEntry.AUDIO, got.getMediaType());
        assertEquals(MediaEntry.NO_CONTENT, got.getStatus());

        // Without a type the answer stays a Map, and a server error is kept inside the Either
        // until getOrRethrow throws it as a KalturaException.
        final Either<Map<String, Object>> missing = client.execute("media", "get", ImmutableMap.of("entryId", "0_missing"));
        final KalturaException error = assertThrows(KalturaException.class, missing::getOrRethrow);
        assertEquals("ENTRY_ID_NOT_FOUND", error.getCode());
        // The message is the error code in brackets followed by the server's text.
        assertEquals("[ENTRY_ID_NOT_FOUND] Object id \"0_missing\" not found", error.getMessage());
    }

    @Test
    void filePartArrivesWhole(@TempDir final Path folder) throws Exception {
        final KalturaClient client = client(ADMIN_SECRET);
        // 300,000 random bytes, so any dropped, reordered or altered part of the file fails the
        // comparison.
        final byte[] bytes = new byte[300_000];
        ThreadLocalRandom.current().nextBytes(bytes);
        final File file = Files.write(folder.resolve("lecture.mp4"), bytes).toFile();

        // The upload takes three calls in order: make a token, send the file under it, then attach
        // the token to an entry as its content.
        final String token = (String) client.execute("uploadToken", "add", Map.of()).getOrRethrow().get("id");
        client.execute("uploadToken", "upload", ImmutableMap.of("uploadTokenId", token, "fileData", file)).getOrRethrow();
        final MediaEntry entry = client.execute("media", "addContent", ImmutableMap.of("entryId", addEntry(client, "upload").getId(),
                "resource", ImmutableMap.of("objectType", "KalturaUploadedFileTokenResource", "token", token)), MediaEntry.class).getOrRethrow();

        try (InputStream in = new URL(entry.getDownloadUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    void multiRequestTypesEachAnswerAndKeepsFailuresInPlace() throws Exception {
        final KalturaClient client = client(ADMIN_SECRET);
        final String id = addEntry(client, "multi").getId();

        // Answers come back in request order, one Either each.
        final List<Either> results = client.executeMulti(List.of(
                Map.of("service", "media", "action", "get", "entryId", id),
                Map.of("service", "media", "action", "get", "entryId", "0_missing"),
                Map.of("service", "uploadToken", "action", "add")),
                type -> "KalturaMediaEntry".equals(type) ? MediaEntry.class : null).getOrRethrow();

        assertEquals("multi", ((MediaEntry) results.get(0).getOrRethrow()).getName());
        // The failed middle request throws only from its own slot, and the answers around it stay
        // readable; the uploadToken answer has no mapped type and stays a Map.
        assertThrows(KalturaException.class, results.get(1)::getOrRethrow);
        assertInstanceOf(Map.class, results.get(2).getOrRethrow());
    }
}
