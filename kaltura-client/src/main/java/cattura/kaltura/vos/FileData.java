/*
 * Immutable value holding an upload's file name, content type and byte source. fromFile derives
 * all three from a File, taking the type from FileWrapper, while fromByteSource wraps values given
 * by the caller.
 */
package cattura.kaltura.vos;

import cattura.utils.io.wrappers.FileWrapper;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import lombok.Data;

import java.beans.ConstructorProperties;
import java.io.File;

@Data
public class FileData {
  private final String _name;
  private final String _contentType;
  private final ByteSource _source;

  public static FileData fromByteSource(final String name, final String type, final ByteSource source) {
    return new FileData(name, type, source);
  }

  public static FileData fromFile(final File file) {
    return fromByteSource(file.getName(), new FileWrapper(file).type(), Files.asByteSource(file));
  }

  /**
   * ConstructorProperties names the parameters so that bean-aware mappers can build instances
   * through this constructor.
   */
  @ConstructorProperties(value = { "name", "contentType", "source" })
  public FileData(final String name, final String contentType, final ByteSource source) {
    _name = name;
    _contentType = contentType;
    _source = source;
  }
}
