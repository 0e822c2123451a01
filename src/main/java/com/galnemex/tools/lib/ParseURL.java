package com.galnemex.tools.lib;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * ParseURL
 *
 * Parses a URL as a string into its parts and provides getter methods.
 */
public class ParseURL {

    private String protocol = null;
    private String host = null;
    private int port = -1;
    private int rawPort = -1;
    private boolean hasNoPath = true;
    private String rawPath = null;
    private String fragmentIdentifier = "";

    /**
     * Creates a new ParseURL instance.
     * @param url The URL to be parsed.
     * @throws MalformedURLException If the URL could not be parsed.
     */
    public ParseURL(String url) throws MalformedURLException {

        if (url == null) {
            throw new MalformedURLException("URL is null");
        }

        int protocolIndex = url.indexOf("://");
        // Values below 1 reject both a missing "://" and an empty protocol such as "://host".
        if (protocolIndex < 1) {
            throw new MalformedURLException("No protocol specified");
        }

        protocol = url.substring(0, protocolIndex).toLowerCase();

        String urlTail = url.substring(protocolIndex + "://".length());

        // The protocol's default port is set first and is overridden by an explicit port. Unknown
        // protocols leave -1.
        port = getDefaultPort(protocol);

        // The host and port end at the first '/', '?' or '#'.
        int hostAndPortEndIndex = urlTail.split("[/?#]", 2)[0].length();
        // Without anything after the host, the path becomes "/" and hasNoPath stays true.
        if (hostAndPortEndIndex == urlTail.length()) {
            extractHostAndPort(urlTail);
            rawPath = "/";
            return;
        }

        hasNoPath = false;
        extractHostAndPort(urlTail.substring(0, hostAndPortEndIndex));
        rawPath = urlTail.substring(hostAndPortEndIndex);
        // A query or fragment directly after the host gets the path "/" in front of it.
        if (!rawPath.startsWith("/")) {
            rawPath = "/" + rawPath;
        }

        int fragmentIdentifierIndex = rawPath.indexOf("#");
        if (fragmentIdentifierIndex != -1) {
            fragmentIdentifier = rawPath.substring(fragmentIdentifierIndex + 1);

            rawPath = rawPath.substring(0, fragmentIdentifierIndex);
        }
    }

    /**
     * Extracts host and port parts from the URL.
     * @param hostAndPort Host and port part of the URL.
     * @throws MalformedURLException If the URL could not be parsed.
     */
    private void extractHostAndPort(String hostAndPort) throws MalformedURLException {

        // The first colon splits host from port: "example:8080" gives host "example" and port
        // 8080.
        final int portIndex = hostAndPort.indexOf(":");
        if (portIndex == -1) {
            host = hostAndPort;
        }
        else {
            host = hostAndPort.substring(0, portIndex);
            try {
                port = Integer.parseInt(hostAndPort.substring(portIndex + 1));
                if ((port < 0) || (port > 65535)) {
                    throw new MalformedURLException("Port number out of valid range");
                }

                // rawPort is set only for an explicit port. Otherwise it stays -1 while port holds
                // the default.
                rawPort = port;
            }
            catch (NumberFormatException nex) {
                // An empty port, as in "host:", also lands here.
                throw new MalformedURLException("No numeric value for port specified");
            }
        }

        // Checked after port parsing, so ":80" fails with "No host specified".
        if (host.length() == 0) {
            throw new MalformedURLException("No host specified");
        }

    }


    /**
     * Returns the protocol part of the URL.
     * @return The protocol part of the URL.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the host part of the URL.
     * @return The host part of the URL.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the raw port number
     * @return The raw port number
     */
    public int getRawPort() {
        return rawPort;
    }


    /**
     * Returns the port part of the URL.
     * @return The port part of the URL.
     */
    public int getPort() {
        return port;
    }


    /**
     * Returns if the URL has no path
     * @return if the URL has no path
     */
    public boolean hasNoPath() {
        return hasNoPath;
    }


    /**
     * Returns the raw path part of the URL.
     * @return The raw path part of the URL.
     */
    public String getRawPath() {
        return rawPath;
    }


    /**
     * Returns the path part of the URL - without CGI parameters.
     * @return The path part of the URL.
     */
    public String getPath() {

        final int cgiIndex = rawPath.indexOf("?");
        if (cgiIndex == -1) {
            return rawPath;
        }
        else {
            return rawPath.substring(0, cgiIndex);
        }
    }


    /**
     * Returns encoded CGI parameters in query.
     * @return Encoded CGI parameters in query.
     */
    public String getRawCGIParams() {

        final int cgiIndex = rawPath.indexOf("?");
        if (cgiIndex == -1) {
            return "";
        }
        else {
            return rawPath.substring(cgiIndex + 1);
        }
    }


    /**
     * Returns fragment identifier.
     * @return Fragment identifier.
     */
    public String getFragmentIdentifier() {
        return fragmentIdentifier;
    }


    /**
     * ws and wss share the default ports of http and https. Any other protocol gives -1.
     */
    private static int getDefaultPort(String protocol) {

        switch (protocol.toLowerCase()) {
        case "http":
            return 80;
        case "https":
            return 443;
        case "ws":
            return 80;
        case "wss":
            return 443;
        }

        return -1;
    }


    /**
     * Returns the percent-encoded CGI parameters
     * @param url The URL the parameters are taken from
     * @return The URL's percent-encoded CGI parameters
     */
    public static String getUrlQueryString(String url) {

        final int questionMarkIndex = url.indexOf('?');
        if (questionMarkIndex == -1) {
            return "";
        }

        // The '#' is searched only after '?'. "/p?a=1#f" gives "a=1".
        final int hashIndex = url.indexOf('#', questionMarkIndex + 1);
        if (hashIndex == -1) {
            return url.substring(questionMarkIndex + 1);
        }

        return url.substring(questionMarkIndex + 1, hashIndex);
    }


    /**
     * Returns name/value pairs of a query string
     * @param queryString The query string
     * @return Name/value pairs of a query string
     */
    public static ArrayList<KeyValuePair<String, String>> getUrlQueryStringNameValuePairs(String queryString) {

        ArrayList<KeyValuePair<String, String>> nameAndValuePairsList = new ArrayList<>();
        if (queryString.length() == 0) {
            return nameAndValuePairsList;
        }

        int offsetPos = 0;
        // Segments are split on '&' and not decoded. Empty segments still yield pairs: "a=1&&b"
        // gives (a,1), ("",""), (b,"").
        int ampersandIndex = queryString.indexOf("&", offsetPos);
        if (ampersandIndex == -1) {
            nameAndValuePairsList.add(parseNameAndValuePair(queryString));
            return nameAndValuePairsList;
        }

        while (ampersandIndex != -1) {
            String nameAndValuePair = queryString.substring(offsetPos, ampersandIndex);
            nameAndValuePairsList.add(parseNameAndValuePair(nameAndValuePair));

            offsetPos = ampersandIndex + 1;
            ampersandIndex = queryString.indexOf('&', offsetPos);

            if (ampersandIndex == -1) {
                nameAndValuePair = queryString.substring(offsetPos);
                nameAndValuePairsList.add(parseNameAndValuePair(nameAndValuePair));
            }
        }

        return nameAndValuePairsList;
    }


    private static KeyValuePair<String, String> parseNameAndValuePair(String nameAndValuePair) {

        String name = nameAndValuePair;
        String value = "";

        // The first '=' splits: "a=b=c" gives (a,"b=c"). Without '=', the value is "".
        final int equalIndex = nameAndValuePair.indexOf("=");
        if (equalIndex != -1) {
            name = nameAndValuePair.substring(0,  equalIndex);
            value = nameAndValuePair.substring(equalIndex + 1);
        }

        return new KeyValuePair<String, String>(name, value);
    }


    /**
     * Returns plain text that is derived from percent-encoded text
     * @param escapedText Percent-encoded text
     * @return Plain text that is derived from percent-encoded text
     */
    public static String escapedTextToPlainText(String escapedText) {
        try {
            // Malformed input such as "%zz" returns null instead of throwing. '+' decodes to a
            // space.
            return URLDecoder.decode(escapedText, "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Returns percent-encoded text that is derived from plain text
     * @param plainText Plain text
     * @return Percent-encoded text
     */
    public static String plainTextToEscapedText(String plainText) {
        try {
            // Form encoding is used, so a space becomes '+', not "%20".
            return URLEncoder.encode(plainText, "UTF-8");
        }
        catch (UnsupportedEncodingException uex) {
            throw new RuntimeException("UTF-8 charset not supported on this machine");
        }
    }

}
