/*
 * Runtime exception for client failures, optionally carrying an API error code and an argument
 * map.
 */
package cattura.kaltura;

import java.util.Collections;
import java.util.Map;

@SuppressWarnings("unchecked")
public class KalturaException extends RuntimeException {
    private String _code;
    private Map<String, Object> _args = Collections.EMPTY_MAP;

    public KalturaException(String message) {
        super(message);
    }

    /**
     * The message reads "[code] message"; a null args replaces the empty default.
     */
    public KalturaException(final String code, final String message, Map<String, Object> args) {
        this(String.format("[%s] %s", code, message));

        _code = code;
        _args = args;
    }

    public String getCode() { return _code; }

    public Map<String, Object> getArgs() { return _args; }
}
