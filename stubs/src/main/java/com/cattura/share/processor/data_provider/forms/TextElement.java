/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.share.processor.data_provider.forms;

import lombok.Value;

/**
 * A text field of a settings form, with its label and default value.
 */
@Value
public class TextElement {
    public enum FORMAT { TEXT, NUMERIC }

    String _label;
    String _defaultValue;
    FORMAT _format;
}
