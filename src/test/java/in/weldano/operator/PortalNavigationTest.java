/*
 * Plain JUnit tests, without the Robolectric runner, for PortalNavigation's three static checks on
 * where a URL may go. The checks are same origin as the site, an allowed external link, and an
 * embedded map.
 */
package in.weldano.operator;

import static org.junit.Assert.*;

import org.junit.Test;

public class PortalNavigationTest {
    private static final String SITE = OperatorActivity.SITE;

    @Test public void sameOriginNeedsSchemeHostPortAndNoUserInfo() {
        // Scheme and host compare without regard to case. An http scheme, a non-default port, user
        // info, or a host that only starts with the site's host all fail, as do unparseable text
        // and null.
        assertTrue(PortalNavigation.sameOrigin(SITE, "HTTPS://Operator-Portal.example/operator/fleet"));
        assertFalse(PortalNavigation.sameOrigin(SITE, "http://operator-portal.example/operator"));
        assertFalse(PortalNavigation.sameOrigin(SITE, "https://operator-portal.example:8443/operator"));
        assertFalse(PortalNavigation.sameOrigin(SITE, "https://user@operator-portal.example/operator"));
        assertFalse(PortalNavigation.sameOrigin(SITE, "https://operator-portal.example.evil.example/"));
        assertFalse(PortalNavigation.sameOrigin(SITE, "not a url"));
        assertFalse(PortalNavigation.sameOrigin(SITE, null));
    }

    @Test public void externalLinksAreHttpsTelAndMailtoOnly() {
        // Only https, tel and mailto pass; plain http, javascript and relative URLs do not.
        assertTrue(PortalNavigation.externalLink("https://elsewhere.example"));
        assertTrue(PortalNavigation.externalLink("tel:+911234567890"));
        assertTrue(PortalNavigation.externalLink("mailto:ops@elsewhere.example"));
        assertFalse(PortalNavigation.externalLink("http://elsewhere.example"));
        assertFalse(PortalNavigation.externalLink("javascript:alert(1)"));
        assertFalse(PortalNavigation.externalLink("/relative"));
    }

    @Test public void embeddedMapsAreGoogleMapsPathsOverHttps() {
        // The embed path and the bare maps path pass, and port 443 written out counts the same as
        // the default. A place path, plain http, another maps host, user info or port 8443 all
        // fail.
        assertTrue(PortalNavigation.embeddedMap("https://www.google.com/maps/embed?pb=1"));
        assertTrue(PortalNavigation.embeddedMap("https://www.google.com:443/maps"));
        assertFalse(PortalNavigation.embeddedMap("https://www.google.com/maps/place/x"));
        assertFalse(PortalNavigation.embeddedMap("http://www.google.com/maps"));
        assertFalse(PortalNavigation.embeddedMap("https://maps.google.com/maps"));
        assertFalse(PortalNavigation.embeddedMap("https://u@www.google.com/maps"));
        assertFalse(PortalNavigation.embeddedMap("https://www.google.com:8443/maps"));
    }
}
