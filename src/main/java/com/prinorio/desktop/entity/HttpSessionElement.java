package com.prinorio.desktop.entity;

/**
 * One row of the request list. A URL row fills method, payload, URL, headers and response code; a
 * time delay row shows its title in the URL column and its delay in the payload column.
 */
public class HttpSessionElement
{
    private long id;
    private int elementType;
    private String elementTypeText;
    private String httpMethod;
    private String payload;
    private String url;
    private String headers;
    private String responseCode;

    public HttpSessionElement (long id, int elementType, String elementTypeText, String httpMethod, String payload, String url, String headers, String responseCode)
    {
        this.id = id;
        this.elementType = elementType;
        this.elementTypeText = elementTypeText;
        this.httpMethod = httpMethod;
        this.payload = payload;
        this.url = url;
        this.headers = headers;
        this.responseCode = responseCode;
    }

    public HttpSessionElement (long id, int elementType, String elementTypeText, String title, long delayTimeMillis, int randomDeviationPercent)
    {
        this (id, elementType, elementTypeText, "", delayTimeMillis + " ms +/- " + randomDeviationPercent + " %", title, "", "");
    }

    public long getId ()
    {
        return id;
    }

    public int getElementType ()
    {
        return elementType;
    }

    public String getElementTypeText ()
    {
        return elementTypeText;
    }

    public String getHttpMethod ()
    {
        return httpMethod;
    }

    public String getPayload ()
    {
        return payload;
    }

    public String getUrl ()
    {
        return url;
    }

    public String getHeaders ()
    {
        return headers;
    }

    public String getResponseCode ()
    {
        return responseCode;
    }

}
