/*
 * Mutable holder for one category record: id, parent id, name, description, full name and a count
 * of direct subcategories, each with a hand-written getter and setter.
 */
package cattura.publishing.kaltura.integration.vos;

import lombok.Data;

@Data
public class Category {
	private int _id;
	/**
	 * Like every int field here, this is 0 until set, so an unset parent cannot be told apart from
	 * a parent whose id is 0.
	 */
	private int _parentId;
	private String _name;
	private String _description;
	private String _fullName;
	private int _directSubCategoriesCount;

	public int getId() {return _id;}
	public int getParentId() {return _parentId;}
	public String getName() {return _name;}
	public String getDescription() {return _description;}
	public String getFullName() {return _fullName;}
	public int getDirectSubCategoriesCount() {return _directSubCategoriesCount;}

	public void setId(final int id) {this._id = id;}
	public void setParentId(final int parentId) {this._parentId = parentId;}
	public void setName(final String name) {this._name = name;}
	public void setDescription(final String description) {this._description = description;}
	public void setFullName(final String fullName) {this._fullName = fullName;}
	public void setDirectSubCategoriesCount(final int directSubCategoriesCount) {this._directSubCategoriesCount = directSubCategoriesCount;}
}
