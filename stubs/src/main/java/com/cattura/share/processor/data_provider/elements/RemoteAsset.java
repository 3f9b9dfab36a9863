/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider.elements;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * An asset once it has been published: where it went and under which id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true, prefix = "_")
public class RemoteAsset extends Asset {
    private String _remoteType;
    private String _entryID;
    private Date _creationDate;
    private String _userId;
    private String _publicURL;
    private String _viewURL;
    private String _downloadURL;

    public RemoteAsset(final Asset asset) {
        super(asset.getFile(), asset.getName(), asset.getDescription(), asset.getFileAlias());
    }
}
