/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider;

public interface Element {
    enum TYPE { ASSET, TABLE_OF_CONTENTS_ENTRY, SCENE_CHANGE_ENTRY, METADATA }
}
