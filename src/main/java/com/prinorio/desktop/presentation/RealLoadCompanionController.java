package com.prinorio.desktop.presentation;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.main.ProxyRecorderMainThread;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.prinorio.desktop.businesslogic.AboutLogCacheAppender;
import com.prinorio.desktop.businesslogic.GalnemexElementEnum;
import com.prinorio.desktop.businesslogic.GalnemexLogAdapter;
import com.prinorio.desktop.businesslogic.LogCacheAppender;
import com.prinorio.desktop.businesslogic.ProxyRecorderListener;
import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.businesslogic.TransportClientException;
import com.prinorio.desktop.configuration.ApplicationConfiguration;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.entity.SettingsName;
import com.prinorio.desktop.utility.DefaultCACerts;

import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/***
 * The controller
 */
public class RealLoadCompanionController extends Application {
    private static final Logger logger = LogManager.getLogger(RealLoadCompanionController.class);

    /**
     * Created in start and closed in stop, so stop relies on start having got past the context
     * creation.
     */
    private AnnotationConfigApplicationContext context;

    /**
     * Order matters: the Spring context must exist before any FXML load, because every loader
     * builds its controllers through it, and the secondary scenes are handed to the main window
     * controller before mainwindow.fxml is loaded.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        /*
         * initialise the exception handler for the primary stage
         */
        Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) ->
                logger.error("An unexpected exception occurs: ", throwable));

        /*
         * initialise the Spring Framework
         */
        context = new AnnotationConfigApplicationContext();
        // Beans are only available after refresh; getBean before it would fail.
        context.register(ApplicationConfiguration.class);
        context.refresh();

        RealLoadCompanionContext realLoadCompanionContext = (RealLoadCompanionContext)
                context.getBean("realLoadCompanionContext");
        // Stored so that beans without direct access to the Spring context can still reach it
        // through the companion context.
        realLoadCompanionContext.setContext(context);

        /*
         * get the main window controller
         */
        MainWindowController mainWindowController =
                (MainWindowController) context.getBean("mainWindowController");

        /*
         * get the preferences window, which is actually a scene and will be used to feed to the main window controller
         */
        FXMLLoader preferencesLoader = new FXMLLoader();
        // FXML controllers are obtained from Spring by class, so every controller named in an FXML
        // file must be a bean or the load fails.
        preferencesLoader.setControllerFactory(context::getBean);
        preferencesLoader.setLocation(RealLoadCompanionController.class.getResource("preferences.fxml"));
        // A missing resource leaves the location null, the load fails and start aborts before the
        // stage is shown.
        VBox preferencesWindow = preferencesLoader.load();
        Scene preferencesScene = new Scene(preferencesWindow);
        mainWindowController.setPreferencesScene(preferencesScene);

        /*
         * get the about window, which is actually a scene and will be used to feed to the main window controller
         */
        FXMLLoader aboutLoader = new FXMLLoader();
        aboutLoader.setControllerFactory(context::getBean);
        aboutLoader.setLocation(RealLoadCompanionController.class.getResource("about.fxml"));
        VBox aboutWindow = aboutLoader.load();
        Scene aboutScene = new Scene(aboutWindow);
        mainWindowController.setAboutScene(aboutScene);

        /*
         * get the export window, which is actually a scene and will be used to feed to the main window controller
         */
        FXMLLoader exportLoader = new FXMLLoader();
        exportLoader.setControllerFactory(context::getBean);
        exportLoader.setLocation(RealLoadCompanionController.class.getResource("resourcesetselector.fxml"));
        VBox exportWindow = exportLoader.load();
        Scene exportScene = new Scene(exportWindow);
        mainWindowController.setExportScene(exportScene);

        /*
         * get the AWS Instance Launch Wizard window, which is actually a scene and will be used to feed to the main
         * window controller
         */
        FXMLLoader awsLauncherLoader = new FXMLLoader();
        awsLauncherLoader.setControllerFactory(context::getBean);
        awsLauncherLoader.setLocation(RealLoadCompanionController.class.getResource("AWSlaunchdialog.fxml"));
        AnchorPane awsLauncherWindow = awsLauncherLoader.load();
        Scene awsLauncherScene = new Scene(awsLauncherWindow);
        mainWindowController.setAWSlaunchScene(awsLauncherScene);

        /*
         * set the primary stage so that the main window controller knows
         */
        mainWindowController.setPrimaryStage(primaryStage);

        /*
         * create the GALNEMEX Log Adapter and set it to the RealLoad Companion Context
         */
        GalnemexLogAdapter galnemexLogAdapter = new GalnemexLogAdapter();
        // Set before the main window loads and before the proxy recorder starts, because both use
        // the adapter through the companion context.
        realLoadCompanionContext.setGalnemexLogAdapter(galnemexLogAdapter);

        /*
         * get the main window, which is actually a scene and will be used to feed to the stage
         */
        FXMLLoader mainwindowLoader = new FXMLLoader();
        mainwindowLoader.setControllerFactory(context::getBean);
        mainwindowLoader.setLocation(RealLoadCompanionController.class.getResource("mainwindow.fxml"));
        AnchorPane mainWindow = mainwindowLoader.load();
        Scene mainWindowScene = new Scene(mainWindow);

        /*
         * get the RealLoad Companion service and load the AWS AMIs
         */
        RealLoadCompanionService realLoadCompanionService =
                (RealLoadCompanionService) context.getBean("realLoadCompanionService");

        // A failure to fetch the AMIs is only logged, so the application still starts; other
        // exceptions propagate out of start.
        try {
            realLoadCompanionService.getAwsAmis();
        } catch (TransportClientException tce) {
            logger.error(tce);
        }

        /*
         * set default values if they are not configured explicitly for a few key settings
         */
        setSettingsToDefaultValuesIfBlank(realLoadCompanionService);

        /*
         * start up the proxy recorder and create a listener for it
         */
        startupProxyRecorder(mainWindowController, realLoadCompanionService, galnemexLogAdapter,
                realLoadCompanionContext);

        /*
         * configure real time logging display
         */
        configureRealtimeLogging(mainWindowController, realLoadCompanionContext);

        /*
         * set the application to the RealLoad Companion context
         */
        realLoadCompanionContext.setApplication(this);

        /*
         * check credentials and then set relevant flags
         */
        checkAndSetCredentialFlagsThenScheduleTasks();

        /*
         * add event handler to primaryStage
         */
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

            // A close with running AWS instances on screen hands the event to the confirmation
            // screen instead of exiting. Platform.exit leads JavaFX to call stop().
            @Override
            public void handle(WindowEvent e) {
                long numOfRunningAwsInstancesOnScreen = mainWindowController.countRunningAwsInstancesOnScreen();
                if (numOfRunningAwsInstancesOnScreen > 0) {
                    mainWindowController.showExitConfirmationScreen(numOfRunningAwsInstancesOnScreen, e);
                } else {
                    Platform.exit();
                }
            }
        });

        /*
         * configure the selection mode for current requests table
         */
        mainWindowController.getRequestListTable().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        /*
         * configure the selection mode for unique domains table
         */
        mainWindowController.getUniqueDomainsTable().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        /*
         * set page break duration to the value which is bound to the slider
         */
        mainWindowController.updatePageBreakDurationLabel();

        /*
         * expand Proxy Recorder Log pane by default
         */
        mainWindowController.getProxyRecorderAccordion().setExpandedPane(
                mainWindowController.getProxyRecorderLogPane());

        /*
         * add listener to the request list table, so that when users select/unselect requests, the following shall happen:
         * a. it clears the details table, if the size of selecteditemsList after any change is less than 1
         * b. it clears the details table, if the size of selecteditemsList after any change is larger than 1
         * c. if the size of selecteditemsList after any change is equal to 1, it shows the details of a URL element
         *    or clears the details table for a time delay element
         */
        ObservableList<HttpSessionElement> selectedItemsForRequestList = mainWindowController.getRequestListTable().getSelectionModel().getSelectedItems();
        // Zero or several selected rows clear the details table. Exactly one URL row shows its
        // details, and exactly one time delay row clears them. A single row of any other type
        // leaves the details unchanged.
        selectedItemsForRequestList.addListener((ListChangeListener<HttpSessionElement>) change -> {
            if (selectedItemsForRequestList.size() < 1) {
                mainWindowController.getRequestDetailsTable().getItems().clear();
            } else {
                if (selectedItemsForRequestList.size() == 1) {
                    if (selectedItemsForRequestList.get(0).getElementType() == GalnemexElementEnum.URL.getTypeNumber()) {
                        mainWindowController.displayDetails();
                    } else if (selectedItemsForRequestList.get(0).getElementType() == GalnemexElementEnum.TIME_DELAY.getTypeNumber()) {
                        mainWindowController.getRequestDetailsTable().getItems().clear();
                    }
                } else {
                    mainWindowController.getRequestDetailsTable().getItems().clear();
                }
            }
        });

        /*
         * disable export to file / export to portal menu item upon start up
         */
        mainWindowController.getExportToFileMenuItem().setDisable(true);
        mainWindowController.getExportToPortalMenuItem().setDisable(true);

        /*
         * disable Stop Recording button upon start up
         */
        mainWindowController.getStopRecordButton().setDisable(true);

        // The stage is shown last, after all controls, listeners and background threads are set
        // up.
        primaryStage.setScene(mainWindowScene);
        primaryStage.getIcons().add(new Image("/com/prinorio/desktop/presentation/GALNEMEX-Logo.png"));
        primaryStage.setTitle("RealLoad Desktop Companion");
        primaryStage.show();
    }

    /**
     * Runs after Platform.exit. The scheduler is destroyed before the context is closed, so
     * scheduled jobs stop before the beans they use are torn down.
     */
    @Override
    public void stop() throws Exception {
        /*
         * stop the task scheduler and destroy the Spring Application Context
         */
        ThreadPoolTaskScheduler taskScheduler = (ThreadPoolTaskScheduler) context.getBean("taskScheduler");
        taskScheduler.destroy();
        context.close();

    }

    /**
     * Needs the defaults from setSettingsToDefaultValuesIfBlank to be saved first. Any Throwable,
     * including errors, is caught, logged and shown in the error label, so the application keeps
     * running without a proxy.
     */
    private void startupProxyRecorder(MainWindowController mainWindowController,
                                      RealLoadCompanionService realLoadCompanionService,
                                      GalnemexLogAdapter galnemexLogAdapter,
                                      RealLoadCompanionContext realLoadCompanionContext) {
        /*
         * show message
         */
        if (logger.isDebugEnabled()) {
            logger.debug("Proxy Recorder V1.1.2");
            // maxMemory is in bytes, divided by 1048576 to get megabytes, for example 4294967296
            // gives 4096 MB.
            logger.debug("Max. Memory = " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        }

        try {
            /*
             * startup the proxy recorder and create a listener for it
             */
            // activate the logging
            galnemexLogAdapter.setLogLevel(LogAdapterInterface.LOG_INFO);
            ProxyRecorderMainThread mainThread = new ProxyRecorderMainThread(galnemexLogAdapter,
                    createAndPopulateProperties(realLoadCompanionService),
                    realLoadCompanionService.getSetting(SettingsName.PROXY_CA_CERTIFICATE),
                    realLoadCompanionService.getSetting(SettingsName.PROXY_CA_PRIVATE_KEY));

            // create a listener
            ProxyRecorderContext proxyRecorderContext = mainThread.getProxyRecorderContext();
            // The listener is registered before the thread starts, so no recording event arrives
            // without a listener.
            RecordingListenerInterface recordingListener = new ProxyRecorderListener(realLoadCompanionContext);
            proxyRecorderContext.registerRecordingListener(recordingListener);
            realLoadCompanionContext.setProxyRecorderContext(proxyRecorderContext);

            // start the proxy server in background
            mainThread.setDaemon(true);
            // As a daemon thread the proxy does not keep the JVM alive after the JavaFX
            // application exits.
            mainThread.start();

            /*
             * set the error message to blank
             */
            mainWindowController.getProxyRecorderErrorMessage().setText("");
        } catch (Throwable tr) {
            String errorMessage = "Proxy Recorder could not start successfully. " +
                    "Please ensure all the settings are correct and restart the application. " +
                    "Go to File -> Preferences";
            logger.error(errorMessage, tr);
            mainWindowController.getProxyRecorderErrorMessage().setText(errorMessage);
        }
    }

    /**
     * The credential checks run on a daemon thread so that start does not wait for network calls.
     * A failure while creating or starting the thread is logged and rethrown, which aborts start.
     */
    private void checkAndSetCredentialFlagsThenScheduleTasks() {
        try {
            RealLoadCompanionScheduler realLoadCompanionScheduler =
                    (RealLoadCompanionScheduler) context.getBean("realLoadCompanionScheduler");
            RealLoadCompanionScheduledTasks realLoadCompanionScheduledTasks =
                    (RealLoadCompanionScheduledTasks) context.getBean("realLoadCompanionScheduledTasks");
            ApiFlagMaintenanceAndTaskSchedulingJob apiFlagMaintenanceTask =
                    new ApiFlagMaintenanceAndTaskSchedulingJob(realLoadCompanionScheduler,
                            realLoadCompanionScheduledTasks);
            Thread thread = new Thread(apiFlagMaintenanceTask);
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable tr) {
            String errorMessage = "Check and set credential flags failed in an unexpected way.";

            logger.error(errorMessage, tr);

            throw tr;
        }
    }

    /**
     * The local variable named context is the log4j context and hides the Spring context field
     * inside this method. The appenders named LogToCache and AboutLogToCache must exist in the
     * log4j configuration with these types, otherwise a cast or null access fails.
     */
    private void configureRealtimeLogging(MainWindowController mainWindowController,
                                          RealLoadCompanionContext realLoadCompanionContext) {
        /*
         * Get the log configuration, retrieve the log cache appenders and hand them the log caches of
         * the RealLoad Companion context,
         * also set the default log level display filter to be INFO level
         */
        LoggerContext context = LoggerContext.getContext(false);
        Configuration configuration = context.getConfiguration();
        LogCacheAppender appender = (LogCacheAppender) configuration.getAppender("LogToCache");
        AboutLogCacheAppender aboutAppender = (AboutLogCacheAppender) configuration.getAppender(
                "AboutLogToCache");
        appender.setLogCache(realLoadCompanionContext.getLogCache());
        aboutAppender.setLogCache(realLoadCompanionContext.getAboutLogCache());

        // The display filter starts at INFO, so lower levels are hidden until the user changes it.
        mainWindowController.getLogLevelFilter().setValue("INFO");
    }

    /**
     * Must run before startupProxyRecorder, which reads these settings to build the recorder
     * properties. Only blank values are replaced, and saved non-blank values are kept as they are.
     * getSetting must not return null for these names, since isBlank is called without a null
     * check. The recording CA is made here once per installation, so no two share its key.
     */
    private void setSettingsToDefaultValuesIfBlank(RealLoadCompanionService realLoadCompanionService) throws Exception {
        /*
         * get the Proxy Recorder settings
         */
        String debugHttpHeaders = realLoadCompanionService.getSetting(SettingsName.DEBUG_HTTP_HEADERS);
        String dumpProxyServerStatesIntervalSeconds = realLoadCompanionService.getSetting(
                SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS);
        String proxyBackendServerStartPortRange = realLoadCompanionService.getSetting(
                SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE);
        String proxyBackendServerEndPortRange = realLoadCompanionService.getSetting(
                SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE);
        String proxyPort = realLoadCompanionService.getSetting(SettingsName.PROXY_PORT);

        /*
         * get AWS settings
         */
        String awsDefaultInstanceType = realLoadCompanionService.getSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE);
        String awsRefreshInterval = realLoadCompanionService.getSetting(SettingsName.AWS_REFRESH_INTERVAL);

        /*
         * get User API settings
         */
        String userApiRefreshInterval = realLoadCompanionService.getSetting(SettingsName.USER_API_REFRESH_INTERVAL);
        String portalUrl = realLoadCompanionService.getSetting(SettingsName.PORTAL_URL);

        /*
         * set default values if they are blank
         */
        if (debugHttpHeaders.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.DEBUG_HTTP_HEADERS,
                    SettingsName.DEBUG_HTTP_HEADERS.getDefaultValue());
        }
        if (dumpProxyServerStatesIntervalSeconds.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS,
                    SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS.getDefaultValue());
        }
        if (proxyBackendServerStartPortRange.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE,
                    SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE.getDefaultValue());
        }
        if (proxyBackendServerEndPortRange.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE,
                    SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE.getDefaultValue());
        }
        if (proxyPort.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.PROXY_PORT,
                    SettingsName.PROXY_PORT.getDefaultValue());
        }
        if (awsDefaultInstanceType.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE,
                    SettingsName.AWS_DEFAULT_INSTANCE_TYPE.getDefaultValue());
        }
        if (awsRefreshInterval.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.AWS_REFRESH_INTERVAL,
                    SettingsName.AWS_REFRESH_INTERVAL.getDefaultValue());
        }
        if (userApiRefreshInterval.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.USER_API_REFRESH_INTERVAL,
                    SettingsName.USER_API_REFRESH_INTERVAL.getDefaultValue());
        }
        if (portalUrl.isBlank()) {
            realLoadCompanionService.saveSetting(SettingsName.PORTAL_URL,
                    SettingsName.PORTAL_URL.getDefaultValue());
        }
        if (realLoadCompanionService.getSetting(SettingsName.PROXY_CA_CERTIFICATE).isBlank()) {
            String[] caCertAndKey = DefaultCACerts.createCaCertAndKey();
            realLoadCompanionService.saveSetting(SettingsName.PROXY_CA_PRIVATE_KEY, caCertAndKey[1]);
            realLoadCompanionService.saveSetting(SettingsName.PROXY_CA_CERTIFICATE, caCertAndKey[0]);
        }
    }

    /**
     * Setting names are mapped to the property keys the recorder reads, which differ from them,
     * for example DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS becomes
     * DumpProxyServerStatisticIntervalSeconds. Properties rejects null values, and
     * startupProxyRecorder catches the resulting exception.
     */
    private Properties createAndPopulateProperties(RealLoadCompanionService realLoadCompanionService) {
        Properties properties = new Properties();
        properties.setProperty("DebugHttpHeaders",
                realLoadCompanionService.getSetting(SettingsName.DEBUG_HTTP_HEADERS));
        properties.setProperty("DumpProxyServerStatisticIntervalSeconds",
                realLoadCompanionService.getSetting(SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS));
        properties.setProperty("ProxyBackEndServerStartPortRange",
                realLoadCompanionService.getSetting(SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE));
        properties.setProperty("ProxyBackEndServerEndPortRange",
                realLoadCompanionService.getSetting(SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE));
        properties.setProperty("ProxyPort", realLoadCompanionService.getSetting(
                SettingsName.PROXY_PORT));

        /*
         * disable server host certificate/private key file cache feature
         */
        properties.setProperty("ServerCertFileCacheEnabled", "false");
        return properties;
    }

}
