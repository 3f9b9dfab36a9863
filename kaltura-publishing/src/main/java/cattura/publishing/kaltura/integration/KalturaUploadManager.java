/*
 * Creates media entries on a Kaltura server through a KalturaClient, uploads files into them in
 * retried chunks, and manages categories and attachment assets. A caller builds an entry with
 * entry(), whose builder resolves or creates categories and then adds the entry under the entry
 * retryer. The caller then passes that entry to upload(). The upload gets a token, sends the file
 * chunk by chunk under the chunk retryer, and attaches the token to the entry once the uploaded
 * size equals the file length. Both retryers and the chunk size are shared by every builder and
 * uploader made from one manager instance.
 */
package cattura.publishing.kaltura.integration;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaException;
import cattura.kaltura.vos.FileData;
import cattura.kaltura.vos.MediaEntry;
import cattura.publishing.kaltura.integration.vos.Categories;
import cattura.publishing.kaltura.integration.vos.Category;
import cattura.publishing.kaltura.integration.vos.UploadToken;
import cattura.utils.io.InputChunker;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class KalturaUploadManager {

	/**
	 * The value is 1024 * 1000 = 1,024,000 bytes, slightly less than one mebibyte.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 1024 * 1000;
	private static final Logger LOGGER = Logger.getLogger(KalturaUploadManager.class.getName());
	/**
	 * Separates levels in a category full name, so "A>B>C" has parent "A>B" and leaf name "C".
	 */
	private static final String CATEGORY_NAME_SEPARATOR = ">";
	/**
	 * Joins with commas, both for tag lists and for the category ID list that is set on an entry.
	 */
	private static Joiner TAG_JOINER = Joiner.on(',');
	private static final String UPLOAD_TOKEN_SERVICE = "uploadToken";
	private static final String CATEGORY_SERVICE = "category";
	private static final String MEDIA_SERVICE = "media";
	private static final String ATTACHMENT_ASSET_SERVICE = "attachment_attachmentasset";
	private final KalturaClient _clientWrapper;
	private Logger _logger = LOGGER;
	private int _chunkSize = DEFAULT_CHUNK_SIZE;
	private Retryer _entryRetryer;
	private Retryer _chunkRetryer;
	/**
	 * Shared by both retryers; it logs only attempts that ended in an exception, with the attempt
	 * number and the cause's class and message.
	 */
	private final RetryListener _defaultRetryListener = new RetryListener() {
		@Override
		public <V> void onRetry(Attempt<V> attempt) {
			if (attempt.hasException()) {
				_logger.log(Level.WARNING, "Attempt {0} failed due to a {1} (message={2})...",
						new Object[]{attempt.getAttemptNumber(), attempt.getExceptionCause().getClass().getName(),
							attempt.getExceptionCause().getLocalizedMessage()});
			}
		}
	};

	/**
	 * A null logger keeps the class-wide logger. The entry retryer gets 1 attempt and the chunk
	 * retryer gets 10, so both are set before any upload runs.
	 */
	public KalturaUploadManager(KalturaClient client, Logger logger) {
		_clientWrapper = client;
		if (logger != null) {
			_logger = logger;
		}
		setEntryUploadAttempts(1);
		setChunkUploadAttempts(10);
	}

	public EntryBuilder entry() {
		return new EntryBuilder();
	}

	/**
	 * Runs the whole upload synchronously on the calling thread, reporting each uploaded chunk to
	 * the callback.
	 */
	public MediaEntry upload(File source, MediaEntry target, Consumer<EntryUploader.Progress> callback)
			throws InterruptedException, ExecutionException, RetryException {
		return new EntryUploader(source, target, callback).call();
	}

	/**
	 * Takes four server calls in order: create an upload token, send the whole file to it in one
	 * request, add an attachment asset record to the entry, then bind the token's content to that
	 * asset. It returns the new asset's ID.
	 */
	public String addAttachmentAsset(final String entryID, final String title, final File file,
			final String fileName, final List<String> tags, final String type)
			throws InterruptedException, ExecutionException {
		String token = (String) _clientWrapper
				.execute(UPLOAD_TOKEN_SERVICE, "add", Collections.emptyMap())
				.getOrRethrow().get("id");
		// Unlike media uploads, the file goes up in a single call with no chunking or retry.
		_clientWrapper.execute(UPLOAD_TOKEN_SERVICE, "upload", ImmutableMap.of(
				"uploadTokenId", token,
				"fileData", file))
				.getOrRethrow();
		Map<String, Object> asset = Maps.newLinkedHashMap();
		asset.put("objectType", "KalturaAttachmentAsset");
		asset.put("filename", fileName);
		asset.put("title", title);
		asset.put("tags", TAG_JOINER.join(tags));
		// With a null type, the format key is left out of the request entirely.
		if (type != null) {
			asset.put("format", type);
		}
		// The asset map is replaced by the server's response, so the later "id" lookups read the
		// server-assigned ID.
		asset = _clientWrapper.execute(ATTACHMENT_ASSET_SERVICE, "add",
				ImmutableMap.of(
						"entryId", entryID,
						"attachmentAsset", asset))
				.getOrRethrow();

		_clientWrapper.execute(ATTACHMENT_ASSET_SERVICE, "setContent", ImmutableMap.of(
				"id", asset.get("id"),
				"contentResource", ImmutableMap.of(
						"objectType", "KalturaUploadedFileTokenResource",
						"token", token)))
				.getOrRethrow();
		return (String) asset.get("id");
	}

	/**
	 * Set the maximum chunk size in bytes for uploading parts of large files.
	 */
	public void setChunkSize(int chunkSize) {
		this._chunkSize = chunkSize;
	}

	/**
	 * Zero or a negative count means the retryer never stops. Every exception except
	 * InterruptedException triggers a retry, and the waits grow exponentially up to 30 seconds.
	 * Calling this replaces any retryer set earlier with setEntryRetryer.
	 */
	public void setEntryUploadAttempts(final int uploadAttempts) {
		this.setEntryRetryer(RetryerBuilder.<MediaEntry>newBuilder()
				.withWaitStrategy(WaitStrategies.exponentialWait(30, TimeUnit.SECONDS))
				.withStopStrategy(
						(uploadAttempts > 0) ? StopStrategies.stopAfterAttempt(uploadAttempts)
						: StopStrategies.neverStop())
				.retryIfException((Throwable given) -> !(given instanceof InterruptedException))
				.withRetryListener(_defaultRetryListener)
				.build());
	}

	/**
	 * The entry retryer wraps both entry creation in EntryBuilder.call and the whole
	 * get-and-upload step in EntryUploader.call, and its result is cast to MediaEntry there.
	 */
	public void setEntryRetryer(Retryer retryer) {
		this._entryRetryer = retryer;
	}

	/**
	 * Same policy as the entry retryer, but it applies to a single chunk send and its result is
	 * cast to UploadToken by ChunkedUploader.
	 */
	public void setChunkUploadAttempts(final int chunkUploadAttempts) {
		this.setChunkRetryer(RetryerBuilder.<UploadToken>newBuilder()
				.withWaitStrategy(WaitStrategies.exponentialWait(30, TimeUnit.SECONDS))
				.withStopStrategy(
						(chunkUploadAttempts > 0) ? StopStrategies.stopAfterAttempt(
								chunkUploadAttempts)
						: StopStrategies.neverStop())
				.retryIfException((Throwable given) -> !(given instanceof InterruptedException))
				.withRetryListener(_defaultRetryListener)
				.build());
	}

	public void setChunkRetryer(Retryer retryer) {
		this._chunkRetryer = retryer;
	}

	/**
	 * List all visible categories.
	 *
	 * @return All visible categories
	 */
	public List<Category> getCategories() throws InterruptedException, ExecutionException {
		return getCategories(null);
	}

	/**
	 * List the categories matching the filter, requesting page after page until all are fetched.
	 */
	public List<Category> getCategories(Map<String, Object> filter)
			throws InterruptedException, ExecutionException {
		// Requests pages of 500 until the collected count reaches the server's total. For example,
		// a total of 1200 fetches pages 1, 2 and 3 (500, 1000, then 1200 collected) and stops.
		List<Category> categories = Lists.newArrayList();
		int page = 1;
		Categories response;
		do {
			response = _clientWrapper.execute(CATEGORY_SERVICE, "list",
					ImmutableMap.of(
							"filter", ImmutableMap
							.<String, Object>builder()
							.put("objectType", "KalturaCategoryFilter")
							.putAll(filter != null ? filter : Collections.<String, Object>emptyMap())
							.build(),
							"pager", ImmutableMap.of(
									"objectType", "KalturaPager",
									"pageIndex", page,
									"pageSize", 500)), Categories.class)
					.getOrRethrow();
			categories.addAll(response.getObjects());
			++page;
		} while (response.getTotalCount() > categories.size());
		return categories;
	}

	/**
	 * Get first category matching name
	 */
	public Optional<Category> getCategoryByName(String categoryName)
			throws InterruptedException, ExecutionException {
		// The server filters on the full name, and the loop then keeps the first category whose
		// short name or full name equals the argument, ignoring case.
		for (Category category : getCategories(ImmutableMap.of("fullNameEqual", categoryName))) {
			if (category.getName().equalsIgnoreCase(categoryName) || category.getFullName()
					.equalsIgnoreCase(categoryName)) {
				return Optional.of(category);
			}
		}
		return Optional.empty();
	}

	public Optional<Category> getCategoryById(int id) {
		return _clientWrapper.execute(CATEGORY_SERVICE, "get", ImmutableMap.of("id", id), Category.class).asOptional();
	}

	/**
	 * Create a category for a specified full name.
	 *
	 * This will also create any parents required.
	 */
	public Category createCategory(String categoryFullName)
			throws InterruptedException, ExecutionException {
		Map<String, Object> categoryParams = Maps.newLinkedHashMap();
		Category parent = null;
		String categoryName = categoryFullName;
		// For "A>B>C", the parent "A>B" is looked up first and created if absent. That recursive
		// call looks up "A" the same way, so missing ancestors are created from the top down.
		if (categoryName.contains(CATEGORY_NAME_SEPARATOR)) {
			String categoryParent = categoryFullName.substring(0,
					categoryFullName.lastIndexOf(CATEGORY_NAME_SEPARATOR));
			parent = getCategoryByName(categoryParent).orElse(null);
			if (parent == null) {
				parent = createCategory(categoryParent);
			}
			// Keeps only the text after the last separator, e.g. "C", as the name sent to the
			// server. The hierarchy comes from parentId instead.
			categoryName = categoryFullName.substring(
					categoryFullName.lastIndexOf(CATEGORY_NAME_SEPARATOR)
					+ CATEGORY_NAME_SEPARATOR.length());
		}
		if (parent != null) {
			categoryParams.put("parentId", parent.getId());
		}
		categoryParams.put("name", categoryName);
		Category category = _clientWrapper.<Category>execute(CATEGORY_SERVICE, "add",
				ImmutableMap.of("category", categoryParams), Category.class)
				.getOrRethrow();
		return category;
	}

	/**
	 * Extends Observable so that each successful chunk notifies observers with the token's total
	 * uploaded size.
	 */
	private class ChunkedUploader extends Observable {

		private final Retryer _retryer;

		public ChunkedUploader(Retryer retryer) {
			_retryer = retryer;
		}

		public MediaEntry uploadMediaFileAndAttachToEmptyEntry(final File file,
				final MediaEntry entry)
				throws InterruptedException, ExecutionException, RetryException {
			// Checked before any server call, so no upload token is created for a missing file.
			if (!file.exists()) {
				throw new RuntimeException("No such file: " + file);
			}

			UploadToken upToken = _clientWrapper
					.execute(UPLOAD_TOKEN_SERVICE, "add", Collections.emptyMap(), UploadToken.class)
					.getOrRethrow();

			// A one-based chunk counter, used only in log messages.
			int i = 0;
			_logger.log(Level.INFO, "Beginning upload. Total file size is {0}",
					file.length());
			InputChunker chunker = new InputChunker(_chunkSize);
			for (InputChunker.Chunk chunk : chunker.chunk(Files.asByteSource(file))) {
				// Checked between chunks so an interrupt stops the upload at a chunk boundary.
				// Thread.interrupted also clears the thread's flag.
				if (Thread.interrupted()) {
					throw new InterruptedException("Upload of " + file + " was interrupted");
				}
				++i;
				// A first chunk is labelled "first" even when it is also the last. The label
				// affects only the log line.
				String chunkPosition = "middle";
				if (chunk.isFirst()) {
					chunkPosition = "first";
				} else if (chunk.isLast()) {
					chunkPosition = "last";
				}
				_logger.log(Level.INFO, "Attempting to upload " + chunkPosition + " chunk {0}, size {1}",
						new Object[]{i, chunk.getData().length});
				// Copied into a final local because upToken is reassigned each iteration and the
				// lambda cannot capture it.
				final String uploadTokenId = upToken.getId();
				try {
					// Read once before the retry loop, so every retry of this chunk resends the
					// same bytes at the same offset.
					long resumeAt = upToken.getUploadedFileSize();
					upToken = (UploadToken) _retryer.call(
							() -> {
								UploadToken newToken =
										_clientWrapper
										.<UploadToken>execute(UPLOAD_TOKEN_SERVICE, "upload",
												ImmutableMap.of(
														"uploadTokenId", uploadTokenId,
														"fileData", FileData.fromByteSource(file.getName(),
																"application/x-octet-stream",
																ByteSource.wrap(chunk.getData())),
														"resume", !chunk.isFirst(),
														"finalChunk", chunk.isLast(),
														"resumeAt", resumeAt), UploadToken.class)
										.getOrRethrow();
								// Checks that the server's total grew by exactly this chunk's
								// size. For example, with resumeAt 1,024,000 and a 1,024,000-byte
								// chunk, the token must report 2,048,000. A negative resumeAt
								// counts as zero, and a mismatch throws so the retryer sends the
								// chunk again.
								long uploadedAmount = newToken.getUploadedFileSize() - Math.max(resumeAt, 0);
								if (uploadedAmount != chunk.getData().length) {
									throw new KalturaException("Uploaded amount (" + uploadedAmount
											+ ") does not match chunk size (" + chunk.getData().length
											+ ")");
								}
								return newToken;
							});
				} catch (ExecutionException exception) {
					// The retryer does not retry an InterruptedException and wraps it in an
					// ExecutionException. This unwraps it so callers see an ordinary interrupt.
					if (exception.getCause() instanceof InterruptedException) {
						throw new InterruptedException("Upload of " + file + " was interrupted");
					} else {
						throw exception;
					}
				}

				_logger.log(Level.INFO,
						"Successfully uploaded chunk {0}, size {1}, {2} of {3} ({4}%) uploaded in total",
						new Object[]{i,
							chunk.getData().length,
							upToken.getUploadedFileSize(),
							file.length(),
							100 * ((double) upToken.getUploadedFileSize()
							/ file.length())});

				// Observable drops notifications unless setChanged is called first.
				setChanged();
				notifyObservers(upToken.getUploadedFileSize());
			}
			// The token is attached to the entry only when the server holds every byte of the
			// file. Otherwise the upload is reported as failed.
			if (file.length() == upToken.getUploadedFileSize()) {
				return _clientWrapper.execute(MEDIA_SERVICE, "addContent",
						ImmutableMap.of(
								"entryId", entry.getId(),
								"resource", ImmutableMap.of(
										"objectType", "KalturaUploadedFileTokenResource",
										"token", upToken.getId())),
						MediaEntry.class)
						.getOrRethrow();
			} else {
				_logger.log(Level.WARNING,
						"File size of {0} ({1}) does not match uploaded amount {2}.",
						new Object[]{file, file.length(), upToken.getUploadedFileSize()});
				throw new KalturaException("File " + file + " not uploaded successfully!");
			}
		}

	}

	public static final class AttachmentTypes {

		public static final String TEXT = "1";
		public static final String MEDIA = "2";
		public static final String DOCUMENT = "3";
	}

	/**
	 * Uploads one file into one existing entry and reports progress through the callback. It is
	 * run by upload(), or it can be submitted as a Callable.
	 */
	public class EntryUploader implements Callable<MediaEntry> {

		private final File _source;
		private final MediaEntry _targetEntry;
		private final Consumer<EntryUploader.Progress> _callback;

		public EntryUploader(File source, MediaEntry target,
				Consumer<EntryUploader.Progress> callback) {
			this._source = source;
			this._targetEntry = target;
			this._callback = callback;
		}

		@Override
		public MediaEntry call() throws InterruptedException, ExecutionException, RetryException {
			// A single uploader and observer serve every entry-level retry. Each retry starts over
			// with a fresh upload token.
			@SuppressWarnings("unchecked")
			ChunkedUploader uploader = new ChunkedUploader(_chunkRetryer);

			uploader.addObserver((observable, arg) -> {
				if (arg instanceof Number) {
					_callback.accept(new Progress(_source, ((Number) arg).longValue()));
				}
			});

			// On a retry, the entry is fetched again, so content attached by an earlier partial
			// attempt is returned instead of being uploaded twice.
			MediaEntry uploadedEntry = (MediaEntry) _entryRetryer.call(() -> {
				// Only attach content if the entry has none yet (status "7"), otherwise return it as is
				MediaEntry existingEntry = _clientWrapper.execute(MEDIA_SERVICE, "get",
						ImmutableMap.of("entryId", _targetEntry.getId()),
						MediaEntry.class).getOrRethrow();
				if (!existingEntry.getStatus().equals(MediaEntry.NO_CONTENT)) {
					_logger.log(Level.INFO,
							"Entry {0} already has content so not attempting to attach content",
							existingEntry.getId());
					return existingEntry;
				}
				return uploader.uploadMediaFileAndAttachToEmptyEntry(_source, _targetEntry);
			});
			_logger.info("Finished uploading to entry " + uploadedEntry.getId() + " : " + uploadedEntry
					.getStatus());
			return uploadedEntry;
		}

		/**
		 * A snapshot of one chunk notification. The fraction is computed once from the file length
		 * at construction; for example, 2,048,000 bytes of a 4,096,000-byte file gives 0.5.
		 */
		public class Progress {

			private final long _bytesWritten;
			private final File _file;
			private final double _progress;

			Progress(File file, long bytesWritten) {
				this._file = file;
				this._bytesWritten = bytesWritten;
				this._progress = ((double) bytesWritten) / this._file.length();
			}

			public File getFile() {
				return this._file;
			}

			public long getBytesWritten() {
				return this._bytesWritten;
			}

			public double getProgress() {
				return this._progress;
			}

			@Override
			public String toString() {
				return "KalturaUploadManager.EntryUploader.Progress(_bytesWritten="
						+ this.getBytesWritten() + ", _file=" + this.getFile() + ", _progress="
						+ this.getProgress() + ")";
			}
		}
	}

	/**
	 * Immutable-style builder: each setter copies this builder, changes one field on the copy and
	 * returns it, leaving the receiver unchanged, so a partly configured builder can be reused as
	 * a template.
	 */
	public class EntryBuilder implements Callable<MediaEntry> {

		private String _entryName;
		/**
		 * The empty defaults make createEmptyEntry skip setting tags or category IDs when none
		 * were given.
		 */
		private List<String> _tags = Collections.EMPTY_LIST;
		private String _partnerData = "";
		private Dimension _size;
		private int _type = MediaEntry.VIDEO;
		private List<String> _categories = Collections.EMPTY_LIST;
		private String _ownerID;
		private String _parentEntryID;
		private String _referenceID;
		private String _templateEntryID;

		EntryBuilder() {
		}

		/**
		 * Lists are shared because the setters store only unmodifiable copies. Dimension is
		 * mutable, so it is copied.
		 */
		EntryBuilder(EntryBuilder other) {
			this._entryName = other._entryName;
			this._size = (other._size != null) ? new Dimension(other._size) : null;
			this._tags = other._tags;
			this._categories = other._categories;
			this._partnerData = other._partnerData;
			this._type = other._type;
			this._ownerID = other._ownerID;
			this._parentEntryID = other._parentEntryID;
			this._referenceID = other._referenceID;
			this._templateEntryID = other._templateEntryID;
		}

		public EntryBuilder templateEntryID(String templateEntryID) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._templateEntryID = templateEntryID;
			return builder;
		}

		public EntryBuilder size(Dimension size) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._size = new Dimension(size);
			return builder;
		}

		/**
		 * Empty strings are dropped, so they never turn into empty tags in the joined string.
		 */
		public EntryBuilder tags(List<String> tags) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._tags = Collections.unmodifiableList(
					tags.stream().filter(tag -> !tag.isEmpty()).collect(Collectors.toList()));
			return builder;
		}

		public EntryBuilder partnerData(String partnerData) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._partnerData = partnerData;
			return builder;
		}

		public EntryBuilder entryName(String entryName) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._entryName = entryName;
			return builder;
		}

		public EntryBuilder ownerID(String ownerID) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._ownerID = ownerID;
			return builder;
		}

		public EntryBuilder parentEntryID(String parentEntryID) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._parentEntryID = parentEntryID;
			return builder;
		}

		public EntryBuilder entryType(int mediaType) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._type = mediaType;
			return builder;
		}

		/**
		 * Empty names are dropped so that no blank category gets looked up or created.
		 */
		public EntryBuilder categories(List<String> categories) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._categories = Collections.unmodifiableList(categories
					.stream()
					.filter(category -> !category.isEmpty())
					.collect(Collectors.toList()));
			return builder;
		}

		public EntryBuilder referenceID(String referenceID) {
			EntryBuilder builder = new EntryBuilder(this);
			builder._referenceID = referenceID;
			return builder;
		}

		/**
		 * Same as call(). It creates the entry on the server and returns the server's copy.
		 */
		public MediaEntry add()
				throws InterruptedException, ExecutionException, RetryException {
			return call();
		}

		@Override
		public MediaEntry call()
				throws InterruptedException, ExecutionException, RetryException {
			// Category lookup and creation happen here, outside the retryer; only the media "add"
			// request below is retried.
			MediaEntry entryToCreate = createEmptyEntry();
			MediaEntry createdEntry = (MediaEntry) _entryRetryer
					.call(
							() -> _clientWrapper
							.<MediaEntry>execute(MEDIA_SERVICE, "add", ImmutableMap.of(
									"entry", entryToCreate),
									MediaEntry.class)
							.getOrRethrow());
			_logger.log(Level.INFO,
					"New video entry ({0}: {1}) created successfuly with categories {2}, tags {3}",
					new Object[]{
						createdEntry.getId(),
						createdEntry.getStatus(),
						createdEntry.getCategoriesIds(),
						createdEntry.getTags()
					});
			return createdEntry;
		}

		private MediaEntry createEmptyEntry() throws InterruptedException, ExecutionException {
			MediaEntry entry = new MediaEntry();
			entry.setName(_entryName);
			if (!_tags.isEmpty()) {
				entry.setTags(TAG_JOINER.join(_tags));
			}
			if (!_categories.isEmpty()) {
				List<String> categoryIDs = new ArrayList<>();
				for (String categoryName : _categories) {
					// Each value is tried first as a category name. If no name matches and the
					// text parses as an integer, it is tried as a category ID; for "42", name
					// lookup fails, then getCategoryById(42) runs.
					Category category =
							getCategoryByName(categoryName).orElseGet(
									() -> Optional.ofNullable(Ints.tryParse(categoryName))
									.flatMap(id -> getCategoryById(id)).orElse(null));
					// A value that matches neither a name nor an ID becomes a new category, along
					// with any missing parents.
					if (category == null) {
						category = createCategory(categoryName);
					}
					categoryIDs.add(String.valueOf(category.getId()));
				}
				entry.setCategoriesIds(TAG_JOINER.join(categoryIDs));
			}
			entry.setMediaType(_type);
			entry.setPartnerData(_partnerData);
			entry.setReferenceId(_referenceID);
			entry.setTemplateEntryId(_templateEntryID);
			if (_size != null) {
			}
			if (_ownerID != null) {
				entry.setUserId(_ownerID);
			}
			if (_parentEntryID != null) {
				entry.setParentEntryId(_parentEntryID);
			}
			return entry;
		}
	}
}
