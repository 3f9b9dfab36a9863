/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.parsing;

import lombok.Value;

/**
 * A text content together with its MIME type.
 */
@Value
public class StringMimeType {
    String _content;
    String _mimeType;

    public boolean isValid() {
        return _content != null && _mimeType != null;
    }
}
