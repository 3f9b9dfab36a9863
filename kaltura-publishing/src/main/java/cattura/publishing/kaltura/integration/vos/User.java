/*
 * Mutable holder for a user's email, string id and login-enabled flag, with Lombok adding equals,
 * hashCode and toString.
 */
package cattura.publishing.kaltura.integration.vos;

import lombok.Data;

@Data
public class User {
	private String _email;
	private String _id;
	private boolean _loginEnabled;

	public String getEmail() {return _email;}
	public String getId() {return _id;}
	public boolean isLoginEnabled() {return _loginEnabled;}

	public void setEmail(final String email) {this._email = email;}
	public void setId(final String id) {this._id = id;}
	public void setLoginEnabled(final boolean loginEnabled) {this._loginEnabled = loginEnabled;}
}
