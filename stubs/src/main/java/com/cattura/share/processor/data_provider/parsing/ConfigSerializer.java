/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import java.util.Map;
import java.util.Optional;

/**
 * A processor's configuration as JSON.
 */
public interface ConfigSerializer {
    Optional<Settings> mapFromString(StringMimeType config);

    Optional<StringMimeType> mapToString(Map<String, ?> map);

    class Default implements ConfigSerializer {
        @Override
        public Optional<Settings> mapFromString(final StringMimeType config) {
            return JSON.JSON.parse(config.getContent(), Map.class).<Settings>map(Settings.Default::new).asOptional();
        }

        @Override
        public Optional<StringMimeType> mapToString(final Map<String, ?> map) {
            return JSON.JSON.stringify(map).map(json -> new StringMimeType(json, "application/json")).asOptional();
        }
    }
}
