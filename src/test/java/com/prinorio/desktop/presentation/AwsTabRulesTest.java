/*
 * Runs the AWS tab's rules against a loopback EC2 Query server (Ec2StandIn), which accepts only
 * KEY as access key id and also serves the image list. Setup runs once: it picks a free port,
 * starts that server, points the EC2 endpoint and image list URL system properties at it, builds
 * the Spring context with in-memory settings, saves the credentials and starts JavaFX. Teardown
 * undoes these steps. All tests share the static context, service and helper, and also the
 * server's per-region state, so instances, security groups and address associations made by one
 * test remain for later ones. Each test sets AWS_REGIONS itself before relying on it. Work on
 * JavaFX objects goes through onFx, and dialog finds the window that a helper call opens.
 */
package com.prinorio.desktop.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinorio.desktop.businesslogic.CloudClient;
import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.configuration.ApplicationConfiguration;
import com.prinorio.desktop.dataaccess.ConfigurationDao;
import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.SettingsName;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.services.ec2.model.Address;
import standin.Ec2StandIn;

/**
 * The rules of the AWS tab against the EC2 stand-in: the credential check over every configured
 * region, the image filters, and which elastic IPs are offered.
 */
class AwsTabRulesTest {
    /**
     * The same access key id is saved as the user's setting and handed to the server, which
     * compares it with the key in each request's credential scope. A different value here would
     * make every EC2 call fail with AuthFailure.
     */
    static final String KEY = "AKIATESTKEY";
    /**
     * Static so that the BeforeAll and AfterAll methods and every test share one context and one
     * set of beans, which carry state from test to test.
     */
    static AnnotationConfigApplicationContext context;
    static RealLoadCompanionService service;
    static MainWindowControllerAwsHelper helper;

    @Configuration
    static class Settings {
        /** Replaces the scanned configurationDao: settings kept in memory, not in the user's preferences. */
        @Bean
        ConfigurationDao configurationDao() {
            // The map is captured by the anonymous DAO and lives as long as the context does, so
            // settings saved by one test are read by later ones.
            Map<String, String> settings = new HashMap<>();
            return new ConfigurationDao() {
                // A name that was never saved reads as the empty string, not null. The credential
                // test relies on this when it saves an empty region list.
                public String getTextByName(String name) { return settings.getOrDefault(name, ""); }
                public void saveText(String name, String content) { settings.put(name, content); }
            };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 makes the OS pick a free port. Closing the socket at the end of the try
        // block releases the port so the server can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server is told which access key id to accept and where to read its image list, as a
        // path relative to the working directory.
        Ec2StandIn.start(port, KEY, "stubs/images.json");
        // Both properties are set before the Spring context is built below. EC2 requests then
        // reach the loopback server, and the image list is fetched from its GET /images path.
        System.setProperty("aws.endpointUrlEc2", "http://127.0.0.1:" + port);
        System.setProperty("aws.images.list.url", "http://127.0.0.1:" + port + "/images");
        context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class, Settings.class);
        service = context.getBean(RealLoadCompanionService.class);
        helper = context.getBean(MainWindowControllerAwsHelper.class);
        // The credentials are saved through the service, so the credential check, the refreshes
        // and the helper read them from the in-memory settings. The server checks only the access
        // key id, so any secret is accepted.
        service.saveSetting(SettingsName.AWS_ACCESS_KEY_ID, KEY);
        service.saveSetting(SettingsName.AWS_SECRET_ACCESS_KEY, "secret");
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM, for example after another test class started it. Both paths count the latch
        // down, so the wait below only fails when startup itself never completes within 30
        // seconds.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        assertTrue(started.await(30, TimeUnit.SECONDS));
        // closing the job's dialogs must not end the toolkit
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stop() {
        // The context is closed before the server is stopped, and the properties are cleared last,
        // so that later test classes in the same JVM do not reach a dead port.
        context.close();
        Ec2StandIn.stop();
        System.clearProperty("aws.endpointUrlEc2");
        System.clearProperty("aws.images.list.url");
    }

    /**
     * Runs work on the JavaFX thread and blocks the caller until it finishes. An exception inside
     * work comes back as an ExecutionException, and a busy FX thread gives a TimeoutException
     * after 30 seconds. Runnables posted with runLater run in order, so onFx(() -> null) also
     * waits for every runnable posted before it.
     */
    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The dialog the job shows, once it is up. */
    static DialogPane dialog() throws Exception {
        // Polls up to 300 times with a 100 ms pause, so about 30 seconds in all. The window list
        // is read on the FX thread, and the first showing window whose scene root is a DialogPane
        // is returned.
        for (int i = 0; i < 300; i++) {
            DialogPane pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Tested OK only when every configured region passes. */
    @Test
    void credentialCheckOverEveryRegion() {
        RealLoadCompanionScheduledTasks tasks = context.getBean(RealLoadCompanionScheduledTasks.class);
        RealLoadCompanionContext flags = context.getBean(RealLoadCompanionContext.class);
        // Both regions are accepted by the server, so the check must set the flag.
        service.saveSetting(SettingsName.AWS_REGIONS, "eu-west-1,us-east-1");
        tasks.checkAndSetAwsCredentialFlags();
        assertTrue(flags.isValidAwsCredential());
        // af-south-1 is refused by the server with AuthFailure, and one failing region must clear
        // the flag even though the other two pass.
        service.saveSetting(SettingsName.AWS_REGIONS, "eu-west-1,af-south-1,us-east-1");
        tasks.checkAndSetAwsCredentialFlags();
        assertFalse(flags.isValidAwsCredential());
        // With no regions configured, nothing passes, and the flag must stay false.
        service.saveSetting(SettingsName.AWS_REGIONS, "");
        tasks.checkAndSetAwsCredentialFlags();
        assertFalse(flags.isValidAwsCredential());
    }

    /** The scheduled refresh, on a scheduler thread, changes the instances table on the JavaFX thread. */
    @Test
    void scheduledRefreshFillsTheTableOnTheJavaFxThread() throws Exception {
        // The FXML loads on the FX thread with the Spring context as controller factory, so the
        // controller is the bean that the scheduled tasks update.
        MainWindowController controller = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(RealLoadCompanionController.class.getResource("mainwindow.fxml"));
            loader.setControllerFactory(context::getBean);
            loader.load();
            return loader.getController();
        });
        // The listener runs on whatever thread changes the list, and the test thread reads the
        // results afterwards, hence a thread-safe list.
        List<Boolean> changedOnFxThread = new CopyOnWriteArrayList<>();
        controller.getAwsInstancesTable().getItems().addListener(
                (ListChangeListener<AWSInstanceElement>) change -> changedOnFxThread.add(Platform.isFxApplicationThread()));
        AWSInstanceElement agent = new AWSInstanceElement();
        agent.setAwsRegion("eu-west-1");
        // Takes the first image that the service lists for eu-west-1. orElseThrow fails the test
        // when that region has none.
        agent.setImageAMIID(service.getAwsAmis().stream().filter(i -> i.getRegion().equals("eu-west-1")).findFirst().orElseThrow().getImageId());
        agent.setInstanceType("t3.micro");
        // The security group is created first because the server refuses RunInstances with a group
        // id it does not know.
        agent.setSecurityGroup(service.createAwsSecurityGroup("eu-west-1"));
        service.startAwsInstance(agent);
        // The regions are restricted to eu-west-1, so the refresh queries only the region where
        // the instance was just started.
        service.saveSetting(SettingsName.AWS_REGIONS, "eu-west-1");
        // Called from the test thread, not the FX thread, as a scheduler thread would call it.
        context.getBean(RealLoadCompanionScheduledTasks.class).refreshAwsInstances();
        // A no-op posted after any runnable the refresh queued, so by the time it returns the
        // table has been updated.
        onFx(() -> null);
        // Expects exactly one change to the items, and expects it to have happened on the FX
        // thread.
        assertEquals(List.of(true), changedOnFxThread);
    }

    /** Register with no instance selected does nothing. */
    @Test
    void registerWithoutSelectionDoesNothing() throws Exception {
        // With the user API credential flag set, the only thing missing for a registration is the
        // selected row.
        context.getBean(RealLoadCompanionContext.class).setValidUserApiCredential(true);
        TableView<AWSInstanceElement> table = onFx(TableView::new);
        // The table is empty, so nothing is selected. The test passes when the call returns within
        // 30 seconds without an exception, because any exception would surface through onFx.
        onFx(() -> { helper.registerAWSInstanceWithPortal(table); return null; });
    }

    @Test
    void imageFiltersByVersionZoneOrBoth() throws Exception {
        TableView<AWSImageElement> table = onFx(TableView::new);
        ComboBox<String> version = onFx(ComboBox::new);
        ComboBox<String> zone = onFx(ComboBox::new);
        // Each row gives a version, a zone and the expected number of rows shown. A blank and a
        // null value both mean no filter. The rows expect ten images in all, five of version
        // 4.9.1, two in eu-west-1, and one that is both 4.10.0 and in eu-west-1.
        String[][] cases = {{" ", " ", "10"}, {"4.9.1", null, "5"}, {null, "eu-west-1", "2"}, {"4.10.0", "eu-west-1", "1"}};
        for (String[] c : cases) {
            // Setting the values, filtering and reading the items all happen in one FX-thread
            // call. List.copyOf takes a snapshot before the items leave that thread.
            List<AWSImageElement> shown = onFx(() -> {
                version.setValue(c[0]);
                zone.setValue(c[1]);
                helper.selectAWSFilter(table, version, zone);
                return List.copyOf(table.getItems());
            });
            // String.valueOf shows a null criterion as "null" in the failure message, for example
            // "null/eu-west-1".
            assertEquals(Integer.parseInt(c[2]), shown.size(), String.join("/", String.valueOf(c[0]), String.valueOf(c[1])));
            // Besides the count, every row shown must match each criterion that is neither null
            // nor blank.
            assertTrue(shown.stream().allMatch(i -> (c[0] == null || c[0].isBlank() || c[0].equals(i.getImageVersion()))
                    && (c[1] == null || c[1].isBlank() || c[1].equals(i.getRegion()))));
        }
    }

    /** Only unassociated addresses are offered; with none left an alert says so. */
    @Test
    void elasticIpChoiceOffersFreeAddressesOnly() throws Exception {
        // The us-east-1 image is looked up before AWS_REGIONS is narrowed, and both instances
        // launch from it.
        String ami = service.getAwsAmis().stream().filter(i -> i.getRegion().equals("us-east-1")).findFirst().orElseThrow().getImageId();
        service.saveSetting(SettingsName.AWS_REGIONS, "us-east-1");
        // Starts two instances so that one can hold an address while the other is offered the
        // remaining one.
        for (int i = 0; i < 2; i++) {
            AWSInstanceElement e = new AWSInstanceElement();
            e.setAwsRegion("us-east-1");
            e.setImageAMIID(ami);
            e.setInstanceType("t3.micro");
            e.setSecurityGroup(service.createAwsSecurityGroup("us-east-1"));
            service.startAwsInstance(e);
        }
        List<AWSInstanceElement> instances = service.refreshAwsInstances();
        CloudClient cloud = context.getBean(CloudClient.class);
        // The server gives every region two unassociated addresses. Binding the first address to
        // instance 0 here leaves exactly one free address.
        List<Address> addresses = cloud.describeEC2ElasticAddresses(KEY, "secret", "us-east-1").addresses();
        cloud.associateElasticIPToInstance(KEY, "secret", "us-east-1", instances.get(0).getInstanceId(), addresses.get(0).allocationId());

        TableView<AWSInstanceElement> table = onFx(TableView::new);
        // The table is filled and row 1 is selected on the FX thread, so assignElasticIP acts on
        // the second instance.
        onFx(() -> table.getItems().setAll(instances));
        onFx(() -> { table.getSelectionModel().select(1); return null; });
        // Posted without waiting for it, so the test thread stays free to find and answer the
        // dialog that the call shows.
        Platform.runLater(() -> helper.assignElasticIP(table));
        DialogPane choice = dialog();
        // The combo box, found by its style class, must list only the free second address and not
        // the one already bound to instance 0.
        assertEquals(List.of(addresses.get(1).publicIp()), onFx(() -> ((ComboBox<?>) choice.lookup(".combo-box")).getItems().stream().map(String::valueOf).toList()));
        onFx(() -> { ((Button) choice.lookupButton(ButtonType.OK)).fire(); return null; });
        // The association happens after OK without the test waiting for it. This loop polls up to
        // 100 times at 100 ms until the server reports the second address bound to instance 1.
        for (int i = 0; i < 100 && !instances.get(1).getInstanceId().equals(
                cloud.describeEC2ElasticAddresses(KEY, "secret", "us-east-1").addresses().get(1).instanceId()); i++) {
            Thread.sleep(100);
        }
        // After a refresh, instance 1 must report the associated address as its public IP.
        assertEquals(addresses.get(1).publicIp(), service.refreshAwsInstances().get(1).getInstancePublicIP());

        // Both addresses are now associated, so the same call must show an alert instead of a
        // choice.
        Platform.runLater(() -> helper.assignElasticIP(table));
        DialogPane alert = dialog();
        assertEquals("No elastic IP available", onFx(() -> ((Stage) alert.getScene().getWindow()).getTitle()));
        // Closing the alert leaves no dialog showing, so a later dialog() call cannot pick up this
        // one.
        onFx(() -> { ((Button) alert.lookupButton(ButtonType.OK)).fire(); return null; });
    }
}
