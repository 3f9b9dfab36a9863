/* Replacement for the maker's utility library (cattura.utils), written from its callers in this project. */
package cattura.utils.io;

import com.google.common.base.MoreObjects;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.Value;

/**
 * Reads a source in chunks of at most the given size; a source, even an empty one, gives at least one chunk.
 */
public class InputChunker {
    private final int _chunkSize;

    public InputChunker(final int chunkSize) {
        _chunkSize = chunkSize;
    }

    public Iterable<Chunk> chunk(final ByteSource source) {
        return () -> new Iterator<Chunk>() {
            private InputStream _in;
            private byte[] _next;

            @Override
            public boolean hasNext() {
                return _in == null || _next != null;
            }

            @Override
            public Chunk next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                try {
                    final boolean first = _in == null;
                    if (first) {
                        _in = source.openBufferedStream();
                        _next = MoreObjects.firstNonNull(read(), new byte[0]);
                    }
                    final byte[] data = _next;
                    _next = read();
                    if (_next == null) {
                        _in.close();
                    }
                    return new Chunk(first, _next == null, data);
                } catch (final IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }

            private byte[] read() throws IOException {
                final byte[] buffer = new byte[_chunkSize];
                final int length = ByteStreams.read(_in, buffer, 0, _chunkSize);
                return length == 0 ? null : Arrays.copyOf(buffer, length);
            }
        };
    }

    @Value
    public static class Chunk {
        boolean _first;
        boolean _last;
        byte[] _data;
    }
}
