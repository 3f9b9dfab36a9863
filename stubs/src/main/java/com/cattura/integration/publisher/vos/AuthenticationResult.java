/* Stand-in for the lecture-capture host's SDK (com.cattura), written from the plug-in's calls: just enough to load and run it. */
package com.cattura.integration.publisher.vos;

import lombok.Value;

@Value
public class AuthenticationResult {
    boolean _success;
    String _message;

    public static AuthenticationResult success() {
        return new AuthenticationResult(true, null);
    }

    public static AuthenticationResult failure(final String message) {
        return new AuthenticationResult(false, message);
    }

    public static AuthenticationResult fromException(final Exception exception) {
        return failure(exception.getMessage());
    }
}
