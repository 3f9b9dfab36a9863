/*
 * Turns an argument map into a multipart/form-data request body and returns the Content-Type value
 * paired with the body bytes. flatten first walks the map, dropping nulls and expanding nested
 * objects into bracketed keys. apply then writes one part per flattened entry, with files as raw
 * binary parts and everything else as text.
 */
package cattura.kaltura;

import cattura.kaltura.vos.FileData;
import cattura.utils.data_structures.Tuple;
import cattura.utils.string.StringUtilities;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.function.Function;

import jodd.bean.BeanCopy;

@SuppressWarnings("unchecked")
public class PostBodyBuilder implements Function<Map<String, Object>, Tuple.TwoTuple<String, ByteSource>> {
    private static final String MIME_TYPE_FORMAT = "multipart/form-data;boundary=\"%s\"\r\n";
    private static final String FIELD_NAME_FORMAT = "Content-Disposition: form-data; name=\"%s\"\r\n";
    private static final String FILE_FIELD_NAME_FORMAT = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n";
    private static final String CONTENT_TYPE_FORMAT = "Content-Type: %s\r\n";
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: %s\r\n";

    @Override
    public Tuple.TwoTuple<String, ByteSource> apply(final Map<String, Object> args) {
        // A fresh random boundary is made on every call, so each body carries its own delimiter.
        final String boundary = "----------" + StringUtilities.createRandomString(32);
        final String mimeType = String.format(MIME_TYPE_FORMAT, boundary);
        final ByteArrayOutputStream outData = new ByteArrayOutputStream();

        try (final PrintWriter out = new PrintWriter(new OutputStreamWriter(outData, Charsets.UTF_8))) {
            // A new LinkedHashMap keeps the parts in the order flatten visits the arguments, with
            // nested fields placed where their parent was.
            flatten("%s", Maps.newLinkedHashMap(), args).forEach((key, value) -> {
                out.print("--" + boundary + "\r\n");

                if (value instanceof FileData) {
                    final FileData fileData = (FileData)value;

                    out.print(String.format(FILE_FIELD_NAME_FORMAT, key, fileData.getName()));
                    out.print(String.format(CONTENT_TYPE_FORMAT, fileData.getContentType()));
                    out.print(String.format(CONTENT_TRANSFER_ENCODING, "binary"));
                    out.print("\r\n");
                    // The writer buffers text, so it must be flushed before the file bytes go
                    // straight into outData, or the part headers would land after the content.
                    out.flush();

                    try {
                        outData.write(fileData.getSource().read());
                    } catch (IOException exception) {
                        // Rethrown unchecked because the forEach lambda cannot throw IOException.
                        throw new RuntimeException(exception);
                    }

                    out.print("\r\n");
                } else {
                    out.print(String.format(FIELD_NAME_FORMAT, key));
                    out.print("\r\n");
                    out.print(value);
                    out.print("\r\n");
                }
            });

            out.print("--" + boundary + "--\r\n");
        }

        // Runs after try-with-resources has closed the writer, so all buffered text is already in
        // outData.
        return Tuple.TwoTuple.make(mimeType, ByteSource.wrap(outData.toByteArray()));
    }

    /**
     * Example: {"entry": bean with property name="x"} gives the key "entry", whose bean values are
     * flattened with the format "entry[%s]" into "entry[name]"; deeper nesting adds further
     * brackets. Entries that map to the same key overwrite earlier ones.
     */
    private Map<String, Object> flatten(final String keyFormat, final Map<String, Object> target, final Map<String, Object> args) {
        for (final Map.Entry<String, Object> entry : args.entrySet()) {
            final String key = String.format(keyFormat, entry.getKey());
            final Object value = entry.getValue();

            if (value == null) {
                continue;
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof FileData) {
                target.put(key, value);
            } else if (value instanceof File) {
                target.put(key, FileData.fromFile((File)value));
            } else {
                final Map<String, Object> beanValues = Maps.newLinkedHashMap();

                BeanCopy.from(entry.getValue()).to(beanValues).copy();

                flatten(key + "[%s]", target, beanValues);
            }
        }

        return target;
    }
}
