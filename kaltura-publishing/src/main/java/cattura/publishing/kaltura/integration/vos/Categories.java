/*
 * Holds a list of categories plus a total count, which is stored separately and need not match the
 * list's size.
 */
package cattura.publishing.kaltura.integration.vos;

import java.util.List;

import lombok.Data;

@Data
public class Categories {
	private int _totalCount;
	private List<Category> _objects;

	public int getTotalCount() { return _totalCount; }
	public List<Category> getObjects() { return _objects; }

	public void setTotalCount(final int totalCount) { this._totalCount = totalCount; }
	public void setObjects(List<Category> objects) { this._objects = objects; }
}
