/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Chapters, by the id of the source they come from.
 */
public class TableOfContents implements Element {
    @Getter
    private final Map<String, List<Entry>> _entries = new LinkedHashMap<>();

    public boolean isEmpty() {
        return _entries.isEmpty();
    }

    public Map<String, List<Entry>> asMap() {
        return _entries;
    }

    public TableOfContents add(final Entry entry) {
        _entries.computeIfAbsent(entry.getSourceID(), sourceID -> new ArrayList<>()).add(entry);
        return this;
    }

    @Data
    @NoArgsConstructor
    @Accessors(chain = true, prefix = "_")
    public static class Entry {
        private String _title;
        private String _content;
        private String _sourceID;
        private Timestamp _timestamp;
        private Asset _screenshot;

        public Entry(final Entry other) {
            this(other._title, other._content, other._sourceID, other._timestamp, other._screenshot);
        }

        private Entry(final String title, final String content, final String sourceID, final Timestamp timestamp, final Asset screenshot) {
            _title = title;
            _content = content;
            _sourceID = sourceID;
            _timestamp = timestamp;
            _screenshot = screenshot;
        }
    }

    @Value
    public static class Timestamp {
        Duration _timestamp;
    }
}
