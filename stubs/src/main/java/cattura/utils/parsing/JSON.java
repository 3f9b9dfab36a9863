/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.parsing;

import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public interface JSON {
    JSON JSON = new Default();

    <T> Either<T> parse(String json, Class<T> type);

    Either<String> stringify(Object object);

    class Default implements JSON {
        public static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        @Override
        public <T> Either<T> parse(final String json, final Class<T> type) {
            try {
                return Either.of(MAPPER.readValue(json, type));
            } catch (final Exception exception) {
                return Either.make(exception);
            }
        }

        @Override
        public Either<String> stringify(final Object object) {
            try {
                return Either.of(MAPPER.writeValueAsString(object));
            } catch (final Exception exception) {
                return Either.make(exception);
            }
        }
    }
}
