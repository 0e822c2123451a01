/*
 * Controller for the main window that turns each button, menu item and tab event into one call on
 * one of two helper beans, passing along the widgets that helper must read or update. Spring
 * supplies the helpers and the shared context, the FXML loader injects the widgets, and the stage
 * and dialog scenes arrive through setters. Editor actions work on the request list and
 * unique-domains tables, recorder actions drive the proxy recorder held by the shared context, and
 * AWS actions work on the instance, image and portal agent tables. Widget getters let other code
 * update the same window.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.DomainNameElement;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.SessionDetailsElement;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

@Controller("mainWindowController")
public class MainWindowController {
    /**
     * Helper that does the work for the editor, file, dialog, recorder and log actions; most of
     * those handlers only gather the widgets it needs and delegate here.
     */
    @Autowired
    @Qualifier("mainWindowControllerHelper")
    private MainWindowControllerHelper mainWindowControllerHelper;
    /**
     * Helper for the AWS tab and the portal agents table, also used by quitApplication to count
     * running instances.
     */
    @Autowired
    @Qualifier("mainWindowControllerAwsHelper")
    private MainWindowControllerAwsHelper mainWindowControllerAwsHelper;
    /**
     * Shared state reached from every area: the loaded data, the proxy recorder, the log cache,
     * the other dialog controllers and the application's host services.
     */
    @Autowired
    @Qualifier("realLoadCompanionContext")
    private RealLoadCompanionContext realLoadCompanionContext;
    /**
     * Must be set through setPrimaryStage before the file dialogs open or any always-on-top change
     * runs, since those paths use it without a null check.
     */
    private Stage primaryStage;
    /**
     * Each dialog scene is given through its setter and handed unchanged to the helper together
     * with the dialog's controller from the shared context.
     */
    private Scene preferencesScene;
    private Scene aboutScene;
    private Scene exportScene;
    private Scene AWSlaunchScene;
    @FXML
    private TableView<HttpSessionElement> requestListTable;
    @FXML
    private TableView<DomainNameElement> uniqueDomainsTable;
    @FXML
    private TableView<SessionDetailsElement> requestDetailsTable;
    @FXML
    private TableView<AWSInstanceElement> awsInstancesTable;
    @FXML
    private TableView<AWSImageElement> awsImagesTable;
    @FXML
    private ProgressIndicator awsProgressIndicator;
    @FXML
    private ProgressIndicator portalAgentsProgressIndicator;
    @FXML
    private TableView<MeasuringAgent> portalAgentsTable;
    @FXML
    private TextArea proxyRecorderTextArea;
    @FXML
    private Button startRecordButton;
    @FXML
    private Button stopRecordButton;
    @FXML
    private ComboBox agentVersionFilter;
    @FXML
    private ComboBox awsZoneFilter;
    @FXML
    private ComboBox logLevelFilter;
    @FXML
    private Label proxyRecorderErrorMessage;
    @FXML
    private Tab awsTab;
    @FXML
    private MenuItem exportToFileMenuItem;
    @FXML
    private MenuItem exportToPortalMenuItem;
    @FXML
    private TextField pageBreakName;
    @FXML
    private Slider pageBreakDelayMs;
    @FXML
    private Label pageBreakDurationLabel;
    @FXML
    private Label requestsRecordedLabel;
    @FXML
    private Accordion proxyRecorderAccordion;
    @FXML
    private TitledPane proxyRecorderLogPane;
    @FXML
    private ToggleButton keepWindowOnTopToggleButton;
    @FXML
    private CheckBox proxyRecParallelizeCheckBox;
    @FXML
    private CheckBox proxyRecVerifyHTTPCodeCheckBox;
    @FXML
    private CheckBox proxyRecVerifyHTTPContTypeCheckBox;
    @FXML
    private Button refreshEditorTabButton;
    @FXML
    private CheckBox proxyRecAutoInsertBreaksCheckBox;

    public void displayDetails() {
        this.mainWindowControllerHelper.displayDetails(this.requestListTable, this.requestDetailsTable);
    }

    @FXML
    public void openFileDialog() throws IOException {
        // The two export menu items go along with both tables so the helper can enable or disable
        // exporting to match whether data is loaded.
        this.mainWindowControllerHelper.openFileDialog(this.realLoadCompanionContext.getContext(), this.primaryStage, this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem);
    }

    @FXML
    public void saveFileDialog() throws IOException {
        this.mainWindowControllerHelper.saveFileDialog(this.primaryStage);
    }

    @FXML
    public void showPreferencesDialog() throws IOException {
        this.mainWindowControllerHelper.showPreferencesDialog(this.preferencesScene, this.realLoadCompanionContext.getPreferencesController());
    }

    @FXML
    public void showAboutDialog() throws IOException {
        this.mainWindowControllerHelper.showAboutDialog(this.aboutScene, this.realLoadCompanionContext.getAboutController());
    }

    @FXML
    public void showExportDialog() throws IOException {
        this.mainWindowControllerHelper.showExportDialog(this.exportScene, this.realLoadCompanionContext.getResourceSetSelectorController());
    }

    @FXML
    public void deleteSelectedRows() {
        // Both tables and both export items are passed because removing requests can change the
        // domain list and can leave nothing to export.
        this.mainWindowControllerHelper.deleteSelectedRows(this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem);
    }

    @FXML
    public void deleteSelectedDomains() {
        // Runs exactly the same delete as the request list, so removing from the domains view and
        // from the request list share one code path.
        this.deleteSelectedRows();
    }

    @FXML
    public void addTimeDelayAfterRow() {
        // The after and before variants pass the same widgets and differ only in the helper
        // method, which decides where the delay goes relative to the selected row.
        this.mainWindowControllerHelper.addTimeDelayAfterRow(this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem);
    }

    @FXML
    public void addTimeDelayBeforeRow() {
        this.mainWindowControllerHelper.addTimeDelayBeforeRow(this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem);
    }

    @FXML
    public void selectRowsByDomainName() {
        this.mainWindowControllerHelper.selectRowsByDomainName(this.requestListTable, this.uniqueDomainsTable);
    }

    @FXML
    public void startProxyRecorder() {
        // Registers this controller as the one that owns the recording, so code elsewhere that
        // holds the context can reach these widgets while requests arrive.
        this.realLoadCompanionContext.setRecordingMainWindowController(this);
        // Refreshing the editor runs the stop-recording path, so the button stays disabled while
        // recording and is enabled again in stopRecording.
        this.refreshEditorTabButton.setDisable(true);
        this.mainWindowControllerHelper.startProxyRecorder(this.realLoadCompanionContext.getProxyRecorderContext(), this.realLoadCompanionContext.getLogCache(), this.startRecordButton, this.stopRecordButton);
        // The label is handed to the context after the recorder starts, so a count of recorded
        // requests can be shown on it.
        this.realLoadCompanionContext.setRequestsRecordedLabel(this.requestsRecordedLabel);
        // The window stays on top only if the toggle was already selected at start;
        // keepOnTopToggled handles changes made later.
        if (this.keepWindowOnTopToggleButton.isSelected()) {
            this.primaryStage.setAlwaysOnTop(true);
        }
    }

    @FXML
    public void assignElasticIP() {
        this.mainWindowControllerAwsHelper.assignElasticIP(this.awsInstancesTable);
    }

    @FXML
    public void stopRecording() {
        // Cleared whatever the toggle says, because staying on top is only wanted while a
        // recording runs.
        this.primaryStage.setAlwaysOnTop(false);
        this.refreshEditorTabButton.setDisable(false);
        this.realLoadCompanionContext.setRecordingMainWindowController(this);
        // Passing this lets the helper reach the getters below, such as the recorder option check
        // boxes, as it builds the result.
        this.mainWindowControllerHelper.stopRecording(this.realLoadCompanionContext.getContext(), this.realLoadCompanionContext.getProxyRecorderContext(), this.startRecordButton, this.stopRecordButton, this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem, this);
    }

    @FXML
    public void refreshEditorTabAction() {
        this.realLoadCompanionContext.setRecordingMainWindowController(this);
        // Makes the same helper call as stopRecording but leaves the always-on-top state and the
        // refresh button alone; startProxyRecorder disables the button, so this path is only
        // offered when no recording runs.
        this.mainWindowControllerHelper.stopRecording(this.realLoadCompanionContext.getContext(), this.realLoadCompanionContext.getProxyRecorderContext(), this.startRecordButton, this.stopRecordButton, this.requestListTable, this.uniqueDomainsTable, this.exportToFileMenuItem, this.exportToPortalMenuItem, this);
    }

    @FXML
    public void keepOnTopToggled() {
        // Both conditions are needed: selecting the toggle while idle leaves the window normal,
        // and startProxyRecorder applies it once recording begins.
        if (this.keepWindowOnTopToggleButton.isSelected() && this.realLoadCompanionContext.getProxyRecorderContext().isRecording()) {
            this.primaryStage.setAlwaysOnTop(true);
        } else {
            this.primaryStage.setAlwaysOnTop(false);
        }
    }

    @FXML
    public void insertPageBreak() {
        // A break is added only while recording; otherwise the click is ignored.
        if (this.realLoadCompanionContext.getProxyRecorderContext().isRecording()) {
            // The cast drops the fraction, so a slider value of 1500.7 records a delay of 1500 ms;
            // an empty name field is passed as is.
            this.realLoadCompanionContext.getProxyRecorderContext().addRecordedPageBreak(this.pageBreakName.getText(), (int) this.pageBreakDelayMs.getValue());
        }
        // The name field is cleared even when no break was added, ready for the next one.
        this.pageBreakName.setText("");
    }

    @FXML
    public void refreshLog() {
        // Copies the contents of the shared log cache into the recorder text area when asked;
        // nothing here refreshes it automatically.
        this.mainWindowControllerHelper.refreshLog(this.realLoadCompanionContext.getLogCache(), this.proxyRecorderTextArea);
    }

    @FXML
    public void setRealtimeMessagesConsoleLogLevel() {
        // Applies the level chosen in the combo box to the log adapter taken from the shared
        // context.
        this.mainWindowControllerHelper.setRealtimeMessagesConsoleLogLevel(this.logLevelFilter, this.realLoadCompanionContext.getGalnemexLogAdapter());
    }

    @FXML
    public void quitApplication() {
        // Counts only the instances now listed in the table, so instances not yet loaded into the
        // view are not counted.
        long numOfRunningAwsInstancesOnScreen = this.mainWindowControllerAwsHelper.countRunningAwsInstancesOnScreen(this.awsInstancesTable);
        // With one or more running, e.g. a count of 2, the helper shows a confirmation screen
        // instead of exiting; with 0 the JavaFX platform exits right away.
        if (numOfRunningAwsInstancesOnScreen > 0L) {
            this.mainWindowControllerHelper.showExitConfirmationScreen(numOfRunningAwsInstancesOnScreen);
        } else {
            Platform.exit();
        }
    }

    @FXML
    public void selectAWSVersionFilter() {
        // The version and zone handlers make the same call with both combo boxes, so the images
        // table is always filtered by the two choices together.
        this.mainWindowControllerAwsHelper.selectAWSFilter(this.awsImagesTable, this.agentVersionFilter, this.awsZoneFilter);
    }

    @FXML
    public void selectAWSZoneFilter() {
        this.mainWindowControllerAwsHelper.selectAWSFilter(this.awsImagesTable, this.agentVersionFilter, this.awsZoneFilter);
    }

    @FXML
    public void launchAWSAgentInstance() {
        // The helper gets the selected zone and image from the widgets, and the launch dialog's
        // controller from the shared context.
        this.mainWindowControllerAwsHelper.launchAwsAgentInstance(this.AWSlaunchScene, this.awsZoneFilter, this.awsImagesTable, this.realLoadCompanionContext.getaWSlaunchdialogController());
    }

    @FXML
    public void resfreshAllRegionsAWSInstances() {
        // Identical to resfreshAWSInstances; two handler names lead to one refresh of the
        // instances table.
        this.mainWindowControllerAwsHelper.refreshAWSInstances(this.awsInstancesTable);
    }

    @FXML
    public void terminateAWSInstances() {
        this.mainWindowControllerAwsHelper.terminateAwsInstances(this.awsInstancesTable);
    }

    @FXML
    public void registerAWSInstanceWithPortal() {
        this.mainWindowControllerAwsHelper.registerAWSInstanceWithPortal(this.awsInstancesTable);
    }

    @FXML
    public void awsTabSelected() {
        // The whole context goes to the helper, not just the widgets, since filling the image
        // filters and the portal agents table needs more than the tab's own controls.
        this.mainWindowControllerAwsHelper.awsTabSelected(this.realLoadCompanionContext, this.awsTab, this.awsImagesTable, this.agentVersionFilter, this.awsZoneFilter, this.portalAgentsTable);
    }

    @FXML
    public void resfreshAWSInstances() {
        this.mainWindowControllerAwsHelper.refreshAWSInstances(this.awsInstancesTable);
    }

    @FXML
    public void copyAWSImageIPtoClipBoard() {
        this.mainWindowControllerAwsHelper.copyAWSImageIPtoClipBoard(this.awsInstancesTable);
    }

    @FXML
    public void copyAWSInstanceIDtoClipBoard() {
        this.mainWindowControllerAwsHelper.copyAWSInstanceIDtoClipBoard(this.awsInstancesTable);
    }

    @FXML
    public void refreshMeasuringAgents() {
        this.mainWindowControllerAwsHelper.refreshMeasuringAgents(this.portalAgentsTable);
    }

    @FXML
    public void deregisterMeasuringAgent() {
        this.mainWindowControllerAwsHelper.deregisterMeasuringAgent(this.portalAgentsTable);
    }

    @FXML
    public void helpEditorTabMain() {
        // Each help handler opens a page of the online docs in the system browser through the
        // application's host services; the two editor handlers open the same page, and the rest
        // add an anchor for their pane.
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/editor/");
    }

    @FXML
    public void helpEditorTabReqDetails() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/editor/");
    }

    @FXML
    public void helpEditorTabUniqueDomains() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/editor/#domain-based-selection");
    }

    @FXML
    public void helpProxyRecTabMain() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/proxy_recorder/");
    }

    @FXML
    public void helpAWSTabMain() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/measuring_agents/");
    }

    @FXML
    public void helpAWSTabRunning() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/measuring_agents/#listing-running-ec2-instances");
    }

    @FXML
    public void helpAWSTabPortalAgents() {
        this.realLoadCompanionContext.getApplication().getHostServices().showDocument("https://www.product-docs.example/docs/desktop-companion/measuring_agents/#de-register-an-instance");
    }

    @FXML
    public void updatePageBreakDurationLabel() {
        // The format rounds to a whole number, so a slider value of 1499.6 shows as 1500 ms, while
        // insertPageBreak truncates the same value to 1499.
        this.pageBreakDurationLabel.setText(String.format("Page break duration: %1.0f", this.pageBreakDelayMs.getValue()) + " ms");
    }

    /**
     * Returns a count, not a flag, and 0 means none are running. It pairs
     * with the WindowEvent overload below, which handles the window-close path rather than the
     * menu action.
     */
    public long countRunningAwsInstancesOnScreen() {
        return this.mainWindowControllerAwsHelper.countRunningAwsInstancesOnScreen(this.awsInstancesTable);
    }

    /**
     * Used on the window-close path: the close event is passed through so the helper can act on
     * it, where quitApplication passes only the count.
     */
    public void showExitConfirmationScreen(long numOfRunningAwsInstancesOnScreen, WindowEvent e) {
        this.mainWindowControllerHelper.showExitConfirmationScreen(numOfRunningAwsInstancesOnScreen, e);
    }

    /**
     * The getters expose the injected widgets to code outside this class, which then updates the
     * same controls the handlers use.
     */
    public TextArea getProxyRecorderTextArea() {
        return this.proxyRecorderTextArea;
    }

    public TableView<HttpSessionElement> getRequestListTable() {
        return this.requestListTable;
    }

    public TableView<SessionDetailsElement> getRequestDetailsTable() {
        return this.requestDetailsTable;
    }

    public TableView<DomainNameElement> getUniqueDomainsTable() {
        return this.uniqueDomainsTable;
    }

    public ComboBox getLogLevelFilter() {
        return this.logLevelFilter;
    }

    public ComboBox getAwsZoneFilter() {
        return this.awsZoneFilter;
    }

    public MenuItem getExportToFileMenuItem() {
        return this.exportToFileMenuItem;
    }

    public MenuItem getExportToPortalMenuItem() {
        return this.exportToPortalMenuItem;
    }

    public Button getStopRecordButton() {
        return this.stopRecordButton;
    }

    public TableView<MeasuringAgent> getPortalAgentsTable() {
        return this.portalAgentsTable;
    }

    public TableView<AWSInstanceElement> getAwsInstancesTable() {
        return this.awsInstancesTable;
    }

    /**
     * Called once the stage exists; until then the handlers that read primaryStage cannot run.
     */
    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * The scene setters must be called before their dialogs are first shown, or the helper is
     * given a null scene.
     */
    public void setPreferencesScene(Scene preferencesScene) {
        this.preferencesScene = preferencesScene;
    }

    public void setAboutScene(Scene aboutScene) {
        this.aboutScene = aboutScene;
    }

    public void setExportScene(Scene exportScene) {
        this.exportScene = exportScene;
    }

    public void setAWSlaunchScene(Scene AWSlaunchScene) {
        this.AWSlaunchScene = AWSlaunchScene;
    }

    public Label getProxyRecorderErrorMessage() {
        return this.proxyRecorderErrorMessage;
    }

    public ProgressIndicator getAwsProgressIndicator() {
        return this.awsProgressIndicator;
    }

    public ProgressIndicator getPortalAgentsProgressIndicator() {
        return this.portalAgentsProgressIndicator;
    }

    /**
     * The same context reference the handlers read from; the setter below replaces it for every
     * handler at once.
     */
    public RealLoadCompanionContext getRealLoadCompanionContext() {
        return this.realLoadCompanionContext;
    }

    /**
     * Replaces the Spring-injected context, so every later handler reads recorder, log and dialog
     * state from the new one.
     */
    public void setRealLoadCompanionContext(RealLoadCompanionContext realLoadCompanionContext) {
        this.realLoadCompanionContext = realLoadCompanionContext;
    }

    public Accordion getProxyRecorderAccordion() {
        return this.proxyRecorderAccordion;
    }

    public TitledPane getProxyRecorderLogPane() {
        return this.proxyRecorderLogPane;
    }

    /**
     * The recorder option check boxes are read elsewhere through these getters; nothing in this
     * class reads their state.
     */
    public CheckBox getProxyRecParallelizeCheckBox() {
        return this.proxyRecParallelizeCheckBox;
    }

    public CheckBox getProxyRecVerifyHTTPCodeCheckBox() {
        return this.proxyRecVerifyHTTPCodeCheckBox;
    }

    public CheckBox getProxyRecVerifyHTTPContTypeCheckBox() {
        return this.proxyRecVerifyHTTPContTypeCheckBox;
    }

    public CheckBox getProxyRecAutoInsertBreaksCheckBox() {
        return this.proxyRecAutoInsertBreaksCheckBox;
    }
}
