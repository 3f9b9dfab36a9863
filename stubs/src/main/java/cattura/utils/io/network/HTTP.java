/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.io.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests: a GET, or a POST when data is given.
 */
public interface HTTP {
    Request request(String url);

    interface Request {
        Request addHeader(String name, String value);

        Request data(byte[] data);

        Request async(boolean async);

        Response execute() throws IOException;
    }

    interface Response {
        String responseAsString();
    }

    class Default implements HTTP {
        @Override
        public Request request(final String url) {
            return new Request() {
                private final Map<String, String> _headers = new LinkedHashMap<>();
                private byte[] _data;

                @Override
                public Request addHeader(final String name, final String value) {
                    // header values may not hold line breaks
                    _headers.put(name, value.trim());
                    return this;
                }

                @Override
                public Request data(final byte[] data) {
                    _data = data;
                    return this;
                }

                @Override
                public Request async(final boolean async) {
                    // requests run on the calling thread
                    return this;
                }

                @Override
                public Response execute() throws IOException {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    _headers.forEach(connection::setRequestProperty);
                    if (_data != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(_data.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(_data);
                        }
                    }
                    try (InputStream in = connection.getInputStream()) {
                        final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        return () -> body;
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        }
    }
}
