/*
 * Runs the portal jobs of the service and the REST client against a local portal server started by
 * PortalStandIn. It also runs the client's error handling against a second local HttpServer that
 * answers whatever status and body the test last set with answer. The servers start first because
 * their ports, picked by the system from port 0, go into the portal URL saved as a setting once
 * the context is built. The nested Config builds a small context whose settings live in a map. A
 * file created in exportToPortalListsTheNewFile stays in the portal's data for the tests after it.
 */
package com.prinorio.desktop.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinorio.desktop.dataaccess.ConfigurationDao;
import com.prinorio.desktop.dataaccess.InMemoryHttpSessionElementDaoImpl;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.PortalFileElement;
import com.prinorio.desktop.entity.PortalResourceSetElement;
import com.prinorio.desktop.entity.Project;
import com.prinorio.desktop.entity.SettingsName;
import com.prinorio.desktop.presentation.RealLoadCompanionController;
import com.prinorio.desktop.presentation.ResourceSetSelectorController;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

import standin.PortalStandIn;

/**
 * The portal jobs through the service and GalnemexRestClient against the portal stand-in, and the
 * client's error paths against a server that answers a given status and body.
 */
class PortalJobsTest {
    /**
     * The token the portal server is started with; calls made with any other value, such as
     * "wrong" below, are refused.
     */
    private static final String TOKEN = "test-token";
    private static HttpServer portal;
    private static HttpServer fixed;
    private static String portalUrl;
    private static String fixedUrl;
    /**
     * Status and body of the fixed server's next answer, read by its handler on every request and
     * set beforehand through answer.
     */
    private static int fixedStatus;
    private static String fixedBody;
    private static AnnotationConfigApplicationContext context;
    private static RealLoadCompanionService service;
    private static GalnemexRestClient client;

    /**
     * Imports only the beans the portal jobs need, plus ResourceSetSelectorController so the FXML
     * loader's controller factory can take the dialog from this context.
     */
    @Configuration
    @PropertySource("classpath:application.properties")
    @Import({RealLoadCompanionServiceImpl.class, GalnemexRestClient.class, SecurityHelper.class, CloudClient.class,
            ListImagesRestClient.class, InMemoryHttpSessionElementDaoImpl.class, ResourceSetSelectorController.class})
    static class Config {
        /** Settings kept in memory, not in the user's preferences. */
        @Bean
        ConfigurationDao configurationDao() {
            // One map per context; a name never saved reads as an empty string.
            Map<String, String> settings = new HashMap<>();
            return new ConfigurationDao() {
                public String getTextByName(String name) { return settings.getOrDefault(name, ""); }
                public void saveText(String name, String content) { settings.put(name, content); }
            };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        portal = PortalStandIn.start(0, TOKEN, "stubs/portal-data.json");
        portalUrl = "http://127.0.0.1:" + portal.getAddress().getPort() + PortalStandIn.PATH;
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context at / matches every path, so fixedUrl's /api reaches this handler; closing
        // the response stream completes the answer.
        fixed.createContext("/", exchange -> {
            byte[] body = fixedBody.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length.
            exchange.sendResponseHeaders(fixedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fixed.start();
        fixedUrl = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/api";
        context = new AnnotationConfigApplicationContext(Config.class);
        service = context.getBean(RealLoadCompanionService.class);
        client = context.getBean(GalnemexRestClient.class);
        // These two settings are all the service is given, and later service calls pass no URL or
        // token.
        service.saveSetting(SettingsName.PORTAL_URL, portalUrl);
        service.saveSetting(SettingsName.AUTHENTICATION_TOKEN, TOKEN);
    }

    @AfterAll
    static void stop() {
        context.close();
        // stop(0) closes each server without waiting for open exchanges.
        portal.stop(0);
        fixed.stop(0);
    }

    private static List<String> fileNames(PortalResourceSetElement resourceSet) {
        return resourceSet.getPortalFileElements().stream().map(PortalFileElement::getFileName).collect(Collectors.toList());
    }

    private static void answer(int status, String body) {
        fixedStatus = status;
        fixedBody = body;
    }

    @Test
    void credentialTest() {
        // The right token passes without exception; a wrong one is reported as
        // IncorrectCredentialException.
        service.testUserApiUrlAndCredential(portalUrl, TOKEN);
        assertThrows(IncorrectCredentialException.class, () -> service.testUserApiUrlAndCredential(portalUrl, "wrong"));
    }

    @Test
    void projectTreeListsSessionFilesOnly() {
        List<Project> projects = service.getProjectTree();
        // Projects come in the portal's order, and each id is compared as a string.
        assertEquals(List.of("Web Shop", "Intranet"), projects.stream().map(Project::getProjectName).collect(Collectors.toList()));
        PortalResourceSetElement checkout = projects.get(0).getPortalResourceSetElements().get(0);
        assertEquals(List.of("11", "Checkout", "1", "Web Shop"), List.of(checkout.getResourceSetId(),
                checkout.getResourceSetName(), checkout.getProjectId(), checkout.getProjectName()));
        // Checkout is expected to list only the session file HttpSession_checkout.json.
        assertEquals(List.of("HttpSession_checkout.json"), fileNames(checkout));
    }

    @Test
    void exportToPortalListsTheNewFile() {
        // Creates the file with ids 2 and 21; it then shows in the first resource set of the
        // second project, Intranet.
        service.createFile(2, 21, "HttpSession_export.json");
        assertEquals(List.of("HttpSession_export.json"), fileNames(service.getProjectTree().get(1).getPortalResourceSetElements().get(0)));
    }

    /** The export dialog with a project, not a resource set, chosen says so and creates nothing. */
    @Test
    void exportDialogNeedsAResourceSet() throws Exception {
        HttpSessionConvertersTest.startFx();
        // The dialog is loaded and driven on the FX thread, with its controller taken from the
        // context.
        FutureTask<String> export = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(RealLoadCompanionController.class.getResource("resourcesetselector.fxml"));
            loader.setControllerFactory(context::getBean);
            loader.load();
            ResourceSetSelectorController dialog = loader.getController();
            dialog.getResourceSetTreeView().setRoot(dialog.populateProjects(service.getProjectTree()));
            // Row 1 of the tree is selected; the expected message shows it is a project, not a
            // resource set or a file.
            dialog.getResourceSetTreeView().getSelectionModel().select(1);
            ((TextField) loader.getNamespace().get("fileName")).setText("project");
            dialog.selectResourceSet();
            return ((Label) loader.getNamespace().get("errorMessageLabel")).getText();
        });
        Platform.runLater(export);
        assertEquals("Please select a resource set or a file.", export.get(30, TimeUnit.SECONDS));
        // No resource set may have gained HttpSession_project.json, the session-file name for the
        // text typed in the dialog.
        assertTrue(service.getProjectTree().stream().flatMap(p -> p.getPortalResourceSetElements().stream())
                .noneMatch(r -> fileNames(r).contains("HttpSession_project.json")));
    }

    @Test
    void registerListAndDeregisterAgent() {
        AWSInstanceElement instance = new AWSInstanceElement();
        instance.setInstanceId("i-0abc");
        instance.setInstancePublicIP("127.0.0.2");
        // Registers an agent for the instance; the assertions expect "AWS " plus the instance id
        // as its description and the public IP with port 8080 as its URL.
        service.registerMeasuringAgent(instance);
        MeasuringAgent agent = service.getMeasuringAgents().stream()
                .filter(a -> a.getAgentDescription().equals("AWS i-0abc")).findFirst().orElseThrow();
        assertEquals("127.0.0.2:8080", agent.getAgentUrl());
        assertTrue(agent.isAgentActive());
        service.deleteMeasuringAgent(agent);
        // After deletion no agent with the same id is listed.
        assertTrue(service.getMeasuringAgents().stream().noneMatch(a -> a.getAgentId().equals(agent.getAgentId())));
        // the portal no longer knows the id
        assertThrows(TransportClientException.class, () -> service.deleteMeasuringAgent(agent));
    }

    @Test
    void failedCallsAreTransportErrors() {
        // The client, unlike the service's credential test, reports a refused token as
        // TransportClientException.
        assertThrows(TransportClientException.class, () -> client.getProjectTree(portalUrl, "wrong"));
        // The ids 9 and 11 do not match the Checkout set, whose ids are 1 and 11, and the upload
        // must fail.
        assertThrows(TransportClientException.class, () -> client.createFile(portalUrl, TOKEN, 9, 11, "HttpSession_x.json", "e30="));
        // A 500 status fails even though the body is a well-formed agent list.
        answer(500, "{\"measuringAgentsArray\":[]}");
        assertThrows(TransportClientException.class, () -> client.getMeasuringAgents(fixedUrl, TOKEN));
        // A 200 answer whose body sets isError also fails, both for creating and for deleting an
        // agent.
        answer(200, "{\"isError\":true}");
        assertThrows(TransportClientException.class, () -> client.createMeasuringAgent(fixedUrl, TOKEN, "a", "h", 80, true, "s"));
        assertThrows(TransportClientException.class, () -> client.deleteMeasuringAgent(fixedUrl, TOKEN, 1));
    }

    @Test
    void missingOrMistypedFieldsAreRejected() {
        // The bodies are a project with only its id, then an agent whose id is a string, then an
        // empty object for a deletion; assertThrowsExactly accepts only RealLoadCompanionException
        // itself, not any subclass of it.
        answer(200, "{\"projectsArray\":[{\"projectId\":1,\"resourceSetsArray\":[]}]}");
        assertThrowsExactly(RealLoadCompanionException.class, () -> client.getProjectTree(fixedUrl, TOKEN));
        answer(200, "{\"measuringAgentsArray\":[{\"agentId\":\"1\",\"agentActive\":true,\"agentDescription\":\"a\",\"agentHost\":\"h\",\"agentPort\":80}]}");
        assertThrowsExactly(RealLoadCompanionException.class, () -> client.getMeasuringAgents(fixedUrl, TOKEN));
        answer(200, "{}");
        assertThrowsExactly(RealLoadCompanionException.class, () -> client.deleteMeasuringAgent(fixedUrl, TOKEN, 1));
    }
}
