/*
 * Rebuilds a URL around a new path: the constructor parses the given URL with ParseURL, keeps its
 * raw path for getReplacedPath, and assembles scheme, host, an optional port and the new path into
 * the result, so any query or fragment of the original is dropped.
 */
package com.galnemex.server.httpsession.lib;

import com.galnemex.tools.lib.ParseURL;

import java.net.MalformedURLException;

public class ReplaceUrlPath {
  private int numReplaces = 0;
  private String resultUrl;
  private String replacedPath = "";

  public ReplaceUrlPath(String url, String newPath) throws MalformedURLException {
    this.resultUrl = url;

    ParseURL parseURL = new ParseURL(url);
    this.replacedPath = parseURL.getRawPath();
    String protocol = parseURL.getProtocol();
    int port = parseURL.getPort();

    this.resultUrl = protocol+"://";
    this.resultUrl += parseURL.getHost();
    if ( (protocol.equalsIgnoreCase("http")) || (protocol.equalsIgnoreCase("ws")) ) {
      if ( port != 80 ) {
        // Non standard HTTP port
        this.resultUrl += ":"+port;
      }
    }
    if ( (protocol.equalsIgnoreCase("https")) || (protocol.equalsIgnoreCase("wss")) ) {
      if ( port != 443 ) {
        // Non standard HTTPS port
        this.resultUrl += ":"+port;
      }
    }
    
    // A newPath of "a/b" becomes "/a/b", and an empty newPath leaves a trailing "/".
    if ( !newPath.startsWith("/") ) {
      this.resultUrl += "/";
    }
    this.resultUrl += newPath;
  }

  public int getNumReplaces() { 
    return 1;
  }

  public String getResultUrl() { 
    return this.resultUrl; 
  }

  public String getReplacedPath() { 
    return this.replacedPath; 
  }
}
