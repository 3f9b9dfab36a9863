/*
 * Stand-in for a Kaltura server (api_v3), written from this project's client calls: only the services and actions
 * the project calls, state in memory, accounts (partners, secrets, app tokens, users) from a JSON file.
 */
package stubs.kaltura;

import cattura.utils.string.StringUtilities;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Bytes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Answers {@code POST /api_v3/service/{service}/action/{action}} with multipart form fields, and serves the bytes of
 * entries and assets by {@code GET /content/{id}}. Start: {@code KalturaServer <port> <accounts.json>}.
 */
public class KalturaServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern API_PATH = Pattern.compile("/api_v3/service/([^/]+)/action/([^/]+)");
    private static final Pattern FIELD_KEY = Pattern.compile("\\[([^\\]]*)\\]");
    private static final Pattern REQUEST_KEY = Pattern.compile("(\\d+):(.+)");
    private static final Pattern MARKUP = Pattern.compile("<\\s*/?\\s*[A-Za-z!][^>]*>");
    private static final List<String> ENTRY_FIELDS = List.of("name", "description", "tags", "partnerData", "categoriesIds",
            "referenceId", "templateEntryId", "userId", "parentEntryId");
    private static final int WIDGET_SESSION = -1;
    private static final String NO_CONTENT = "7";
    private static final String READY = "2";
    private static final int UPLOAD_PARTIAL = 1, UPLOAD_FULL = 2, UPLOAD_CLOSED = 3;
    private static final int MAX_PAGE_SIZE = 500;

    record AppToken(String id, String token, String hashType) {
    }

    record Partner(int id, String adminSecret, String secret, Integer cuePointLimit, List<AppToken> appTokens,
                   List<Map<String, Object>> users) {
    }

    record Accounts(List<Partner> partners) {
    }

    record Session(int partnerId, int type, String userId) {
    }

    static class ApiException extends RuntimeException {
        final String _code;

        ApiException(final String code, final String format, final Object... args) {
            super(String.format(format, args));
            _code = code;
        }
    }

    private final HttpServer _server;
    private final Map<Integer, Partner> _partners;
    private final Map<String, Session> _sessions = new HashMap<>();
    /** Entries, upload tokens, assets and cue points, by id. */
    private final Map<String, Map<String, Object>> _objects = new HashMap<>();
    private final Map<String, byte[]> _data = new HashMap<>();
    private final Map<Integer, Map<String, Object>> _categories = new TreeMap<>();
    private int _lastId;
    private String _baseUrl;

    private KalturaServer(final int port, final Path accounts) throws IOException {
        _partners = MAPPER.readValue(accounts.toFile(), Accounts.class).partners().stream()
                .collect(Collectors.toMap(Partner::id, partner -> partner));
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the given port (0 for a free one).
     */
    public static KalturaServer start(final int port, final Path accounts) throws IOException {
        final KalturaServer server = new KalturaServer(port, accounts);
        server._server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException {
        final KalturaServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Kaltura stand-in server at " + server.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * What the server holds for an entry (assets and cue points, in the order they were made), for tests in-process.
     */
    public List<Map<String, Object>> objectsOf(final String entryId) {
        return _objects.values().stream().filter(object -> entryId.equals(object.get("entryId")))
                .sorted(Comparator.comparing(object -> (String) object.get("id"))).collect(Collectors.toList());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            final Matcher api = API_PATH.matcher(path);

            _baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/content/") && _data.containsKey(path.split("/")[2])) {
                respond(exchange, 200, "application/octet-stream", _data.get(path.split("/")[2]));
            } else if (api.matches() && "POST".equals(exchange.getRequestMethod())) {
                final Map<String, Object> fields = parseMultipart(exchange);
                final Object result = "multirequest".equals(api.group(1)) ? multiRequest(fields)
                        : call(api.group(1), api.group(2), fields, (String) fields.get("ks"));
                // Every answer and error goes out as JSON here, whatever format field the request
                // carries, unlike Kaltura, whose api_v3 answers in XML unless format=1 asks for
                // JSON.
                respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(result));
            } else {
                respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The form's fields, text as strings and file parts as bytes.
     */
    private static Map<String, Object> parseMultipart(final HttpExchange exchange) throws IOException {
        final Map<String, Object> fields = new LinkedHashMap<>();
        final String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        final byte[] body = exchange.getRequestBody().readAllBytes();

        if (!boundaryMatch.find()) {
            return fields;
        }
        final byte[] boundary = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);

        while (start >= 0) {
            final int partStart = start + boundary.length + 2;
            final int next = indexOf(body, boundary, partStart);
            if (next < 0) {
                break;
            }
            final int headersEnd = indexOf(body, headerEnd, partStart);
            final String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            final Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            final byte[] value = Arrays.copyOfRange(body, headersEnd + headerEnd.length, next - 2);

            if (name.find()) {
                fields.put(name.group(1), headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return fields;
    }

    private static int indexOf(final byte[] data, final byte[] target, final int from) {
        for (int i = from; i <= data.length - target.length; i++) {
            if (Arrays.equals(data, i, i + target.length, target, 0, target.length)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Form fields named {@code a[b][c]} as nested maps.
     */
    private static Map<String, Object> nest(final Map<String, Object> fields) {
        final Map<String, Object> result = new LinkedHashMap<>();

        fields.forEach((key, value) -> {
            final int bracket = key.indexOf('[');
            final List<String> path = new ArrayList<>(List.of(bracket < 0 ? key : key.substring(0, bracket)));
            final Matcher parts = FIELD_KEY.matcher(bracket < 0 ? "" : key.substring(bracket));
            while (parts.find()) {
                path.add(parts.group(1));
            }
            Map<String, Object> target = result;
            for (final String part : path.subList(0, path.size() - 1)) {
                target = (Map<String, Object>) target.computeIfAbsent(part, ignored -> new LinkedHashMap<String, Object>());
            }
            target.put(path.get(path.size() - 1), value);
        });
        return result;
    }

    /**
     * Runs the numbered requests in order, each answer or error in its place.
     */
    private List<Object> multiRequest(final Map<String, Object> fields) {
        final Map<Integer, Map<String, Object>> requests = new TreeMap<>();

        fields.forEach((key, value) -> {
            final Matcher request = REQUEST_KEY.matcher(key);
            if (request.matches()) {
                requests.computeIfAbsent(Integer.valueOf(request.group(1)), ignored -> new LinkedHashMap<>()).put(request.group(2), value);
            }
        });
        return requests.values().stream()
                .map(request -> call((String) request.get("service"), (String) request.get("action"), request,
                        (String) request.getOrDefault("ks", fields.get("ks"))))
                .collect(Collectors.toList());
    }

    private Object call(final String service, final String action, final Map<String, Object> fields, final String ks) {
        final String name = service + "." + action;

        try {
            final Object result = dispatch(name, nest(fields), ks);
            final Object id = result instanceof Map ? ((Map<?, ?>) result).get("id") : null;
            System.out.println(name + (id != null ? " -> " + id : ""));
            return result;
        } catch (final ApiException exception) {
            System.out.println(name + " !! " + exception._code);
            return Map.of("objectType", "KalturaAPIException", "code", exception._code,
                    "message", exception.getMessage(), "args", Map.of());
        }
    }

    private Object dispatch(final String name, final Map<String, Object> params, final String ks) {
        switch (name) {
            case "session.start":
                return startSession(params);
            case "session.startWidgetSession":
                return startWidgetSession(params);
            case "appToken.startSession":
                return startAppTokenSession(params, ks);
        }
        final Session session = _sessions.get(ks);
        if (session == null || session.type() == WIDGET_SESSION) {
            throw new ApiException("INVALID_KS", "Invalid KS \"%s\"", ks);
        }
        switch (name) {
            case "media.add":
                return addEntry(session, map(params, "entry"));
            case "media.get":
                return find(session, "entryId", params, "ENTRY_ID_NOT_FOUND");
            case "media.addContent":
                return addContent(session, params);
            case "uploadToken.add":
                return add(session, new LinkedHashMap<>(Map.of("objectType", "KalturaUploadToken", "status", 0, "uploadedFileSize", 0)));
            case "uploadToken.upload":
                return upload(session, params);
            case "category.list":
                return listCategories(session, map(params, "filter"), map(params, "pager"));
            case "category.get":
                return category(session, params.get("id"));
            case "category.add":
                return addCategory(session, map(params, "category"));
            case "user.list":
                final List<Map<String, Object>> users = _partners.get(session.partnerId()).users();
                // The user filter is ignored in this stub, so user.list pages through all users of
                // the partner from the accounts file, unlike Kaltura, which applies the filter.
                return page("KalturaUserListResponse", users.stream().map(user -> withType(user, "KalturaUser")).collect(Collectors.toList()), map(params, "pager"));
            case "attachment_attachmentasset.add":
                return addAsset(session, params, "attachmentAsset");
            case "thumbasset.add":
                return addAsset(session, params, "thumbAsset");
            case "attachment_attachmentasset.setContent":
            case "thumbasset.setContent":
                return setAssetContent(session, params);
            case "cuepoint_cuepoint.add":
                return addCuePoint(session, map(params, "cuePoint"));
            case "cuepoint_cuepoint.update":
                return updateCuePoint(session, params);
            // Any service or action not listed above answers SERVICE_FORBIDDEN here, including
            // ones Kaltura offers, such as media.list or media.delete.
            default:
                throw new ApiException("SERVICE_FORBIDDEN", "The access to service [%s] is forbidden", name);
        }
    }

    private String newSession(final int partnerId, final int type, final String userId) {
        // A KS here is a random 48-character key into an in-memory map that never expires, unlike
        // Kaltura's KS, which carries its partner, expiry and privileges signed with the partner
        // secret. A restart of this server therefore invalidates every session.
        final String ks = StringUtilities.createRandomString(48);
        _sessions.put(ks, new Session(partnerId, type, userId));
        return ks;
    }

    /**
     * An admin session (type 2) needs the admin secret, any other type takes either secret.
     */
    private String startSession(final Map<String, Object> params) {
        final Partner partner = _partners.get(Integer.valueOf(string(params, "partnerId", "-1")));
        final int type = Integer.parseInt(string(params, "type", "0"));
        final String secret = string(params, "secret", "");

        // The expiry and privileges arguments are ignored in this stub, so the session has no time
        // limit or privilege list, unlike Kaltura's session.start, which applies both.
        if (partner == null || !(secret.equals(partner.adminSecret()) || type != 2 && secret.equals(partner.secret()))) {
            throw new ApiException("START_SESSION_ERROR", "Error while starting session for partner [%s]", params.get("partnerId"));
        }
        return newSession(partner.id(), type, string(params, "userId", ""));
    }

    private Map<String, Object> startWidgetSession(final Map<String, Object> params) {
        final String widgetId = string(params, "widgetId", "");
        final Partner partner = widgetId.startsWith("_") ? _partners.get(Integer.valueOf(widgetId.substring(1))) : null;

        if (partner == null) {
            throw new ApiException("INVALID_WIDGET_ID", "Invalid widget id [%s]", widgetId);
        }
        return Map.of("objectType", "KalturaStartWidgetSessionResponse", "partnerId", partner.id(),
                "ks", newSession(partner.id(), WIDGET_SESSION, "0"), "userId", "0");
    }

    /**
     * The token hash is the hex of the app token's hash type over the session key followed by the token.
     */
    private Map<String, Object> startAppTokenSession(final Map<String, Object> params, final String ks) {
        final Session session = _sessions.get(ks);
        if (session == null) {
            throw new ApiException("INVALID_KS", "Invalid KS \"%s\"", ks);
        }
        final AppToken token = _partners.get(session.partnerId()).appTokens().stream()
                .filter(candidate -> candidate.id().equals(params.get("id"))).findFirst()
                .orElseThrow(() -> new ApiException("APP_TOKEN_ID_NOT_FOUND", "Application token id [%s] not found", params.get("id")));
        final String expected;
        try {
            expected = HexFormat.of().formatHex(MessageDigest.getInstance(token.hashType())
                    .digest((ks + token.token()).getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        if (!expected.equalsIgnoreCase(string(params, "tokenHash", ""))) {
            throw new ApiException("INVALID_APP_TOKEN_HASH", "Invalid application token hash");
        }
        final String userId = "app-token:" + token.id();
        // Whatever type, userId, expiry or privileges the call asks for, this stub always starts a
        // user session (type 0) for "app-token:" plus the token id. Kaltura takes the session's
        // type, user and privileges from the app token and the call.
        return Map.of("objectType", "KalturaSessionInfo", "ks", newSession(session.partnerId(), 0, userId),
                "partnerId", session.partnerId(), "userId", userId, "sessionType", 0);
    }

    private Map<String, Object> add(final Session session, final Map<String, Object> object) {
        // Ids here come from one running counter shared with categories, so consecutive calls give
        // 0_00000001, 0_00000002 and so on, unlike Kaltura's entry ids, which are not sequential.
        final String id = "0_" + String.format("%08d", ++_lastId);
        object.put("id", id);
        object.put("partnerId", session.partnerId());
        object.put("createdAt", System.currentTimeMillis() / 1000);
        _objects.put(id, object);
        return object;
    }

    private Map<String, Object> find(final Session session, final String idParam, final Map<String, Object> params, final String notFoundCode) {
        final Object id = params.get(idParam);
        final Map<String, Object> object = _objects.get(String.valueOf(id));
        if (object == null || !object.get("partnerId").equals(session.partnerId())) {
            throw new ApiException(notFoundCode, "Object id \"%s\" not found", id);
        }
        return object;
    }

    private Map<String, Object> addEntry(final Session session, final Map<String, Object> entry) {
        final Map<String, Object> created = new LinkedHashMap<>();

        created.put("objectType", "KalturaMediaEntry");
        ENTRY_FIELDS.stream().filter(entry::containsKey).forEach(field -> created.put(field, entry.get(field)));
        created.putIfAbsent("userId", session.userId());
        created.put("mediaType", Integer.valueOf(string(entry, "mediaType", "1")));
        created.put("status", NO_CONTENT);
        if (created.containsKey("parentEntryId")) {
            find(session, "parentEntryId", created, "ENTRY_ID_NOT_FOUND");
        }
        return add(session, created);
    }

    private Map<String, Object> addContent(final Session session, final Map<String, Object> params) {
        final Map<String, Object> entry = find(session, "entryId", params, "ENTRY_ID_NOT_FOUND");

        if (!NO_CONTENT.equals(entry.get("status"))) {
            throw new ApiException("ENTRY_ALREADY_WITH_CONTENT", "Entry already associated with content");
        }
        _data.put((String) entry.get("id"), resourceData(session, map(params, "resource")));
        // The entry becomes READY as soon as its content is attached, unlike Kaltura, which
        // converts the content first and keeps the entry in another status until conversion ends.
        entry.put("status", READY);
        entry.put("downloadUrl", _baseUrl + "/content/" + entry.get("id") + "/download");
        entry.put("dataUrl", _baseUrl + "/content/" + entry.get("id") + "/data");
        return entry;
    }

    /**
     * The bytes of an uploaded file token (which closes it) or of another asset.
     */
    private byte[] resourceData(final Session session, final Map<String, Object> resource) {
        if ("KalturaUploadedFileTokenResource".equals(resource.get("objectType"))) {
            final Map<String, Object> token = find(session, "token", resource, "UPLOAD_TOKEN_NOT_FOUND");
            if (!token.get("status").equals(UPLOAD_FULL)) {
                throw new ApiException("UPLOAD_TOKEN_NOT_COMPLETED", "Upload token [%s] is not completed", token.get("id"));
            }
            token.put("status", UPLOAD_CLOSED);
            return _data.get(token.get("id"));
        } else if ("KalturaAssetResource".equals(resource.get("objectType"))) {
            final Map<String, Object> asset = find(session, "assetId", resource, "ASSET_ID_NOT_FOUND");
            if (!_data.containsKey(asset.get("id"))) {
                throw new ApiException("ASSET_NOT_READY", "Asset [%s] has no content", asset.get("id"));
            }
            return _data.get(asset.get("id"));
        }
        throw new ApiException("RESOURCE_TYPE_NOT_SUPPORTED", "Resource of type [%s] is not supported", resource.get("objectType"));
    }

    /**
     * A chunk: the data start over unless {@code resume}, when the chunk goes at {@code resumeAt} (or the end).
     */
    private Map<String, Object> upload(final Session session, final Map<String, Object> params) {
        final Map<String, Object> token = find(session, "uploadTokenId", params, "UPLOAD_TOKEN_NOT_FOUND");
        final byte[] held = _data.getOrDefault(token.get("id"), new byte[0]);
        final Object chunk = params.get("fileData");
        final int resumeAt = Integer.parseInt(string(params, "resumeAt", "-1"));

        if ((int) token.get("status") >= UPLOAD_FULL) {
            throw new ApiException("UPLOAD_TOKEN_INVALID_STATUS_FOR_UPLOAD", "Upload token is in an invalid status for uploading");
        } else if (!(chunk instanceof byte[])) {
            throw new ApiException("MISSING_MANDATORY_PARAMETER", "Missing parameter \"fileData\"");
        } else if (resumeAt > held.length) {
            throw new ApiException("UPLOAD_TOKEN_RESUMING_INVALID_POSITION", "Resuming at [%s] past the [%s] bytes held", resumeAt, held.length);
        }
        final byte[] kept = isTrue(params, "resume", false) ? Arrays.copyOf(held, resumeAt < 0 ? held.length : resumeAt) : new byte[0];
        final byte[] data = Bytes.concat(kept, (byte[]) chunk);

        _data.put((String) token.get("id"), data);
        token.put("uploadedFileSize", data.length);
        token.put("status", isTrue(params, "finalChunk", true) ? UPLOAD_FULL : UPLOAD_PARTIAL);
        return token;
    }

    private Map<String, Object> category(final Session session, final Object id) {
        final Map<String, Object> category = _categories.get(Integer.valueOf(String.valueOf(id)));
        if (category == null || !category.get("partnerId").equals(session.partnerId())) {
            throw new ApiException("CATEGORY_NOT_FOUND", "Category id \"%s\" not found", id);
        }
        return withChildCount(category);
    }

    private Map<String, Object> withChildCount(final Map<String, Object> category) {
        final Map<String, Object> result = new LinkedHashMap<>(category);
        result.put("directSubCategoriesCount", _categories.values().stream().filter(child -> child.get("parentId").equals(category.get("id"))).count());
        return result;
    }

    private Map<String, Object> listCategories(final Session session, final Map<String, Object> filter, final Map<String, Object> pager) {
        final String startsWith = (String) filter.get("nameOrReferenceIdStartsWith");
        final Predicate<Map<String, Object>> matches = category -> category.get("partnerId").equals(session.partnerId())
                && (!filter.containsKey("fullNameEqual") || filter.get("fullNameEqual").equals(category.get("fullName")))
                && (!filter.containsKey("parentIdEqual") || filter.get("parentIdEqual").equals(String.valueOf(category.get("parentId"))))
                && (startsWith == null || ((String) category.get("name")).startsWith(startsWith)
                        || String.valueOf(category.get("referenceId")).startsWith(startsWith));

        return page("KalturaCategoryListResponse", _categories.values().stream().filter(matches)
                .map(this::withChildCount).collect(Collectors.toList()), pager);
    }

    /**
     * One page of the objects ({@code pageIndex} from 1, {@code pageSize} 30 unless given, 500 at most) with the count of all.
     */
    private static Map<String, Object> page(final String type, final List<Map<String, Object>> objects, final Map<String, Object> pager) {
        final int size = Math.min(Integer.parseInt(string(pager, "pageSize", "30")), MAX_PAGE_SIZE);
        final int from = Math.min((Integer.parseInt(string(pager, "pageIndex", "1")) - 1) * size, objects.size());

        return Map.of("objectType", type, "objects", objects.subList(from, Math.min(from + size, objects.size())), "totalCount", objects.size());
    }

    private Map<String, Object> addCategory(final Session session, final Map<String, Object> category) {
        final int parentId = Integer.parseInt(string(category, "parentId", "0"));
        final String fullName = (parentId == 0 ? "" : category(session, parentId).get("fullName") + ">") + category.get("name");

        if (_categories.values().stream().anyMatch(other -> other.get("partnerId").equals(session.partnerId()) && other.get("fullName").equals(fullName))) {
            throw new ApiException("DUPLICATE_CATEGORY", "The category \"%s\" already exists", fullName);
        }
        final Map<String, Object> created = new LinkedHashMap<>();
        created.put("objectType", "KalturaCategory");
        created.put("id", ++_lastId);
        created.put("partnerId", session.partnerId());
        created.put("parentId", parentId);
        created.put("name", category.get("name"));
        created.put("fullName", fullName);
        created.put("description", category.get("description"));
        created.put("referenceId", category.get("referenceId"));
        _categories.put(_lastId, created);
        return category(session, _lastId);
    }

    private Map<String, Object> addAsset(final Session session, final Map<String, Object> params, final String assetParam) {
        find(session, "entryId", params, "ENTRY_ID_NOT_FOUND");
        final Map<String, Object> asset = new LinkedHashMap<>(map(params, assetParam));
        if (asset.containsKey("cuePointId")) {
            find(session, "cuePointId", asset, "CUE_POINT_NOT_FOUND");
        }
        asset.put("entryId", params.get("entryId"));
        asset.put("status", 0);
        return add(session, asset);
    }

    private Map<String, Object> setAssetContent(final Session session, final Map<String, Object> params) {
        final Map<String, Object> asset = find(session, "id", params, "ASSET_ID_NOT_FOUND");
        final byte[] data = resourceData(session, map(params, "contentResource"));

        _data.put((String) asset.get("id"), data);
        asset.put("size", data.length);
        asset.put("status", 2);
        return asset;
    }

    private Map<String, Object> addCuePoint(final Session session, final Map<String, Object> cuePoint) {
        final Map<String, Object> entry = find(session, "entryId", cuePoint, "ENTRY_ID_NOT_FOUND");
        final Integer limit = _partners.get(session.partnerId()).cuePointLimit();

        checkMarkup(cuePoint);
        if (limit != null && _objects.values().stream().filter(object -> entry.get("id").equals(object.get("entryId"))
                && String.valueOf(object.get("objectType")).endsWith("CuePoint")).count() >= limit) {
            throw new ApiException("MAX_ASSETS_FOR_ENTRY_REACHED", "Entry [%s] has reached its maximum of %s cue points", entry.get("id"), limit);
        }
        final Map<String, Object> created = new LinkedHashMap<>(cuePoint);
        created.put("startTime", Integer.valueOf(string(cuePoint, "startTime", "0")));
        return add(session, created);
    }

    private Map<String, Object> updateCuePoint(final Session session, final Map<String, Object> params) {
        final Map<String, Object> cuePoint = find(session, "id", params, "CUE_POINT_NOT_FOUND");
        final Map<String, Object> changes = new LinkedHashMap<>(map(params, "cuePoint"));

        checkMarkup(changes);
        changes.keySet().removeAll(List.of("id", "entryId", "partnerId", "objectType"));
        if (changes.containsKey("startTime")) {
            changes.put("startTime", Integer.valueOf(string(changes, "startTime", "0")));
        }
        cuePoint.putAll(changes);
        return cuePoint;
    }

    /**
     * A thumb cue point's description is held as its text and its title as its name: neither may carry markup.
     */
    private static void checkMarkup(final Map<String, Object> cuePoint) {
        Map.of("description", "text", "title", "name").forEach((field, column) -> {
            if (cuePoint.get(field) instanceof String && MARKUP.matcher((String) cuePoint.get(field)).find()) {
                throw new ApiException("UNSAFE_HTML_TAGS", "Potential Unsafe HTML tags found in [ThumbCuePoint]::[%s]", column);
            }
        });
    }

    private static Map<String, Object> withType(final Map<String, Object> object, final String type) {
        final Map<String, Object> result = new LinkedHashMap<>(object);
        result.put("objectType", type);
        return result;
    }

    private static Map<String, Object> map(final Map<String, Object> params, final String key) {
        return params.get(key) instanceof Map ? (Map<String, Object>) params.get(key) : Map.of();
    }

    private static String string(final Map<String, Object> params, final String key, final String otherwise) {
        return params.get(key) == null ? otherwise : String.valueOf(params.get(key));
    }

    private static boolean isTrue(final Map<String, Object> params, final String key, final boolean otherwise) {
        final String value = string(params, key, String.valueOf(otherwise));
        return value.equals("1") || value.equalsIgnoreCase("true");
    }
}
