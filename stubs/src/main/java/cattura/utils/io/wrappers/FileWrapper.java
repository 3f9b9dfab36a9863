/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.io.wrappers;

import java.io.File;
import java.net.URLConnection;
import java.util.Optional;

public class FileWrapper {
    private final File _file;

    public FileWrapper(final File file) {
        _file = file;
    }

    /**
     * The file's MIME type, guessed from its name.
     */
    public String type() {
        return Optional.ofNullable(URLConnection.guessContentTypeFromName(_file.getName())).orElse("application/octet-stream");
    }
}
