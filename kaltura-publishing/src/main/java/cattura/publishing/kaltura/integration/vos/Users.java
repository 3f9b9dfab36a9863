/*
 * Wraps a user list that is set once by the constructor and has no setter.
 */
package cattura.publishing.kaltura.integration.vos;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

@Data
public class Users {
	private final List<User> _objects;

	/**
	 * Names the parameter as the objects property, so bean-aware deserializers can call this
	 * constructor.
	 */
	@ConstructorProperties({"objects"})
	public Users(final List<User> objects) {
		this._objects = objects;
	}

	public List<User> getObjects() {
		return _objects;
	}

}
