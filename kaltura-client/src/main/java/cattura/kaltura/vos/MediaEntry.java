/*
 * Mutable, serializable bean of media entry fields, with Lombok generating accessors, equals and
 * hashCode. The objectType field drives the live-stream check.
 */
package cattura.kaltura.vos;

import lombok.Data;

import java.io.Serializable;

/**
 * Simple POJO for entries returned from queries and requests
 */
@Data
public class MediaEntry implements Serializable {
  public static final int VIDEO = 1;
  public static final int IMAGE = 2;
  public static final int AUDIO = 5;
  private static final String MEDIA_ENTRY_TYPE = "KalturaMediaEntry",
    LIVE_STREAM_ENTRY_TYPE = "KalturaLiveStreamEntry", LIVE_STREAM_ADMIN_ENTRY_TYPE = "KalturaLiveStreamAdminEntry";

  public static final String NO_CONTENT = "7"; // entry has been created but no media has been associated with it yet
  /**
   * Starts as the plain media entry type, so isLiveStreamEntry returns false until a live stream
   * type is set.
   */
  private String _objectType = MEDIA_ENTRY_TYPE;
  private String _id;
  private String _name;
  private int _mediaType;
  private String _tags;
  private String _partnerData;
  private String _status;
  private String _categoriesIds;
  private String _referenceId;
  private String _templateEntryId;
  private String _userId;
  private String _parentEntryId;
  private String _downloadUrl;
  private String _dataUrl;
  private String _primaryBroadcastingUrl;
  private String _streamName;

  /**
   * True only for the two live stream object types; a null objectType gives false because equals
   * is called on the constants.
   */
  public boolean isLiveStreamEntry() {
    return LIVE_STREAM_ENTRY_TYPE.equals(_objectType) || LIVE_STREAM_ADMIN_ENTRY_TYPE.equals(_objectType);
  }
}
