/*
 * Connects a Kaltura publishing target to the processor framework. The factory checks and parses a
 * JSON config, normalizes its URL and wraps it in a KalturaPublisher. Every publisher operation
 * opens a session through createClient, whose credentials come from KalturaConfig.toSessionConfig.
 * The publisher uploads the package's primary video, then its source videos as child entries,
 * presenter files as attachments and table-of-contents entries as cue points. Annotated service
 * methods reuse the same client path to check credentials and to list categories and users. Upload
 * tuning values are read from user settings, while the timeout, segment limit and session logging
 * come from system settings.
 */
package cattura.publishing.kaltura;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaSessionConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.publishing.kaltura.integration.KalturaTableOfContentsHelper;
import cattura.publishing.kaltura.integration.KalturaUploadManager;
import cattura.publishing.kaltura.integration.vos.User;
import cattura.publishing.kaltura.integration.vos.Users;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.cattura.integration.publisher.Publisher;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.RemoteAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.Dimension;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;
import net.xeoh.plugins.base.annotations.PluginImplementation;

@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.cattura.kaltura_plugin.KalturaPlugin")
public class KalturaPlugin implements Processor.Factory
{
  public final static String NAME = KalturaPlugin.class.getName();
  public final static Logger LOGGER = Logger.getLogger(KalturaPlugin.NAME);

  private static final String DEFAULT_KALTURA_URL = "https://kaltura.com/";
  /**
   * Session lifetime in seconds, used only by the admin-secret branch of toSessionConfig.
   */
  private static final int SESSION_EXPIRY = 315569260;
  /**
   * Ten minutes in milliseconds: the longest verifyCredentials waits for a session to open.
   */
  private static final int VERIFICATION_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(10);
  /**
   * upload falls back to these values when user settings lack chunk-size, upload-attempts or
   * upload-attempts-per-chunk.
   */
  private static final int DEFAULT_UPLOAD_ATTEMPTS = 5;
  private static final int DEFAULT_UPLOAD_ATTEMPTS_PER_CHUNK = 25;
  private static final int DEFAULT_CHUNK_SIZE = 1024000;
  /**
   * Substrings matched in exception messages. The first triggers a retry with cleaned-up text; the
   * second stops further cue points for that entry.
   */
  private static final String POTENTIAL_UNSAFE_TAGS = "Potential Unsafe HTML tags found in [ThumbCuePoint]::[text]";
  private static final String ENTRY_MAXIMUM_ASSETS = "[MAX_ASSETS_FOR_ENTRY_REACHED]";

  private final ConfigSerializer _serializer = new ConfigSerializer.Default();

  /**
   * The defaults keep the factory usable with empty settings when nothing is injected. The inner
   * publisher reads these same fields.
   */
  @Inject.SystemSettings
  private Settings _systemSettings = new Settings.Default();

  @Inject.UserSettings
  private Settings _userSettings = new Settings.Default();

  @Override
  public boolean verify(StringMimeType config)
  {
    // A null or invalid config is rejected before any parsing.
    if (config == null || !config.isValid())
      return false;

    // The config is parsed here only to inspect its keys. Values are not checked, so a non-numeric
    // partnerID fails only later, when a session is opened.
    final Settings settings = _serializer.mapFromString(config).get();

    // Because && binds tighter than ||, a config passes only with partnerID plus either userID and
    // secret, or applicationToken and applicationTokenID. For example, partnerID, userID and
    // applicationToken alone fail.
    return settings.keys().contains("partnerID") && (settings.keys().contains("userID") && settings.keys().contains("secret") || settings.keys().contains("applicationToken") && settings.keys().contains("applicationTokenID"));
  }

  @Override
  public Processor make(StringMimeType config, String... props)
  {
    if (!verify(config))
      return Processor.Factory.Option.INVALID.make(config, props);

    // A parse failure yields null, which is turned into an invalid processor just like a failed
    // verify.
    KalturaConfig c = JSON.JSON.parse(config.getContent(), KalturaConfig.class).or((KalturaConfig) null);

    if (c == null)
      return Processor.Factory.Option.INVALID.make(config, props);

    c.setUrl(fixKalturaURL(!Strings.isNullOrEmpty(c.getUrl()) ? c.getUrl() : DEFAULT_KALTURA_URL));

    return new KalturaPublisher(c);
  }

  @Override
  public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentConfigs)
  {
    // A linked map keeps the fields in insertion order. Each key names a KalturaConfig property,
    // and only url and privileges carry non-empty defaults.
    final Map<String, Object> options = Maps.newLinkedHashMap();

    options.put("url", new TextElement("URL", "http://www.kaltura.com/", TextElement.FORMAT.TEXT));
    options.put("userID", new TextElement("Admin User ID", "", TextElement.FORMAT.TEXT));
    options.put("partnerID", new TextElement("Partner ID", "", TextElement.FORMAT.TEXT));
    options.put("secret", new TextElement("Admin Secret", "", TextElement.FORMAT.TEXT));
    options.put("categories", new TextElement("Categories", "", TextElement.FORMAT.TEXT));
    options.put("ownerID", new TextElement("Media Owner User ID", "", TextElement.FORMAT.TEXT));
    options.put("applicationToken", new TextElement("Application Token", "", TextElement.FORMAT.TEXT));
    options.put("applicationTokenID", new TextElement("Application Token ID", "", TextElement.FORMAT.TEXT));
    options.put("segmentLimit", new TextElement("Segment Limit", "", TextElement.FORMAT.NUMERIC));
    options.put("partnerData", new TextElement("Partner Data", "", TextElement.FORMAT.TEXT));
    options.put("referenceID", new TextElement("Reference ID", "", TextElement.FORMAT.TEXT));
    options.put("entryID", new TextElement("Entry ID", "", TextElement.FORMAT.TEXT));
    options.put("templateEntryID", new TextElement("Template Entry ID", "", TextElement.FORMAT.TEXT));
    options.put("ks", new TextElement("Kaltura Session", "", TextElement.FORMAT.TEXT));
    options.put("privileges", new TextElement("Privileges to assign to the created session", "disableentitlement", TextElement.FORMAT.TEXT));

    // The form is built synchronously and returned as an already completed future.
    return Futures.immediateFuture(_serializer.mapToString(options).get());
  }

  @Override
  public String getName()
  {
    return "Kaltura";
  }

  @Override
  public String getDescription()
  {
    return "The Kaltura video management system";
  }

  @Override
  public StringMimeType getOutput()
  {
    return null;
  }

  @Override
  public String getID()
  {
    return NAME;
  }

  @Override
  public Processor.TYPE getType()
  {
    return Processor.TYPE.INTEGRATION;
  }

  @Override
  public void onLoad(File directory)
  {
    LOGGER.log(Level.INFO, "Kaltura Plugin loaded from [{0}]", directory);
  }

  @Override
  public List<Element.TYPE> getInputInterests()
  {
    return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.TABLE_OF_CONTENTS_ENTRY, Element.TYPE.SCENE_CHANGE_ENTRY, Element.TYPE.METADATA);
  }

  @Override
  public List<Element.TYPE> getOutputInterests()
  {
    return Collections.EMPTY_LIST;
  }

  /**
   * Moves the three upload-tuning integers out of system settings: each present key is copied into
   * the returned map, then all three are unset, so a second call returns an empty map. upload
   * reads these same keys from user settings.
   */
  @Processor.Factory.Service(name = "settings.migrate", description = "Migrate legacy user settings")
  public Map<String, ?> migrateSettings()
  {
    // Migrate user settings
    {
      Map<String, Object> result = Maps.newLinkedHashMap();

      for (String key : _systemSettings.keys())
      {
        if (key.equals("chunk-size") || key.equals("upload-attempts") || key.equals("upload-attempts-per-chunk"))
          result.put(key, _systemSettings.getInteger(key).get());
      }

      _systemSettings.unset("chunk-size");
      _systemSettings.unset("upload-attempts");
      _systemSettings.unset("upload-attempts-per-chunk");
      return Collections.unmodifiableMap(result);
    }
  }

  /**
   * Builds a secret-based config with no ks or application token, so toSessionConfig takes the
   * admin-secret branch.
   */
  public static KalturaClient createClient(int partnerId, String adminUser, String adminSecret, boolean isAdmin, String url) throws Exception
  {
    KalturaConfig config = new KalturaConfig();

    config.setPartnerID(String.valueOf(partnerId));
    config.setUserID(adminUser);
    config.setSecret(adminSecret);
    config.setUrl(url);

    return createClient(config);
  }

  /**
   * The session is started before returning, so credential and partner-ID parsing failures surface
   * here as exceptions.
   */
  static KalturaClient createClient(KalturaConfig config) throws Exception
  {
    KalturaClient client = new KalturaClient();

    client.setLogger(LOGGER);
    client.startSession(config.toSessionConfig());

    return client;
  }

  private static String fixKalturaURL(String url)
  {
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      url = "http://" + url;

    try
    {
      URI uri = new URI(url);

      if (uri.getHost().equalsIgnoreCase("kaltura.com") || uri.getHost().equalsIgnoreCase("corp.kaltura.com"))
      {
        return new URI(
          uri.getScheme(), uri.getUserInfo(), "www.kaltura.com",
          uri.getPort(), uri.getPath(), uri.getQuery(),
          uri.getFragment()
        ).toString();
      }
      else
        return url;
    }
    catch (URISyntaxException ex)
    {
      Logger.getLogger(KalturaPlugin.class.getName()).log(Level.SEVERE, null, ex);
    }

    return url;
  }

  /**
   * Accepts a Duration as is, a Number as milliseconds, or a string holding a number and a unit
   * name. The unit name is upper-cased and given a trailing S, so "2 hour" becomes 2 HOURS and "30
   * minutes" stays MINUTES. A string without a unit part, with an unknown unit, or with a unit
   * Duration.of rejects throws. Any other type returns null.
   */
  private static Duration parseDuration(Object object)
  {
    if (object instanceof Duration)
      return (Duration) object;
    else if (object instanceof Number)
      return Duration.of(((Number) object).longValue(), ChronoUnit.MILLIS);
    else if (object instanceof String)
    {
      List<String> parts = Splitter.on(' ').trimResults().splitToList((String) object);

      long number = Long.parseLong(parts.get(0));
      StringBuilder unitString = new StringBuilder(parts.get(1).toUpperCase());

      if (!unitString.toString().endsWith("S"))
        unitString.append('S');

      ChronoUnit unit = ChronoUnit.valueOf(unitString.toString());

      return Duration.of(number, unit);
    }

    return null;
  }

  @Data
  private static class KalturaConfig
  {
    /**
     * The type is fixed to INTEGRATION and the setter ignores its argument, so a type field in the
     * JSON is accepted but changes nothing.
     */
    public Processor.TYPE getType()
    {
      return Processor.TYPE.INTEGRATION;
    }

    public void setType(Processor.TYPE type)
    {
    }

    KalturaSessionConfig toSessionConfig()
    {
      // Credentials are chosen by precedence: a non-empty ks wins, then a complete
      // application-token pair, otherwise the admin secret with SESSION_EXPIRY and privileges. The
      // last two branches parse partnerID as an int, so a non-numeric value throws
      // NumberFormatException, which makeClient reports as an IllegalArgumentException.
      if (!Strings.isNullOrEmpty(_ks))
        return KalturaSessionConfig.withKs(_url, _ks);
      else if (!Strings.isNullOrEmpty(_applicationToken) && !Strings.isNullOrEmpty(_applicationTokenID))
        return KalturaSessionConfig.withApplicationToken(_url, _applicationTokenID, _applicationToken, Integer.parseInt(_partnerID));
      else
        return KalturaSessionConfig.withSecret(_url, _secret, _userID, Integer.parseInt(_partnerID), Duration.of(SESSION_EXPIRY, ChronoUnit.SECONDS), _privileges);
    }

    private String _pluginID;
    private String _url = DEFAULT_KALTURA_URL;
    private String _userID;
    private String _partnerID;
    private String _secret;
    /**
     * An empty default gives upload an empty category list after splitting, and the "{}" partner
     * data default parses to an empty metadata map.
     */
    private String _categories = "";
    private String _ownerID;
    private String _partnerData = "{}";
    private String _referenceID;
    private String _entryID;
    private String _templateEntryID;
    private String _ks;
    /**
     * Null means unset, in which case upload uses the segment-limit system setting; zero or less
     * means no limit.
     */
    private Integer _segmentLimit;
    private String _privileges = "disableentitlement";
    private String _applicationToken;
    private String _applicationTokenID;
  }

  public class KalturaPublisher extends Publisher
  {
    @Processor.Inject.Logger
    private Logger _logger = LOGGER;

    private final static String KALTURA_METADATA_XML_ROOT_NODE_NAME = "metadata";
    /**
     * Runs credential checks on separate threads so verifyCredentials can bound each wait with a
     * timeout.
     */
    private final ExecutorService _verifyExecutor = Executors.newCachedThreadPool();

    /**
     * Holds one TableOfContents per source ID, created empty on first access. uploadCuePoint grows
     * it for the publisher's lifetime and re-registers the whole table under toc:<sourceId> after
     * each addition.
     */
    private LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder().build(new CacheLoader<String, TableOfContents>()
    {
      @Override
      public TableOfContents load(String sourceId) throws Exception
      {
        return new TableOfContents();
      }
    });

    private KalturaConfig _config;

    KalturaPublisher(KalturaConfig config)
    {
      super(KalturaPlugin.NAME);
      _config = config;

      // A timeout system setting goes through parseDuration, so it may be a Duration, a number of
      // milliseconds or text such as "12 hours". Without one, the base timeout is one day.
      if (_systemSettings.keys().contains("timeout"))
        setBaseTimeout(parseDuration(_systemSettings.get("timeout").get()).toMillis());
      else
        setBaseTimeout(Duration.ofDays(1).toMillis());
    }

    @Override
    public long getFinishTimeout()
    {
      return super.getFinishTimeout();
    }

    @Processor.Factory.Service(name = "verifyCredentials")
    public AuthenticationResult verifyCredentials()
    {
      // Errors from opening the session become a failure result inside the task. The outer
      // ExecutionException catch therefore covers only failures outside it, and exceeding
      // VERIFICATION_TIMEOUT returns a timed-out failure instead of throwing.
      Callable<AuthenticationResult> verifyTask = () ->
      {
        try
        {
          makeClient();
          return AuthenticationResult.success();
        }
        catch (Exception exception)
        {
          return AuthenticationResult.fromException(exception);
        }
      };

      try
      {
        return _verifyExecutor.submit(verifyTask).get(VERIFICATION_TIMEOUT, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException | ExecutionException exception)
      {
        throw new RuntimeException(exception);
      }
      catch (TimeoutException exception)
      {
        return AuthenticationResult.failure("Authentication attempt timed out");
      }
    }

    @Processor.Factory.Service(name = "getCategories")
    public List<String> getCategories()
    {
      try
      {
        // A fresh session is opened for each service call. Only each category's full name is
        // returned, in the order the uploader lists them.
        KalturaClient client = makeClient();
        KalturaUploadManager uploader = new KalturaUploadManager(client, _logger);

        List<String> categories = Lists.newArrayList();

        for (cattura.publishing.kaltura.integration.vos.Category category : uploader.getCategories())
          categories.add(category.getFullName());

        return ImmutableList.copyOf(categories);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        throw new RuntimeException(exception);
      }
    }

    @Processor.Factory.Service(name = "getCategoryTree")
    public List<Category> getCategoryTree()
    {
      try
      {
        KalturaClient client = makeClient();
        KalturaUploadManager uploader = new KalturaUploadManager(client, _logger);
        List<Category> allCategories = Lists.newArrayList();
        // Two passes. The first wraps every category and groups it under its parent ID; the second
        // attaches each category's group as its children. Because the multimap is linked, siblings
        // keep the uploader's order.
        Multimap<Integer, Category> multimap = LinkedHashMultimap.create();

        for (cattura.publishing.kaltura.integration.vos.Category kCategory : uploader.getCategories())
        {
          Category category = new Category(kCategory);

          allCategories.add(category);
          multimap.put(kCategory.getParentId(), category);
        }

        for (Category category : allCategories)
          category.setChildren(ImmutableList.copyOf(multimap.get(category.getId())));

        // Categories whose parent ID is 0 are the roots. For example, A (id 1, parent 0) and B (id
        // 2, parent 1) yield [A], with A's children [B].
        return ImmutableList.copyOf(multimap.get(0));
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }

    @Processor.Factory.Service(name = "getChildrenOfCategory")
    public List<Category> getChildrenOfCategory(@Processor.Factory.Service.Parameter(name = "parentId") int parentId)
    {
      return getCategoriesWithFilter(ImmutableMap.of("parentIdEqual", parentId));
    }

    @Processor.Factory.Service(name = "searchCategories")
    public List<Category> searchCategories(@Processor.Factory.Service.Parameter(name = "query") String query)
    {
      return getCategoriesWithFilter(ImmutableMap.of("nameOrReferenceIdStartsWith", query));
    }

    /**
     * Passes the filter map to the uploader's category query and wraps each result. These
     * categories keep the empty children default, though childCount still holds the server's
     * count.
     */
    private List<Category> getCategoriesWithFilter(Map<String, Object> filter)
    {
      try
      {
        KalturaClient client = makeClient();
        KalturaUploadManager uploader = new KalturaUploadManager(client, _logger);

        return uploader.getCategories(filter).stream().map(Category::new).collect(Collectors.toList());
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }

    @Processor.Factory.Service(name = "getUsers")
    public List getUsers()
    {
      try
      {
        KalturaClient client = makeClient();

        ImmutableList.Builder<User> filteredUsers = ImmutableList.builder();
        // Lists users with an empty filter, then keeps only those with login enabled.
        Users users = client.execute("user", "list", Collections.emptyMap(), Users.class).getOrRethrow();

        for (User user : users.getObjects())
        {
          if (user.isLoginEnabled())
            filteredUsers.add(user);
        }

        return filteredUsers.build();
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }

    /**
     * Wraps createClient so that a non-numeric partner ID is reported as an
     * IllegalArgumentException; any other exception passes through unchanged.
     */
    private KalturaClient makeClient() throws Exception
    {
      try
      {
        KalturaClient client = createClient(_config);

        // Log the generated session key when enabled in the system settings
        if (_systemSettings.getBoolean("log-ks").orElse(false))
          _logger.log(Level.INFO, "Kaltura Plugin generated session: {0}", client.getSessionId());

        return client;
      }
      catch (NumberFormatException badNumber)
      {
        throw new IllegalArgumentException("Partner ID must be numeric!");
      }
    }

    @Override
    public void upload()
    {
      // Steps run in a fixed order. The primary entry comes first because source videos and
      // attachments reference its ID. Cue points come last because they need the sub-entry IDs
      // gathered along the way.
      String kalturaURL = _config.getUrl();

      MediaPackageOutputFinder finder = new MediaPackageOutputFinder(getInputMediaPackage());
      MediaAsset video = finder.getPrimaryVideo().get();
      List<String> tags = Lists.newArrayList();
      // Starts from the configured partner data. If it does not parse as a JSON object the map
      // stays empty, and it is serialized again as each new entry's partner data.
      Map<String, Object> kalturaMetadataRoot = Maps.newLinkedHashMap();

      // Parse partner data
      JSON.JSON.parse(_config.getPartnerData(), Map.class).ifPresent(result -> kalturaMetadataRoot.putAll(result));

      // Tags come from the package. Categories are split on commas with trimming and blanks
      // dropped, so "a, b,,c" gives [a, b, c].
      tags.addAll(finder.getTags());

      // Parse categories
      final List<String> categories = ImmutableList.copyOf(Splitter.on(',').omitEmptyStrings().trimResults().split(_config.getCategories()));

      _logger.log(Level.INFO, "Using Kaltura URL {0}", kalturaURL);
      _logger.log(Level.INFO, "Tags are: {0}", tags);
      _logger.log(Level.INFO, "Categories are: {0}", categories);

      // Forwards each progress report's byte count to the framework's progress for that file.
      Consumer<KalturaUploadManager.EntryUploader.Progress> callback = progress -> updateProgress(progress.getFile(), progress.getBytesWritten());

      try
      {
        KalturaClient kClient = makeClient();
        kClient.setLogger(_logger);
        KalturaUploadManager uploader = new KalturaUploadManager(kClient, _logger);

        // These are the keys migrateSettings removes from system settings, read here from user
        // settings with the class defaults as fallback.
        uploader.setChunkSize(_userSettings.getInteger("chunk-size").orElse(DEFAULT_CHUNK_SIZE));
        uploader.setEntryUploadAttempts(_userSettings.getInteger("upload-attempts").orElse(DEFAULT_UPLOAD_ATTEMPTS));
        uploader.setChunkUploadAttempts(_userSettings.getInteger("upload-attempts-per-chunk").orElse(DEFAULT_UPLOAD_ATTEMPTS_PER_CHUNK));

        _logger.log(Level.INFO, "Kaltura Client initialized");

        MediaEntry primaryEntry = null;
        String primaryEntryID = null;

        if (video != null)
        {
          getState().setMessage("Uploading primary video: " + video.getFile().getName());

          // Without a configured entryID, a new entry is created from the package title, metadata,
          // tags, categories and owner. Otherwise the existing entry is fetched by ID and the file
          // is uploaded into it.
          if (Strings.isNullOrEmpty(_config.getEntryID()))
          {
            KalturaUploadManager.EntryBuilder builder = uploader.entry()
              .entryName(getInputMediaPackage().getTitle())
              .entryType(video.getVideo() != null ? MediaEntry.VIDEO : MediaEntry.AUDIO)
              .partnerData(JSON.JSON.stringify(kalturaMetadataRoot).or("{}"))
              .tags(tags)
              .categories(categories)
              .ownerID(_config.getOwnerID())
              .referenceID(_config.getReferenceID())
              .templateEntryID(_config.getTemplateEntryID());

            // Audio type is chosen when the media has no video stream, and a size is set only when
            // one exists.
            if (video.getVideo() != null)
              builder = builder.size(new Dimension(video.getVideo().getWidth(), video.getVideo().getHeight()));

            primaryEntry = builder.add();
          }
          else
            primaryEntry = kClient.execute("media", "get", ImmutableMap.of("entryId", _config.getEntryID()), MediaEntry.class).getOrRethrow();

          // The entry returned by the upload replaces the one passed in, and its ID keys the
          // registered output.
          primaryEntry = uploader.upload(video.getFile(), primaryEntry, callback);

          primaryEntryID = primaryEntry.getId();
          registerOutput(primaryEntryID, kalturaEntryToRemoteAsset(video, primaryEntry));
          _logger.log(Level.INFO, "Uploaded primary video as entry id {0}", primaryEntryID);
          // Sets progress to the full file length once the upload call returns.
          updateProgress(video.getFile(), video.getFile().length());
        }

        // Maps each finder source key to its child entry ID. The TOC step uses this map to route a
        // source's cue points to its own entry.
        Map<String, String> subEntryIDs = Maps.newLinkedHashMap();

        for (Map.Entry<String, MediaAsset> entry : finder.getSourceVideos().entrySet())
        {
          MediaAsset source = entry.getValue();

          getState().setMessage("Uploading source video: " + source.getFile().getName());

          // Each source becomes a video child of the primary entry, named like "Slides (Talk
          // title)" with a 0x0 size. Without a primary video, primaryEntryID is still null here.
          MediaEntry subEntry = uploader.upload(
            source.getFile(),
            uploader.entry()
              .entryName(source.getName() + " (" + getInputMediaPackage().getTitle() + ")")
              .entryType(MediaEntry.VIDEO)
              .partnerData(JSON.JSON.stringify(kalturaMetadataRoot).or("{}"))
              .tags(tags)
              .parentEntryID(primaryEntryID)
              .size(new Dimension(0, 0))
              .ownerID(_config.getOwnerID())
              .add(),
            callback
          );

          subEntryIDs.put(entry.getKey(), subEntry.getId());
          registerOutput(subEntry.getId(), kalturaEntryToRemoteAsset(source, subEntry));
          updateProgress(source.getFile(), source.getFile().length());
        }

        kalturaMetadataRoot.put("sources", Lists.newArrayList(subEntryIDs.values()));

        for (Asset asset : finder.getSpeakerFiles())
        {
          getState().setMessage("Uploading presenter asset: " + asset.getFile().getName());
          // Presenter files become document attachments on the primary entry. The returned
          // attachment ID keys both the output and the remote asset.
          final String fileID = uploader.addAttachmentAsset(primaryEntryID, asset.getDescription(), asset.getFile(), asset.getFileAlias(), Collections.EMPTY_LIST, KalturaUploadManager.AttachmentTypes.DOCUMENT);
          registerOutput(fileID, new RemoteAsset(asset).setRemoteType("kaltura").setEntryID(fileID).setCreationDate(new Date()).setUserId(_config.getUserID()));
          updateProgress(asset.getFile(), asset.getFile().length());
          _logger.log(Level.INFO, "Presenter asset uploaded as entry id {0}", fileID);
        }

        TableOfContents toc = finder.getTableOfContents().orElse(new TableOfContents());

        if (!toc.isEmpty())
        {
          // Config segmentLimit takes precedence over the segment-limit system setting; 0 or a
          // negative value means every entry is uploaded.
          int cuepointLimit = Optional.ofNullable(_config.getSegmentLimit()).orElseGet(() -> _systemSettings.getInteger("segment-limit").orElse(0));

          if (cuepointLimit > 0)
            _logger.log(Level.INFO, "Limiting TOC entries to {0} as per config", cuepointLimit);

          getState().setMessage("Uploading TOC data");

          List<TableOfContents.Entry> mainVideoTOC = new ArrayList<>();

          // A source's entries go to its own child entry only when one was uploaded for that key.
          // Entries from every source are also gathered for the primary entry.
          for (String source : toc.asMap().keySet())
          {
            Collection<TableOfContents.Entry> tocEntries = toc.asMap().get(source);

            mainVideoTOC.addAll(tocEntries);

            final String subEntryId = subEntryIDs.get(source);

            if (subEntryId != null)
              tryUploadCuePoints(cuepointLimit > 0 ? Iterables.limit(tocEntries, cuepointLimit) : tocEntries, subEntryId, kClient);
          }

          List<TableOfContents.Entry> entries = new ArrayList<>(mainVideoTOC);
          // Sorted by whole seconds; List.sort is stable, so entries within the same second keep
          // their gathered order. With a limit of 2, entries at 30 s, 5 s and 12 s upload as the
          // ones at 5 s and 12 s.
          entries.sort((e1, e2) -> (int) e1.getTimestamp().getTimestamp().toSeconds() - (int) e2.getTimestamp().getTimestamp().toSeconds());

          tryUploadCuePoints(cuepointLimit > 0 ? Iterables.limit(entries, cuepointLimit) : entries, primaryEntryID, kClient);
        }

        getState().setMessage("Finishing upload");
      }
      catch (InterruptedException interrupted)
      {
        // Interruption is reported as a cancellation; every other failure is wrapped as is.
        throw new RuntimeException("Publishing was canceled.");
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }

    private void tryUploadCuePoints(Iterable<TableOfContents.Entry> entries, String kalturaEntryId, KalturaClient kClient)
    {
      _logger.log(Level.INFO, "Attaching cue points to Kaltura entry {0}", kalturaEntryId);

      // The index starts at 1 and advances even for entries that fail, so it stays tied to list
      // position. The loop stops at the first entry for which tryUploadCuePoint returns false.
      int index = 1;

      for (TableOfContents.Entry tocEntry : entries)
      {
        if (!tryUploadCuePoint(index++, tocEntry, kalturaEntryId, kClient))
          return;
      }
    }

    /**
     * Returns false only when an error message carries the maximum-assets marker, telling the
     * caller to stop. Other failures mark the job partially succeeded and return true, so later
     * entries are still tried.
     */
    private boolean tryUploadCuePoint(int index, TableOfContents.Entry entry, String entryId, KalturaClient kClient)
    {
      try
      {
        uploadCuePoint(index, entry, entryId, kClient);
      }
      catch (Exception exception)
      {
        LogRecord record = new LogRecord(Level.WARNING, "Failed to upload toc entry [{0}] @ [{1} sec] from sourceId [{2}] to Kaltura entry [{3}]: {4}");
        record.setParameters(new Object[] {
          MoreObjects.firstNonNull(entry.getTitle(), "<untitled>"),
          entry.getTimestamp().getTimestamp().toSeconds(),
          entry.getSourceID(),
          entryId,
          exception.getLocalizedMessage()
        });
        record.setThrown(exception);

        _logger.log(record);

        // For the unsafe-HTML error, the content is reduced through createSafeID, hyphens are
        // turned into spaces, and the upload is retried once. A successful retry falls through to
        // return true without changing the status.
        if (exception.getMessage().contains(POTENTIAL_UNSAFE_TAGS))
        {
          _logger.log(Level.WARNING, " --> Cleaning up text and re-attempting upload");

          TableOfContents.Entry sanitizedEntry = new TableOfContents.Entry(entry);
          sanitizedEntry.setContent(StringUtilities.createSafeID(sanitizedEntry.getContent()).replace("-", " "));

          try
          {
            uploadCuePoint(index, sanitizedEntry, entryId, kClient);
          }
          catch (Exception retryException)
          {
            _logger.log(
              Level.WARNING,
              "Failed to upload cleaned-up toc entry [{0}] @ [{1} sec] from sourceId [{2}]: {3}",
              new Object[] {
                MoreObjects.firstNonNull(entry.getTitle(), "<untitled>"),
                entry.getTimestamp().getTimestamp().toSeconds(),
                entry.getSourceID(),
                retryException.getLocalizedMessage()
              }
            );

            getStatus().update(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED, retryException);

            return !retryException.getMessage().contains(ENTRY_MAXIMUM_ASSETS);
          }
        }
        else
        {
          getStatus().update(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED, exception);
          return !exception.getMessage().contains(ENTRY_MAXIMUM_ASSETS);
        }
      }

      return true;
    }

    private void uploadCuePoint(int index, TableOfContents.Entry entry, String entryId, KalturaClient kClient) throws InterruptedException, ExecutionException
    {
      // A helper is created per cue point, bound to the target entry and client.
      KalturaTableOfContentsHelper helper = new KalturaTableOfContentsHelper(entryId, kClient, _logger);
      KalturaTableOfContentsHelper.EntryBuilder builder = helper
        .newEntry()
        .withIndex(index)
        .withDescription(entry.getContent())
        .withTimeSeconds((int) entry.getTimestamp().getTimestamp().toSeconds())
        .withTitle(entry.getTitle());

      // Only Asset screenshots have a local file to attach; other screenshot types are left off
      // the cue point.
      if (entry.getScreenshot() != null && entry.getScreenshot() instanceof Asset)
      {
        Asset asset = (Asset) entry.getScreenshot();
        builder = builder.withFile(asset.getFile());
      }

      final String cuePointID = builder.add();

      // Entries with a source ID are mirrored into that source's remote TOC. The screenshot is
      // recorded there as a remote asset pointing at the new cue point ID only when its file
      // exists.
      if (entry.getSourceID() != null)
      {
        TableOfContents remoteTOC = _remoteTOC.getUnchecked(entry.getSourceID());
        TableOfContents.Entry remoteTOCEntry = new TableOfContents.Entry()
          .setContent(entry.getContent())
          .setTitle(entry.getTitle())
          .setSourceID(entry.getSourceID())
          .setTimestamp(entry.getTimestamp());

        if (entry.getScreenshot() != null && entry.getScreenshot() instanceof Asset && ((Asset) entry.getScreenshot()).getFile().exists())
        {
          remoteTOCEntry.setScreenshot(new RemoteAsset((Asset) entry.getScreenshot()).setEntryID(cuePointID).setRemoteType("kaltura").setCreationDate(new Date()).setUserId(_config.getUserID()));
        }

        remoteTOC.add(remoteTOCEntry);
        registerOutput("toc:" + entry.getSourceID(), remoteTOC);
      }

      refreshTimeout();

      _logger.log(
        Level.INFO,
        "Uploaded toc entry [{0}] @ [{1} sec] from sourceId [{2}] to Kaltura entry [{3}]",
        new Object[] {
          MoreObjects.firstNonNull(entry.getTitle(), "<untitled>"),
          entry.getTimestamp().getTimestamp().toSeconds(),
          entry.getSourceID(),
          entryId
        }
      );
    }

    public void setLogger(Logger logger)
    {
      _logger = logger;
    }

    private RemoteAsset kalturaEntryToRemoteAsset(Asset sourceAsset, MediaEntry entry)
    {
      // The public and download URLs both come from the entry's download URL, and the view URL
      // comes from its data URL. The name is then replaced with the entry's name.
      RemoteAsset remote = new RemoteAsset(sourceAsset)
        .setRemoteType("kaltura")
        .setPublicURL(entry.getDownloadUrl())
        .setViewURL(entry.getDataUrl())
        .setDownloadURL(entry.getDownloadUrl())
        .setEntryID(entry.getId())
        .setCreationDate(new Date())
        .setUserId(_config.getUserID());

      remote.setName(entry.getName());
      
      return remote;
    }

  }

  @Data
  public static class Category
  {
    private String _description;
    private String _name;
    private String _fullName;
    private int _id;
    private int _parentId;
    /**
     * Shared empty default; setChildren replaces it with an immutable copy, so callers cannot
     * change a category's children list through it.
     */
    private List<Category> _children = Collections.EMPTY_LIST;
    private int _childCount;

    public Category()
    {
    }

    Category(cattura.publishing.kaltura.integration.vos.Category kCategory)
    {
      _id = kCategory.getId();
      _description = kCategory.getDescription();
      _name = kCategory.getName();
      _fullName = kCategory.getFullName();
      _parentId = kCategory.getParentId();
      _childCount = kCategory.getDirectSubCategoriesCount();
    }

    public void setChildren(List<Category> children)
    {
      _children = ImmutableList.copyOf(children);
    }
  }

}
