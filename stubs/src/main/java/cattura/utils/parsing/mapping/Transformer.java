/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.parsing.mapping;

import cattura.utils.data_structures.Either;

import cattura.utils.parsing.JSON;

import java.util.Map;
import java.util.function.Function;

/**
 * Turns a parsed response into the given type through its setters or its {@code @ConstructorProperties}
 * constructor; properties the type doesn't have are ignored.
 */
public class Transformer<T> implements Function<Map<String, Object>, Either<T>> {
    private final Class<T> _type;

    public Transformer(final Class<T> type) {
        _type = type;
    }

    @Override
    public Either<T> apply(final Map<String, Object> map) {
        try {
            return Either.of(JSON.Default.MAPPER.convertValue(map, _type));
        } catch (final IllegalArgumentException exception) {
            return Either.make(exception);
        }
    }
}
