/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface Settings {
    Set<String> keys();

    Optional<Object> get(String key);

    Optional<Integer> getInteger(String key);

    Optional<Boolean> getBoolean(String key);

    void unset(String key);

    /**
     * Settings held in memory.
     */
    class Default implements Settings {
        private final Map<String, Object> _values;

        public Default() {
            this(Map.of());
        }

        public Default(final Map<String, ?> values) {
            _values = new LinkedHashMap<>(values);
        }

        @Override
        public Set<String> keys() {
            return Set.copyOf(_values.keySet());
        }

        @Override
        public Optional<Object> get(final String key) {
            return Optional.ofNullable(_values.get(key));
        }

        @Override
        public Optional<Integer> getInteger(final String key) {
            return get(key).map(value -> value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim()));
        }

        @Override
        public Optional<Boolean> getBoolean(final String key) {
            return get(key).map(value -> value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim()));
        }

        @Override
        public void unset(final String key) {
            _values.remove(key);
        }
    }
}
