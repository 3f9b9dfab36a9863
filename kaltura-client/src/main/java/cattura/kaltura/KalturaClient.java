package cattura.kaltura;

import cattura.utils.data_structures.Either;
import cattura.utils.data_structures.Tuple;
import cattura.utils.io.network.HTTP;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.mapping.Transformer;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class KalturaClient {
    private static final Logger LOGGER = Logger.getLogger(KalturaClient.class.getName());

    /**
     * Any of these values counts as having no session and is rejected.
     */
    private static final List<String> INVALID_KS_VALUES = ImmutableList.of("", "LOGOUT", "EXPIRED");
    /**
     * Values under these keys appear only as ***** in the request log.
     */
    private static final List<String> DO_NOT_LOG = ImmutableList.of("secret", "tokenHash");
    /**
     * format=1 asks for JSON answers, which execute parses.
     */
    private static final String URL_FORMAT = "%s/api_v3/service/%s/action/%s?format=1";
    private static final String EXCEPTION_TYPE = "KalturaAPIException";

    private final HTTP _http = new HTTP.Default();
    private final JSON _json = new JSON.Default();

    private String _sessionId;
    private KalturaSessionConfig _config;
    private Logger _logger = LOGGER;

    /**
     * Create a new session from the given session configuration and provide a client object that can be used
     * to make more API calls.
     */
    public static KalturaClient withSession(final KalturaSessionConfig config) throws Exception {
        final KalturaClient wrapper = new KalturaClient();
        wrapper.startSession(config);
        return wrapper;
    }

    /**
     * Create a new session from the given session configuration.
     */
    public String startSession(final KalturaSessionConfig config) throws Exception {
        // A KS from the config is used as it is, with no call, but it is still checked against
        // INVALID_KS_VALUES.
        String sessionId = config.getKs();

        if (sessionId == null) {
            // The subclient has no KS, so session calls go out without one. It logs to this
            // client's logger.
            final KalturaClient subclient = createClientWithoutSession();

            // If we have an application token, that should be used in preference to any secret value
            if (config.getApplicationToken() != null) {
                sessionId = createSessionFromApplicationToken(config.getUrl(), config.getApplicationTokenId(), config.getApplicationToken(), config.getPartnerId(), subclient);
            } else {
                // Try to get an admin session first
                try {
                    // The type 2 session is tried first, and any failure falls back to type 1.
                    // Both send a null user id or null privileges as empty strings. The expiry is
                    // cast to int seconds.
                    sessionId = subclient.execute(config.getUrl(), "session", "start",
                            ImmutableMap.<String, Object>builder()
                                    .put("secret", config.getSecret())
                                    .put("userId", Strings.nullToEmpty(config.getUserId()))
                                    .put("type", 2)
                                    .put("partnerId", config.getPartnerId())
                                    .put("expiry", (int) config.getExpiry().getSeconds())
                                    .put("privileges", Strings.nullToEmpty(config.getPrivileges()))
                                    .build(), String.class).getOrRethrow();
                } catch (final Exception exception) {
                    // else get a normal session
                    sessionId = subclient.execute(config.getUrl(), "session", "start",
                            ImmutableMap.<String, Object>builder()
                                    .put("secret", config.getSecret())
                                    .put("userId", Strings.nullToEmpty(config.getUserId()))
                                    .put("type", 1)
                                    .put("partnerId", config.getPartnerId())
                                    .put("expiry", (int) config.getExpiry().getSeconds())
                                    .put("privileges", Strings.nullToEmpty(config.getPrivileges()))
                                    .build(), String.class).getOrRethrow();
                }
            }
        }

        if (INVALID_KS_VALUES.contains(sessionId)) {
            throw new KalturaException("Invalid KS value returned: " + sessionId);
        } else {
            // _config is set only on success. The execute overloads without a base URL read its
            // URL, so they need a started session.
            _sessionId = sessionId;
            _config = config;

            return sessionId;
        }
    }

    /**
     * Call the given Kaltura service, extracting the result into a map.
     */
    public Either<Map<String, Object>> execute(final String service,
                                               final String action,
                                               final Map<String, Object> params) {
        return (Either) execute(_config.getUrl(), service, action, params, Map.class);
    }

    /**
     * Call the given Kaltura service, extracting the result into the given type.
     */
    public <ReturnType> Either<ReturnType> execute(final String service,
                                                   final String action,
                                                   final Map<String, Object> params,
                                                   final Class<ReturnType> returnType) {
        return execute(_config.getUrl(), service, action, params, returnType);
    }

    /**
     * Execute a set of requests in a multi request.
     *
     * @param requests List of maps containing the individual request data.
     * @return The result of the requests.
     */
    public Either<List<Either>> executeMulti(final List<Map<String, Object>> requests, final Function<String, Class<?>> returnTypeFunction) {
        final Map<String, Object> combinedArgs = Maps.newLinkedHashMap();

        for (int i = 0; i < requests.size(); i++) {
            // Kaltura numbers the requests from 1. The second request's entryId is sent as
            // "2:entryId".
            final String prefix = (i + 1) + ":";

            requests.get(i).forEach((key, value) -> {
                combinedArgs.put(prefix + key, value);
            });
        }

        // Each answer is typed on its own. A failed request becomes a failed Either at its own
        // index, and the others are unaffected. A null from returnTypeFunction falls back to Map.
        return execute("multirequest", "null", combinedArgs, List.class).map(childResults -> {
            return ((List<Object>)childResults).stream().map(childResult -> {
                final String objectType = (String)((Map)childResult).get("objectType");
                final Class<?> returnType = (Class<?>)MoreObjects.firstNonNull(returnTypeFunction.apply(objectType), Map.class);

                return responseToReturnType((Map<String, Object>)childResult, returnType);
            }).collect(Collectors.toList());
        });
    }

    /**
     * Call the given Kaltura service, extracting the result into the given type.
     */
    public <ReturnType> Either<ReturnType> execute(final String baseUrl,
                                                   final String service,
                                                   final String action,
                                                   final Map<String, Object> params,
                                                   final Class<ReturnType> returnType) {
        String url = baseUrl;

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "https://" + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        final String endpoint = String.format(URL_FORMAT, url, service, action);
        // The parameters are copied so that adding ks never changes the caller's map, which may be
        // immutable.
        final Map<String, Object> args = Maps.newLinkedHashMap(params);

        if (_sessionId != null) {
            args.put("ks", _sessionId);
        }

        _logger.log(Level.FINER, "K request: {0} <= {1}", new Object[] { endpoint, args.entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), DO_NOT_LOG.contains(entry.getKey()) ? "*****" : entry.getValue()))
                .collect(LinkedHashMap<String, Object>::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), Map::putAll)
        });

        final Tuple.TwoTuple<String, ByteSource> requestBody = new PostBodyBuilder().apply(args);
        final String requestResult;

        try {
            requestResult = _http.request(endpoint)
                    .addHeader("Content-Type", requestBody.first())
                    .data(requestBody.second().read())
                    .async(false)
                    .execute()
                    .responseAsString();
        } catch (final IOException exception) {
            // Only IOException becomes a failed Either; other exceptions propagate.
            return Either.make(exception);
        }

        _logger.log(Level.FINER, "K response: {0}", requestResult);

        // Only a JSON object can be a KalturaAPIException. Other answers, such as the quoted KS
        // from session/start, go straight into returnType.
        if (requestResult.startsWith("{")) {
            return _json.parse(requestResult, Map.class)
                    .flatMap(result -> responseToReturnType((Map<String, Object>)result, returnType));
        } else {
            return _json.parse(requestResult, returnType);
        }
    }

    /**
     * Perform the chain of requests necessary to create a user token from the application token.
     */
    private String createSessionFromApplicationToken(final String url, final String applicationTokenId, final String applicationToken, final int partnerId, final KalturaClient subclient) throws Exception {
        // The widget id is "_" plus the partner id, e.g. 1001 gives "_1001".
        final String widgetSession = (String)subclient.execute(url, "session", "startWidgetSession", ImmutableMap.of("widgetId", "_" + partnerId), Map.class)
                .getOrRethrow()
                .get("ks");
        final KalturaClient widgetClientWrapper = KalturaClient.withSession(KalturaSessionConfig.withKs(url, widgetSession));

        Exception exception = null;

        // The hash of the widget KS followed by the token is tried with each function in turn, and
        // the first one accepted wins. If all fail, the last failure is thrown.
        for (final HashFunction hashType : getHashFunctions()) {
            try {
                final String tokenHash = hashType.hashString(widgetSession + applicationToken, Charsets.UTF_8).toString();

                return (String) widgetClientWrapper.execute(url, "appToken", "startSession",
                        ImmutableMap.of("id", applicationTokenId,
                                "tokenHash", tokenHash),
                        Map.class
                ).getOrRethrow().get("ks");
            } catch (final Exception failure) {
                exception = failure;
            }
        }

        throw MoreObjects.firstNonNull(exception, new Exception("Failed to create session for application token"));
    }

    /**
     * Create a client with no session token.
     */
    private KalturaClient createClientWithoutSession() {
        final KalturaClient client = new KalturaClient();

        client.setLogger(_logger);

        return client;
    }

    /**
     * Get a list of hash functions to apply when generating a session token from an application token.
     */
    private static List<HashFunction> getHashFunctions() {
        return ImmutableList.of(Hashing.sha512(), Hashing.sha256(), Hashing.sha1(), Hashing.md5());
    }


    /**
     * The returned data will either be a list of properties if the responseObject was not serialised or
     * it will be an error if the responseObject has an "objectType" property and the value is "KalturaAPIException",
     * or the concrete object type string if it has been serialized.
     *
     * @param result The result as a map.
     * @param returnType The type to return the result as.
     * @param <ReturnType> The type to return the result as.
     * @return The result as the given type, or the API error.
     */
    private static <ReturnType> Either<ReturnType> responseToReturnType(final Map<String, Object> result, final Class<ReturnType> returnType) {
        // Kaltura reports API errors inside a normal response, marked by this objectType. Any args
        // that aren't a map become empty.
        if (EXCEPTION_TYPE.equals(result.get("objectType"))) {
            Object errorArgs = result.get("args");

            if (!(errorArgs instanceof Map)) {
                errorArgs = Collections.EMPTY_MAP;
            }

            return Either.make(new KalturaException((String)result.get("code"), (String)result.get("message"), (Map<String, Object>)errorArgs));
        } else {
            return new Transformer(returnType).apply(result);
        }
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setLogger(final Logger logger) {
        _logger = logger;
    }
}
