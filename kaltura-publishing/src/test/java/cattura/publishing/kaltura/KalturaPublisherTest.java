/*
 * Publishes media packages through KalturaPlugin's publisher into a KalturaServer and checks what
 * lands there. The checks cover entries and their downloaded bytes, child entries for source
 * videos, attachments, chapter cue points with timed thumbnails, categories, reuse of an existing
 * entry, chapter limits and a partial success. It borrows KalturaPluginTest's server, secret and
 * loading helpers. Each test writes random files into a fresh temporary folder, builds a package,
 * calls setInputMediaPackage and then upload, and inspects the server through objectsOf and get
 * calls under an admin session.
 */
package cattura.publishing.kaltura;

import static cattura.publishing.kaltura.KalturaPluginTest.ADMIN_SECRET;
import static cattura.publishing.kaltura.KalturaPluginTest.plugin;
import static cattura.publishing.kaltura.KalturaPluginTest.publisher;
import static cattura.publishing.kaltura.KalturaPluginTest.server;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.vos.MediaEntry;

import com.cattura.integration.publisher.helpers.mediapackage.MediaPackage;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.RemoteAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KalturaPublisherTest {
    @TempDir
    Path _folder;

    @BeforeAll
    static void startServer() throws Exception {
        // Starting through KalturaPluginTest sets that class's static server, which every borrowed
        // helper reads.
        KalturaPluginTest.startServer();
    }

    @AfterAll
    static void stopServer() {
        KalturaPluginTest.stopServer();
    }

    /**
     * Random content makes the byte-for-byte comparisons meaningful; writing a name that already
     * exists in the folder replaces that file.
     */
    private File file(final String name, final int size) throws IOException {
        final byte[] bytes = new byte[size];
        ThreadLocalRandom.current().nextBytes(bytes);
        return Files.write(_folder.resolve(name), bytes).toFile();
    }

    private static TableOfContents.Entry chapter(final String sourceID, final int seconds, final String title, final String text, final File screenshot) {
        // The screenshot asset takes the file's own name, and with no screenshot the entry has
        // none.
        return new TableOfContents.Entry().setSourceID(sourceID).setTimestamp(new TableOfContents.Timestamp(Duration.ofSeconds(seconds)))
                .setTitle(title).setContent(text).setScreenshot(screenshot == null ? null : new Asset(screenshot, screenshot.getName(), null, null));
    }

    private MediaPackage mediaPackage(final TableOfContents.Entry... chapters) throws IOException {
        final MediaPackage mediaPackage = new MediaPackage();
        final TableOfContents toc = new TableOfContents();
        List.of(chapters).forEach(toc::add);
        mediaPackage.setTitle("Lecture 1");
        mediaPackage.setTags(List.of("physics", "week 1"));
        // Every package has a 250,000-byte primary video at 1280x720, the title Lecture 1 and two
        // tags; chapters are added in the order given.
        mediaPackage.setPrimaryVideo(new MediaAsset(file("lecture.mp4", 250_000), "Lecture", new MediaAsset.Video(1280, 720)));
        mediaPackage.setTableOfContents(toc);
        return mediaPackage;
    }

    /**
     * Unlike HostExample, no status is set after upload, so a clean run leaves the status type
     * null.
     */
    private static KalturaPlugin.KalturaPublisher publish(final KalturaPlugin.KalturaPublisher publisher, final MediaPackage mediaPackage) {
        publisher.setInputMediaPackage(mediaPackage);
        publisher.upload();
        return publisher;
    }

    private static Map<String, Object> get(final String service, final String idName, final Object id) throws Exception {
        // Each lookup opens a new admin session, separate from the publisher's own client.
        final KalturaClient client = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl());
        return client.execute(service, "get", Map.of(idName, id)).getOrRethrow();
    }

    private static List<Map<String, Object>> objects(final String entryId, final String type) {
        // objectsOf lists the server's objects for an entry, and filtering on objectType picks out
        // one kind.
        return server.objectsOf(entryId).stream().filter(object -> type.equals(object.get("objectType"))).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> cuePoints(final String entryId) {
        return objects(entryId, "KalturaThumbCuePoint");
    }

    private static List<Object> field(final List<Map<String, Object>> objects, final String field) {
        return objects.stream().map(object -> object.get(field)).collect(Collectors.toList());
    }

    @Test
    void publishesMediaPackage() throws Exception {
        final File shot = file("intro.png", 3000);
        final MediaPackage mediaPackage = mediaPackage(chapter("camera", 60, "Velocity", "Speed and direction", null),
                chapter("camera", 0, "Introduction", "What moves", shot));
        mediaPackage.setSourceVideos(Map.of("camera", new MediaAsset(file("camera.mp4", 120_000), "Camera", null)));
        mediaPackage.setSpeakerFiles(List.of(new Asset(file("slides.pdf", 2000), "Slides", "Lecture slides", "slides.pdf")));
        // chunk-size is given as a user setting below the 250,000-byte video, so the download
        // check runs with a chunk size smaller than the file.
        final KalturaPlugin.KalturaPublisher publisher = publish(publisher(plugin(Map.of(), Map.of("chunk-size", 100_000)),
                ",\"categories\":\"Courses>Physics\",\"ownerID\":\"lecturer\""), mediaPackage);

        assertNull(publisher.getStatus().getType());
        // Outputs are taken in the order the test expects: the primary entry, then the camera's
        // child entry, then the slides attachment.
        final List<RemoteAsset> entries = publisher.getOutputs().values().stream().filter(RemoteAsset.class::isInstance)
                .map(RemoteAsset.class::cast).collect(Collectors.toList());
        final MediaEntry primary = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl())
                .execute("media", "get", Map.of("entryId", entries.get(0).getEntryID()), MediaEntry.class).getOrRethrow();
        try (InputStream in = new URL(primary.getDownloadUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(mediaPackage.getPrimaryVideo().getFile().toPath()), in.readAllBytes());
        }
        assertEquals("Lecture 1", primary.getName());
        assertEquals(MediaEntry.VIDEO, primary.getMediaType());
        // Tags arrive comma-joined, and categoriesIds holds the single id of the Courses>Physics
        // category.
        assertEquals("physics,week 1", primary.getTags());
        assertEquals("lecturer", primary.getUserId());
        assertEquals("Courses>Physics", get("category", "id", Integer.valueOf(primary.getCategoriesIds())).get("fullName"));

        final Map<String, Object> child = get("media", "entryId", entries.get(1).getEntryID());
        // The child entry is named after its source and the package title, and it points back at
        // the primary entry.
        assertEquals("Camera (Lecture 1)", child.get("name"));
        assertEquals(primary.getId(), child.get("parentEntryId"));
        assertEquals(List.of("Lecture slides"), field(objects(primary.getId(), "KalturaAttachmentAsset").stream()
                .filter(asset -> asset.get("id").equals(entries.get(2).getEntryID())).collect(Collectors.toList()), "title"));

        // On the child entry the cue points keep the package order, Velocity before Introduction;
        // on the primary entry they come back as Introduction at 0 and Velocity at 60,000 ms.
        assertEquals(List.of("Velocity", "Introduction"), field(cuePoints(child.get("id").toString()), "title"));
        final List<Map<String, Object>> chapters = cuePoints(primary.getId());
        assertEquals(List.of("Introduction", "Velocity"), field(chapters, "title"));
        assertEquals(List.of(0, 60_000), field(chapters, "startTime"));
        // The first chapter's thumbnail asset and cue point refer to each other, and the asset
        // holds the 3,000-byte screenshot.
        final Map<String, Object> thumb = objects(primary.getId(), "KalturaTimedThumbAsset").stream()
                .filter(asset -> asset.get("id").equals(chapters.get(0).get("assetId"))).findFirst().get();
        assertEquals(chapters.get(0).get("id"), thumb.get("cuePointId"));
        assertEquals(3000, thumb.get("size"));
    }

    @Test
    void categoriesFoundByNameOrIdOrCreated() throws Exception {
        final KalturaClient client = KalturaPlugin.createClient(1001, "admin", ADMIN_SECRET, true, server.getUrl());
        client.execute("category", "add", Map.of("category", Map.of("name", "Talks"))).getOrRethrow();
        final Object archive = client.execute("category", "add", Map.of("category", Map.of("name", "Archive"))).getOrRethrow().get("id");

        // A path under an existing category gets its missing leaf created, here Guest under Talks,
        // while a number is used as an id; the entry keeps the listed order.
        final KalturaPlugin.KalturaPublisher publisher = publish(publisher(plugin(Map.of(), Map.of()), ",\"categories\":\"Talks>Guest, " + archive + "\""), mediaPackage());
        final String[] ids = get("media", "entryId", publisher.getOutputs().keySet().iterator().next()).get("categoriesIds").toString().split(",");
        assertEquals("Talks>Guest", get("category", "id", ids[0]).get("fullName"));
        assertEquals(archive.toString(), ids[1]);
    }

    @Test
    void existingEntryWithContentKeepsIt() throws Exception {
        final KalturaPlugin plugin = plugin(Map.of(), Map.of());
        final MediaPackage audio = mediaPackage();
        // With no Video part, the first upload makes an audio entry.
        audio.setPrimaryVideo(new MediaAsset(audio.getPrimaryVideo().getFile(), "Audio", null));
        final KalturaPlugin.KalturaPublisher first = publish(publisher(plugin, ""), audio);
        final String entryId = first.getOutputs().keySet().iterator().next();
        assertEquals(MediaEntry.AUDIO, get("media", "entryId", entryId).get("mediaType"));
        // Read now, because mediaPackage() below writes lecture.mp4 again with new random bytes.
        final byte[] original = Files.readAllBytes(first.getInputMediaPackage().getPrimaryVideo().getFile().toPath());

        final KalturaPlugin.KalturaPublisher second = publish(publisher(plugin, ",\"entryID\":\"" + entryId + "\""), mediaPackage());

        // The only output is the given entry, and its download still holds the first upload's
        // bytes, so the content already there was kept.
        assertEquals(List.of(entryId), List.copyOf(second.getOutputs().keySet()));
        final RemoteAsset output = (RemoteAsset) second.getOutputs().get(entryId);
        try (InputStream in = new URL(output.getDownloadURL()).openStream()) {
            assertArrayEquals(original, in.readAllBytes());
        }
    }

    @Test
    void chapterRules() throws Exception {
        final TableOfContents.Entry[] three = IntStream.range(0, 3).mapToObj(i -> chapter("screen", i, "Part " + i, "text", null))
                .toArray(TableOfContents.Entry[]::new);

        // the config's segment limit, else the system setting's, caps the chapters
        final KalturaPlugin.KalturaPublisher limited = publish(publisher(plugin(Map.of("segment-limit", 2), Map.of()), ",\"segmentLimit\":\"1\""), mediaPackage(three));
        assertEquals(1, cuePoints(limited.getOutputs().keySet().iterator().next()).size());
        final KalturaPlugin.KalturaPublisher systemLimited = publish(publisher(plugin(Map.of("segment-limit", 2), Map.of()), ""), mediaPackage(three));
        // With no segmentLimit in the config, the system setting of 2 caps the three chapters.
        assertEquals(2, cuePoints(systemLimited.getOutputs().keySet().iterator().next()).size());

        // markup refused by the server is cleaned up and sent again
        final KalturaPlugin.KalturaPublisher cleaned = publish(publisher(plugin(Map.of(), Map.of()), ""),
                mediaPackage(chapter("screen", 5, "Velocity", "Speed <b>and</b> direction", null)));
        assertNull(cleaned.getStatus().getType());
        // Each tag is replaced by a space, which leaves two spaces on each side of and, and the
        // publish still ends with no status type.
        assertEquals(List.of("Speed  and  direction"), field(cuePoints(cleaned.getOutputs().keySet().iterator().next()), "description"));
    }

    @Test
    void entryAssetLimitStopsChaptersAsPartlySucceeded() throws Exception {
        // the accounts file allows 20 cue points an entry
        final KalturaPlugin.KalturaPublisher publisher = publish(publisher(plugin(Map.of(), Map.of()), ""),
                mediaPackage(IntStream.range(0, 23).mapToObj(i -> chapter("screen", i, "Part " + i, "text", null)).toArray(TableOfContents.Entry[]::new)));

        // Twenty of the 23 chapters are saved; the refusal becomes a single status error carrying
        // the server's code, and the status is partial success rather than failure.
        assertEquals(20, cuePoints(publisher.getOutputs().keySet().iterator().next()).size());
        assertEquals(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED, publisher.getStatus().getType());
        assertEquals(1, publisher.getStatus().getErrors().size());
        assertTrue(publisher.getStatus().getErrors().get(0).contains("[MAX_ASSETS_FOR_ENTRY_REACHED]"));
    }
}
