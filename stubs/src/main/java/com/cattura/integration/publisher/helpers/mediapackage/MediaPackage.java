/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A recording that the host hands a publisher.
 */
@Data
public class MediaPackage {
    private String _title;
    private List<String> _tags = List.of();
    private MediaAsset _primaryVideo;
    private Map<String, MediaAsset> _sourceVideos = Map.of();
    private List<Asset> _speakerFiles = List.of();
    private TableOfContents _tableOfContents;
}
