/*
 * Holds an upload token's string id and its uploaded file size.
 */
package cattura.publishing.kaltura.integration.vos;

import lombok.Data;

@Data
public class UploadToken {
	private String _id;
	/**
	 * Starts at -1, so a size that was never set differs from a real size of 0.
	 */
	private long _uploadedFileSize = -1;

	public String getId() {
		return _id;
	}

	public long getUploadedFileSize() {
		return _uploadedFileSize;
	}

	public void setId(final String id) {
		this._id = id;
	}

	public void setUploadedFileSize(long uploadedFileSize) {
		this._uploadedFileSize = uploadedFileSize;
	}
}
