/*
 * Maps a raw URL string to one of four destinations, purely by scheme and host. MainActivity's
 * client acts on the result for link navigations and uses isInternalHttps to decide where to
 * inject its script.
 */
package wtf.kaufmann.factbook;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class NavigationPolicy {
    /**
     * Hosts match exactly after lowercasing, so subdomains of these hosts are not internal.
     */
    private static final Set<String> INTERNAL_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "app.factbook.example",
            "factbook.example",
            "www.factbook.example")));

    private NavigationPolicy() {}

    static Destination classify(String rawUrl) {
        // Null, empty or blank input is blocked.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return Destination.BLOCKED;
        }

        try {
            URI uri = new URI(rawUrl);
            String scheme = normalize(uri.getScheme());
            String host = normalize(uri.getHost());

            if ("https".equals(scheme) && INTERNAL_HOSTS.contains(host)) {
                return Destination.INTERNAL;
            }
            if ("http".equals(scheme) && INTERNAL_HOSTS.contains(host)) {
                return Destination.UPGRADE_INTERNAL;
            }
            // https to any other host and the mailto, tel and geo schemes leave the app; anything
            // else, such as http to an outside host or javascript and file URLs, is blocked.
            if ("https".equals(scheme) || "mailto".equals(scheme)
                    || "tel".equals(scheme) || "geo".equals(scheme)) {
                return Destination.EXTERNAL;
            }
            return Destination.BLOCKED;
        } catch (URISyntaxException ignored) {
            return Destination.BLOCKED;
        }
    }

    static boolean isInternalHttps(String rawUrl) {
        return classify(rawUrl) == Destination.INTERNAL;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    enum Destination {
        INTERNAL,
        UPGRADE_INTERNAL,
        EXTERNAL,
        BLOCKED
    }
}
