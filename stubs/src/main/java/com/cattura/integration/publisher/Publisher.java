/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.integration.publisher;

import com.cattura.integration.publisher.helpers.mediapackage.MediaPackage;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A processor that publishes a media package: the host sets the package, calls {@link #upload()} and reads what
 * the publisher reported: state messages, progress, outputs and status.
 */
@Getter
public abstract class Publisher implements Processor {
    private final String _id;
    private final State _state = new State();
    private final STATUS _status = new STATUS();
    private final List<Map<String, Object>> _progress = new ArrayList<>();
    private final Map<String, Element> _outputs = new LinkedHashMap<>();
    @Setter
    private MediaPackage _inputMediaPackage;
    private long _baseTimeout;
    private long _refreshed = System.currentTimeMillis();

    public Publisher(final String id) {
        _id = id;
    }

    public abstract void upload();

    public void setBaseTimeout(final long baseTimeout) {
        _baseTimeout = baseTimeout;
    }

    /**
     * When the publish is given up if it reports nothing more: its base timeout after the last refresh.
     */
    public long getFinishTimeout() {
        return _refreshed + _baseTimeout;
    }

    public void refreshTimeout() {
        _refreshed = System.currentTimeMillis();
    }

    public void updateProgress(final File file, final long bytes) {
        _progress.add(Map.of("file", file.getName(), "bytes", bytes));
        refreshTimeout();
    }

    public void registerOutput(final String id, final Element element) {
        _outputs.put(id, element);
    }

    @Getter
    public static class State {
        private final List<String> _messages = new ArrayList<>();

        public void setMessage(final String message) {
            _messages.add(message);
        }
    }
}
