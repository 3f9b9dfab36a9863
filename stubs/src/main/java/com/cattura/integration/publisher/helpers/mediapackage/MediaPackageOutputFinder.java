/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MediaPackageOutputFinder {
    private final MediaPackage _mediaPackage;

    public MediaPackageOutputFinder(final MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    public Optional<MediaAsset> getPrimaryVideo() {
        return Optional.ofNullable(_mediaPackage.getPrimaryVideo());
    }

    public List<String> getTags() {
        return _mediaPackage.getTags();
    }

    /**
     * The package's other videos, by source id.
     */
    public Map<String, MediaAsset> getSourceVideos() {
        return _mediaPackage.getSourceVideos();
    }

    public List<Asset> getSpeakerFiles() {
        return _mediaPackage.getSpeakerFiles();
    }

    public Optional<TableOfContents> getTableOfContents() {
        return Optional.ofNullable(_mediaPackage.getTableOfContents());
    }
}
