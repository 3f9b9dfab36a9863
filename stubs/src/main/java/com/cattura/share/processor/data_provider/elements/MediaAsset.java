/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider.elements;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * An audio or video asset: its video's size is null for audio.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MediaAsset extends Asset {
    private final Video _video;

    public MediaAsset(final File file, final String name, final Video video) {
        super(file, name, null, null);
        _video = video;
    }

    @Value
    public static class Video {
        int _width;
        int _height;
    }
}
