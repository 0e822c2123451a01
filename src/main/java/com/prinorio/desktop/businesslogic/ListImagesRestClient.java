/*
 * Fetches and parses the image list. A GET context comes from the base class, using the endpoint
 * and timeouts this class supplies. The response must have status 200 and a body. The body is
 * parsed as JSON and checked entry by entry into a sorted set. Every failure on that path leaves
 * getAwsAmisSet as TransportClientException, each with its own message.
 */
package com.prinorio.desktop.businesslogic;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.utility.JacksonUtil;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the list of measuring-agent images (AMIs) per AWS region from the image-list URL, a JSON
 * array of {region, imageId, imageName, imageVersion}.
 */
@Component("listImagesRestClient")
public class ListImagesRestClient extends AbstractRestClient {

    private static final Logger logger = LogManager.getLogger(ListImagesRestClient.class);
    /**
     * Both timeouts are in milliseconds and are returned through the retrieve methods below.
     */
    private static final int LIST_IMAGES_CONNECTION_TIMEOUT = 30000; // 30 s
    private static final int LIST_IMAGES_RESPONSE_TIMEOUT = 30000; // 30 s

    /**
     * A system property of the same name (-D) takes precedence over application.properties.
     */
    @Value("${aws.images.list.url}")
    private String awsImagesListUrl;

    /**
     * The set is sorted by region, image id and version. Any failure, including an answer of the
     * wrong form, is reported as TransportClientException.
     */
    public Set<AWSImageElement> getAwsAmisSet() {
        // Builds the client and the GET for the endpoint that retrieveEndpoint supplies.
        RestTransportHttpGetClientContext clientContext = this.createHttpGetClientContext();
        // try-with-resources closes the response on every path, including the throws inside it.
        try (CloseableHttpResponse response = clientContext.getHttpClient().execute(clientContext.getHttpGet())) {
            if (null == response) {
                throw new TransportClientException("Illegal responce: HTTP response is blank.");
            }
            if (HttpStatus.SC_OK != response.getCode()) {
                throw new TransportClientException("Illegal responce: HTTP status code is not 200 but it is " + response.getCode() + ".");
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                throw new TransportClientException("Illegal responce: HTTP response entity is blank");
            }

            // A body that is not JSON gets its own message, apart from transport errors.
            JsonNode rootNode = null;
            try {
                rootNode = objectMapper.readTree(EntityUtils.toString(entity));
            } catch (Exception exception) {
                throw new TransportClientException("An unexpected error occurs while reading response body.", exception);
            }

            return parseImages(rootNode);
        } catch (IOException exception) {
            throw new TransportClientException("An unexpected error occurs while invoking the rest service.", exception);
        } catch (RealLoadCompanionException exception) {
            throw new TransportClientException("The image list is not valid.", exception);
        }
    }

    private Set<AWSImageElement> parseImages(JsonNode rootNode) {
        // TreeSet orders by AWSImageElement's compareTo. Entries that compare equal are kept once.
        Set<AWSImageElement> images = new TreeSet<AWSImageElement>();
        // The root must be an array and each entry an object with four text fields. One bad entry
        // rejects the whole list.
        JacksonUtil.checkIfArray(rootNode, "image list", logger);
        for (JsonNode imageNode : rootNode) {
            JacksonUtil.checkIfObject(imageNode, "image", logger);
            JacksonUtil.checkIfText(imageNode.get("region"), "region", logger);
            JacksonUtil.checkIfText(imageNode.get("imageId"), "imageId", logger);
            JacksonUtil.checkIfText(imageNode.get("imageName"), "imageName", logger);
            JacksonUtil.checkIfText(imageNode.get("imageVersion"), "imageVersion", logger);
            images.add(new AWSImageElement(imageNode.get("region").asText(), imageNode.get("imageId").asText(),
                    imageNode.get("imageName").asText(), imageNode.get("imageVersion").asText()));
        }
        return images;
    }

    @Override
    protected String retrieveEndpoint() {
        return awsImagesListUrl;
    }

    @Override
    protected int retrieveResponseTimeout() {
        return LIST_IMAGES_RESPONSE_TIMEOUT;
    }

    @Override
    protected int retrieveConnectionTimeout() {
        return LIST_IMAGES_CONNECTION_TIMEOUT;
    }
}
