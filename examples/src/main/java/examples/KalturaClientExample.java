/*
 * Command-line Kaltura client: it opens one session from the credentials and collects each
 * service.action, with its key=value parameters, into a request map. It then sends a single call
 * or one multi-request and prints each answer, or its error, as indented JSON; HostExample also
 * uses print.
 */
package examples;

import cattura.kaltura.KalturaClient;
import cattura.kaltura.KalturaSessionConfig;
import cattura.kaltura.vos.MediaEntry;
import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Opens a Kaltura session and runs one call, or several as one multi-request, printing the answers as JSON.
 * <pre>
 * KalturaClientExample URL PARTNER_ID (SECRET | TOKEN_ID:TOKEN) service.action [key=value | key=@file ...] [-- service.action ...]
 * </pre>
 */
public class KalturaClientExample {
    /**
     * JavaTimeModule lets java.time values serialise; with FAIL_ON_EMPTY_BEANS off, an object with
     * no properties prints as {} instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .enable(SerializationFeature.INDENT_OUTPUT).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static void main(final String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: KalturaClientExample URL PARTNER_ID (SECRET | TOKEN_ID:TOKEN) service.action [key=value | key=@file ...] [-- service.action ...]");
            System.exit(2);
        }
        final int partnerId = Integer.parseInt(args[1]);
        // A third argument containing ':' is split once into token ID and token; anything else is
        // taken as a secret, which opens a one-hour session with an empty user ID and the
        // privileges shown.
        final String[] token = args[2].split(":", 2);
        final KalturaClient client = KalturaClient.withSession(token.length == 2
                ? KalturaSessionConfig.withApplicationToken(args[0], token[0], token[1], partnerId)
                : KalturaSessionConfig.withSecret(args[0], args[2], "", partnerId, Duration.ofHours(1), "disableentitlement"));
        final List<Map<String, Object>> requests = new ArrayList<>();

        for (int i = 3; i < args.length; i++) {
            // The first argument after the credentials always opens a request, as does the
            // argument after each '--'; every other argument adds a parameter to the latest
            // request. Example: media.get entryId=x -- uploadToken.add gives two requests.
            if (requests.isEmpty() || args[i].equals("--")) {
                final String[] call = args[args[i].equals("--") ? ++i : i].split("\\.", 2);
                requests.add(new LinkedHashMap<>(Map.of("service", call[0], "action", call[1])));
            } else {
                final String[] param = args[i].split("=", 2);
                // A value starting with @ is sent as the named File; all other values stay
                // strings.
                requests.get(requests.size() - 1).put(param[0], param[1].startsWith("@") ? new File(param[1].substring(1)) : param[1]);
            }
        }
        if (requests.size() == 1) {
            final Map<String, Object> request = requests.get(0);
            // service and action are removed, so the map that is left holds only parameters.
            print(answer(client.execute((String) request.remove("service"), (String) request.remove("action"), request, Object.class)));
        } else {
            // Only KalturaMediaEntry answers are read into MediaEntry; the resolver returns null
            // for other types, which leaves them untyped.
            print(client.executeMulti(requests, type -> "KalturaMediaEntry".equals(type) ? MediaEntry.class : null)
                    .getOrRethrow().stream().map(KalturaClientExample::answer).collect(Collectors.toList()));
        }
    }

    /**
     * The value, or the failure's message.
     */
    static Object answer(final Either<?> either) {
        try {
            return either.getOrRethrow();
        } catch (final Exception exception) {
            return Map.of("error", String.valueOf(exception.getMessage()));
        }
    }

    static void print(final Object value) throws Exception {
        System.out.println(MAPPER.writeValueAsString(value));
    }
}
