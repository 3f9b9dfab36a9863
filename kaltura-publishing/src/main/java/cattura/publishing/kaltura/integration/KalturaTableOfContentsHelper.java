package cattura.publishing.kaltura.integration;

import cattura.kaltura.KalturaClient;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

/**
 * Adds chapter cue points to the one entry given at construction. Each cue point can have a
 * thumbnail, which is uploaded as an attachment and reused as the content of a timed thumb asset.
 */
public class KalturaTableOfContentsHelper
{
    private static final String CUEPOINT_SERVICE = "cuepoint_cuepoint";
    private static final String THUMBASSET_SERVICE = "thumbasset";
    private final String _entryId;
    private final KalturaClient _client;
    private final KalturaUploadManager _uploader;
    private final Logger _logger;
    private final JSON _json = new JSON.Default();

    public KalturaTableOfContentsHelper(String entryId,
                                        KalturaClient client,
                                        Logger logger)
    {
        _client = client;
        _entryId = entryId;
        _logger = logger;
        // The uploader goes through the same client and logger, so attachment uploads share this
        // helper's session.
        _uploader = new KalturaUploadManager(client, logger);
    }

    public EntryBuilder newEntry()
    {
        return new EntryBuilder();
    }

    /**
     * Each with* call returns a changed copy and leaves the receiver as it was, so one partly
     * filled builder can serve as a template for several chapters.
     */
    public class EntryBuilder
    {
        private int _index;
        private File _file;
        private String _title;
        private String _description;
        private int _timeSeconds;

        EntryBuilder()
        {
        }

        /**
         * Copies every field. A field added to the builder must also be copied here, or the with*
         * methods will reset it.
         */
        EntryBuilder(EntryBuilder other)
        {
            _file = other._file;
            _description = other._description;
            _title = other._title;
            _timeSeconds = other._timeSeconds;
            _index = other._index;
        }

        public EntryBuilder withFile(File file)
        {
            EntryBuilder builder = new EntryBuilder(this);
            builder._file = file;
            return builder;
        }

        public EntryBuilder withDescription(String description)
        {
            EntryBuilder builder = new EntryBuilder(this);
            builder._description = description;
            return builder;
        }

        public EntryBuilder withTitle(String title)
        {
            EntryBuilder builder = new EntryBuilder(this);
            builder._title = title;
            return builder;
        }

        public EntryBuilder withTimeSeconds(int timeSeconds)
        {
            EntryBuilder builder = new EntryBuilder(this);
            builder._timeSeconds = timeSeconds;
            return builder;
        }

        public EntryBuilder withIndex(int index)
        {
            EntryBuilder builder = new EntryBuilder(this);
            builder._index = index;
            return builder;
        }

        /**
         * The cue point is created first, because the thumb asset needs its id. If the file
         * exists, the thumbnail is uploaded and the cue point is sent again with the asset id. A
         * null or missing file is skipped without a message. A failure after the first call leaves
         * the cue point on the server without a thumbnail. Returns the cue point id.
         */
        public String add() throws InterruptedException, ExecutionException
        {
            final LinkedHashMap<String, Object> json = Maps.newLinkedHashMap();
            // The description is sent twice: inside partnerData as a JSON object, and as the cue
            // point description. If stringify yields nothing, partnerData becomes an empty object.
            json.put("desc", _description);

            Map<String, Object> cuePoint = Maps.newLinkedHashMap();

            cuePoint.put("objectType", "KalturaThumbCuePoint");
            cuePoint.put("tags", "chaptering");
            // For example, 90 seconds becomes 90000. The product is an int, so timeSeconds must
            // stay at or below 2147483 to fit.
            cuePoint.put("startTime", _timeSeconds * 1000); //let's assume this is millis
            cuePoint.put("partnerData", _json.stringify(json).or("{}"));
            cuePoint.put("entryId", _entryId);
            cuePoint.put("description", _description);
            cuePoint.put("title", _title);

            String cuePointId = (String) _client.execute(CUEPOINT_SERVICE,
                    "add",
                    ImmutableMap.of("cuePoint", cuePoint)).getOrRethrow().get("id");

            if (_file != null && _file.exists())
            {
                String thumbId = uploadFileAndAttachToCuePoint(_file, cuePointId);
                // The update sends the whole cue point map again, now including assetId.
                cuePoint.put("assetId", thumbId);

                _client.execute(CUEPOINT_SERVICE,
                        "update",
                        ImmutableMap.of("id", cuePointId, "cuePoint", cuePoint)
                ).getOrRethrow();
            }
            return cuePointId;
        }

        /**
         * Uploads a file and attaches it to Kaltura cuepoint.
         *
         * @param file        file to upload
         * @param cuePointId  id of the cuepoint that the file needs to be attached to.
         * @return            the KalturaThumbAsset id of the uploaded thumbnail.
         * @throws InterruptedException if something goes wrong.
         * @throws ExecutionException   if something goes wrong.
         */
        private String uploadFileAndAttachToCuePoint(File file, String cuePointId)
                throws InterruptedException, ExecutionException
        {
            // The title uses _index, which is 0 when withIndex was never called. The asset is sent
            // with no tags and typed as MEDIA.
            String attachmentId = _uploader.addAttachmentAsset(_entryId,
                    "Chapter " + _index,
                    file,
                    file.getName(),
                    Collections.EMPTY_LIST,
                    KalturaUploadManager.AttachmentTypes.MEDIA
            );

            // The thumb asset is linked to the cue point by id. Its content is taken from the
            // attachment asset below, so the file is uploaded only once.
            Map<String, Object> thumb = Maps.newLinkedHashMap();
            thumb.put("objectType", "KalturaTimedThumbAsset");
            thumb.put("cuePointId", cuePointId);

            thumb = _client.execute(THUMBASSET_SERVICE,
                    "add",
                    ImmutableMap.of(
                            "entryId", _entryId,
                            "thumbAsset", thumb)
            ).getOrRethrow();

            String thumbId = (String) thumb.get("id");

            _client.execute(THUMBASSET_SERVICE,
                    "setContent",
                    ImmutableMap.of(
                            "id", thumbId,
                            "contentResource",
                            ImmutableMap.of(
                                    "objectType", "KalturaAssetResource",
                                    "assetId", attachmentId))
            ).getOrRethrow();

            return thumbId;
        }
    }
}
