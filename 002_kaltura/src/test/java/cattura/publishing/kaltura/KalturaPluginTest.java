package cattura.publishing.kaltura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import java.util.Map;

import org.junit.jupiter.api.Test;

class KalturaPluginTest {
    private final KalturaPlugin _plugin = new KalturaPlugin();

    static StringMimeType config(final String json) {
        return new StringMimeType(json, "application/json");
    }

    @Test
    void verifyNeedsPartnerAndSecretOrApplicationToken() {
        assertTrue(_plugin.verify(config("{\"partnerID\":\"1001\",\"userID\":\"admin\",\"secret\":\"s\"}")));
        assertTrue(_plugin.verify(config("{\"partnerID\":\"1001\",\"applicationToken\":\"t\",\"applicationTokenID\":\"1_t\"}")));
        assertFalse(_plugin.verify(config("{\"userID\":\"admin\",\"secret\":\"s\"}")));
        assertFalse(_plugin.verify(config("{\"partnerID\":\"1001\",\"applicationToken\":\"t\"}")));
        assertFalse(_plugin.verify(null));
    }

    @Test
    void optionsFormHoldsEveryKeyWithItsDefault() throws Exception {
        final Map<String, Map<String, Object>> options = JSON.JSON.parse(_plugin.getOptions().get().getContent(), Map.class).getOrRethrow();

        assertEquals(15, options.size());
        assertEquals("disableentitlement", options.get("privileges").get("defaultValue"));
        assertEquals("http://www.kaltura.com/", options.get("url").get("defaultValue"));
        assertEquals("NUMERIC", options.get("segmentLimit").get("format"));
    }
}
