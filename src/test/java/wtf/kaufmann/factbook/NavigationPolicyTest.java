/*
 * Exercises NavigationPolicy.classify as a pure function over URL strings, with no Android host
 * needed. Scheme and host are compared without regard to case, and the internal host must match
 * exactly. Plain http on an internal host is upgraded; mailto, tel and geo go outside the app.
 * Anything else, including null, blank or malformed input, is blocked.
 */
package wtf.kaufmann.factbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static wtf.kaufmann.factbook.NavigationPolicy.Destination.BLOCKED;
import static wtf.kaufmann.factbook.NavigationPolicy.Destination.EXTERNAL;
import static wtf.kaufmann.factbook.NavigationPolicy.Destination.INTERNAL;
import static wtf.kaufmann.factbook.NavigationPolicy.Destination.UPGRADE_INTERNAL;
import static wtf.kaufmann.factbook.NavigationPolicy.classify;

import org.junit.Test;

public class NavigationPolicyTest {
    @Test
    public void classifiesBySchemeAndExactInternalHost() {
        // Mixed-case scheme and host still classify as internal, so both are compared without
        // regard to case.
        assertEquals(INTERNAL, classify("HTTPS://App.Factbook.EXAMPLE/guide"));
        assertEquals(UPGRADE_INTERNAL, classify("Http://WWW.factbook.example"));
        // A host that only begins with an internal name is a different host, so it goes out as
        // external.
        assertEquals(EXTERNAL, classify("https://factbook.example.attacker.test/"));
        assertEquals(EXTERNAL, classify("mailto:a@b.test"));
        assertEquals(EXTERNAL, classify("tel:+1234"));
        assertEquals(EXTERNAL, classify("geo:0,0"));
        // Plain http to a foreign host is blocked rather than opened outside the app.
        assertEquals(BLOCKED, classify("http://example.org/"));
        assertEquals(BLOCKED, classify("intent://x#Intent;end"));
        assertEquals(BLOCKED, classify(" "));
        assertEquals(BLOCKED, classify(null));
        // A raw space makes the URL blocked even though its scheme and host are internal.
        assertEquals(BLOCKED, classify("https://factbook.example/a b"));
        assertFalse(NavigationPolicy.isInternalHttps("http://factbook.example/"));
    }
}
