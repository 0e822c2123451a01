/*
 * Checks how the application's full context gets the AWS image list. A local HttpServer on a free
 * port serves JSON at /images.json, and the system property aws.images.list.url, set before each
 * context is built, points the program at it. Each test stops the server and clears the property
 * in finally, so no later context sees this URL. The first test also checks the beans start-up
 * needs, the order of the returned list and that a second call is answered from the cache. The
 * second test serves a body of the wrong shape.
 */
package com.prinorio.desktop.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.businesslogic.TransportClientException;
import com.prinorio.desktop.entity.AWSImageElement;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ApplicationConfigurationTest {

    /**
     * Listed with us-east-1 first, while the assertions expect the other entry, eu-west-1 with
     * ami-1, first in the returned list.
     */
    private static final String IMAGES = "[{\"region\":\"us-east-1\",\"imageId\":\"ami-2\",\"imageName\":\"Agent\",\"imageVersion\":\"4.9\"},"
            + "{\"region\":\"eu-west-1\",\"imageId\":\"ami-1\",\"imageName\":\"Agent\",\"imageVersion\":\"4.9\"}]";

    /**
     * The context the program builds starts with every bean the start-up fetches by name, the
     * image-list URL comes from the -D property, and the list is fetched once and then cached.
     */
    @Test
    void contextStartsAndCachesTheImageListFromTheOverriddenUrl() throws Exception {
        // Counts the requests the server receives, showing whether getAwsAmis went to the network
        // again.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/images.json", exchange -> {
            requests.incrementAndGet();
            byte[] body = IMAGES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // The response is sent with the body length, and close then ends the exchange.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("aws.images.list.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/images.json");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class)) {
            // Each bean name is the failure message, so a missing bean is named in the report.
            for (String bean : List.of("realLoadCompanionContext", "mainWindowController", "preferencesController",
                    "aboutController", "resourceSetSelectorController", "aWSlaunchdialogController", "taskScheduler",
                    "realLoadCompanionService", "realLoadCompanionScheduler", "realLoadCompanionScheduledTasks")) {
                assertTrue(context.containsBean(bean), bean);
            }
            RealLoadCompanionService service = (RealLoadCompanionService) context.getBean("realLoadCompanionService");
            // A copy, so the checks below read a fixed list.
            List<AWSImageElement> images = List.copyOf(service.getAwsAmis());
            assertEquals(2, images.size());
            assertEquals("eu-west-1", images.get(0).getRegion());
            assertEquals("ami-2", images.get(1).getImageId());
            service.getAwsAmis();
            // Two calls but one request: the second call was answered without fetching again.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
            System.clearProperty("aws.images.list.url");
        }
    }

    /**
     * An image list that cannot be read reaches start() as TransportClientException, which it
     * logs and goes on.
     */
    @Test
    void unreadableImageListIsATransportClientException() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/images.json", exchange -> {
            // A JSON object where the list above is a JSON array.
            byte[] body = "{\"images\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("aws.images.list.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/images.json");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class)) {
            RealLoadCompanionService service = (RealLoadCompanionService) context.getBean("realLoadCompanionService");
            // The unreadable list surfaces as TransportClientException from getAwsAmis.
            assertThrows(TransportClientException.class, service::getAwsAmis);
        } finally {
            server.stop(0);
            System.clearProperty("aws.images.list.url");
        }
    }
}
