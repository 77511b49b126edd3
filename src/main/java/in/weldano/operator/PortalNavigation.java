/*
 * Each method parses its input with java.net.URI and gives a yes/no answer, returning false
 * whenever parsing or a later call throws; the methods share no state.
 */
package in.weldano.operator;

import java.net.URI;

/**
 * URL checks used by the portal's navigation.
 */
final class PortalNavigation
{
    static boolean sameOrigin(String current, String candidate)
    {
        try
        {
            URI currentUri = new URI(current);
            URI candidateUri = new URI(candidate);
            return currentUri.getScheme().equalsIgnoreCase(candidateUri.getScheme())
                    && currentUri.getHost().equalsIgnoreCase(candidateUri.getHost())
                    && currentUri.getPort() == candidateUri.getPort()
                    && candidateUri.getRawUserInfo() == null;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    static boolean externalLink(String candidate)
    {
        try
        {
            String scheme = new URI(candidate).getScheme();
            // Calling equalsIgnoreCase on the literal lets a schemeless input yield false instead
            // of throwing.
            return "https".equalsIgnoreCase(scheme)
                    || "tel".equalsIgnoreCase(scheme)
                    || "mailto".equalsIgnoreCase(scheme);
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /** Accepts only HTTPS Google Maps pages at /maps or /maps/embed. */
    static boolean embeddedMap(String candidate)
    {
        try
        {
            URI uri = new URI(candidate);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"www.google.com".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443)
                return false;
            // Paths must match exactly, so /maps/ or /maps/place fail; the query string is never
            // examined.
            return "/maps".equals(uri.getPath()) || "/maps/embed".equals(uri.getPath());
        }
        catch (Exception ignored)
        {
            return false;
        }
    }
}
