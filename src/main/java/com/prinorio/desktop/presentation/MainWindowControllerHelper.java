/*
 * Drives the main window's actions for a captured HTTP session list, passing each through the
 * inherited realLoadCompanionService. Opening a HAR or XML file, or stopping a proxy recording,
 * first installs a matching converter bean on that service and then loads elements. Deleting rows
 * or inserting time delays also goes through the service. Each of these ends in
 * refreshHttpSessionElementsInView, which redraws the request and domain tables and the export
 * menu items. Other methods open modal dialogs for preferences, about and portal export, fill
 * their controls from stored settings, or select rows and confirm exit.
 */
package com.prinorio.desktop.presentation;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.prinorio.desktop.businesslogic.GalnemexElementEnum;
import com.prinorio.desktop.businesslogic.GalnemexLogAdapter;
import com.prinorio.desktop.businesslogic.HttpSessionConverter;
import com.prinorio.desktop.entity.DomainNameElement;
import com.prinorio.desktop.entity.HttpSessionElement;
import com.prinorio.desktop.entity.Project;
import com.prinorio.desktop.entity.SessionDetailsElement;
import com.prinorio.desktop.entity.SettingsName;
import com.prinorio.desktop.utility.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.regions.Region;

@Component("mainWindowControllerHelper")
public class MainWindowControllerHelper extends AbstractMainWindowControllerHelper {
	/**
	 * Shared by all instances; the debug blocks in openFileDialog and startProxyRecorder check
	 * isDebugEnabled so their string building is skipped at higher levels.
	 */
	private static final Logger logger = LogManager.getLogger(MainWindowControllerHelper.class);

	/**
	 * Shown as the version label by showAboutDialog.
	 */
	public static final String VERSION = "0.23";

	/**
	 * Fills the details table with six name/value rows for the first selected request. Expects at
	 * least one selected row, because get(0) on an empty selection list throws.
	 */
	public void displayDetails(TableView<HttpSessionElement> requestListTable,
			TableView<SessionDetailsElement> requestDetailsTable) {

		ObservableList<HttpSessionElement> selectedRows = requestListTable.getSelectionModel().getSelectedItems();
		HttpSessionElement httpSessionElement = selectedRows.get(0);

		List<SessionDetailsElement> items = new ArrayList<SessionDetailsElement>();

		// Rows that are not URL elements leave items empty, so the details table is cleared rather
		// than left showing the previous request.
		if (httpSessionElement != null && httpSessionElement.getElementType() == GalnemexElementEnum.URL.getTypeNumber()) {
			items.add(new SessionDetailsElement("HTTP Method", httpSessionElement.getHttpMethod()));
			items.add(new SessionDetailsElement("Payload", httpSessionElement.getPayload()));
			items.add(new SessionDetailsElement("URL", httpSessionElement.getUrl()));
			items.add(new SessionDetailsElement("Headers", httpSessionElement.getHeaders()));
			items.add(new SessionDetailsElement("Repsonse Code", httpSessionElement.getResponseCode()));
			items.add(new SessionDetailsElement("Element Type", httpSessionElement.getElementTypeText()));

		}

		requestDetailsTable.setItems(FXCollections.observableList(items));

	}

	/**
	 * Lets the user pick a capture file, chooses a parser by its extension, loads it through the
	 * service and redraws both tables. If the user cancels or the extension is missing or
	 * unsupported, the method returns and the current view stays unchanged.
	 */
	public void openFileDialog(AnnotationConfigApplicationContext context, Stage primaryStage,
			TableView<HttpSessionElement> requestListTable, TableView<DomainNameElement> uniqueDomainsTable,
			MenuItem exportToFileMenuItem, MenuItem exportToPortalMenuItem) throws IOException {

		FileChooser fileChooser = new FileChooser();

		// A null initial directory leaves the choice to the platform default; it is replaced only
		// when the stored input directory exists and is a directory.
		fileChooser.setInitialDirectory(null);
		String inputDirectoryPath = realLoadCompanionService.getSetting(SettingsName.INPUT_DIRECTORY);

		if (!inputDirectoryPath.isBlank()) {

			File inputDirectory = new File(inputDirectoryPath);

			if (inputDirectory.exists() && inputDirectory.isDirectory()) {

				fileChooser.setInitialDirectory(inputDirectory);

			}
		}

		File inputFile = fileChooser.showOpenDialog(primaryStage);

		if (inputFile == null) {

			return;

		}
		String fileExtension = FileUtil.getFileExtension(inputFile);

		// The converter must be set on the shared service before loadInputFile, since loading uses
		// whichever converter was last installed. For example, "trace.har" selects the JSON
		// converter and "trace.XML" the XML one, because both checks ignore case.
		if ("".equals(fileExtension)) {

			return;

		} else if ("HAR".equalsIgnoreCase(fileExtension)) {

			realLoadCompanionService.setHttpSessionConverter(
					(HttpSessionConverter) context.getBean("httpSessionJsonConverter"));

		} else if ("XML".equalsIgnoreCase(fileExtension)) {

			realLoadCompanionService.setHttpSessionConverter(
					(HttpSessionConverter) context.getBean("httpSessionXmlConverter"));

		} else {

			return;

		}

		// Traces each URL element's request method, content type, content, first valid status code
		// and URL.
		List<AbstractSessionElement> elements = realLoadCompanionService.loadInputFile(inputFile);
		
		if (logger.isDebugEnabled()) {
			for (AbstractSessionElement httpSessionElement : elements) {
				if (httpSessionElement instanceof URLSessionElement) {
					URLSessionElement urlSessionElement = (URLSessionElement)httpSessionElement;
					logger.debug("--------------START--------------");
					logger.debug("urlSessionElement.getHttpRequestMethod()=" + urlSessionElement.getHttpRequestMethod());
					logger.debug("urlSessionElement.getRequestContentType()=" + urlSessionElement.getRequestContentType());
					logger.debug("urlSessionElement.getRequestContent().toString()=" + urlSessionElement.getRequestContent().toString());
					String statusText = "";
					if (urlSessionElement.getValidHttpStatusCodeSet() != null ) {
						// A TreeSet keeps its codes in ascending order, so first() is the lowest.
						// A set of {200, 302} logs "200", and an empty set logs an empty string.
						TreeSet<Integer> statusCodeSet =(TreeSet<Integer>)urlSessionElement.getValidHttpStatusCodeSet();
						Integer statusCode = null;
						if (statusCodeSet != null && !statusCodeSet.isEmpty()) {
							statusCode = statusCodeSet.first();
						}
						if (statusCode != null) {
							statusText = String.valueOf(statusCode);
						}
					}
					logger.debug("urlSessionElement.getValidHttpStatusCodeSet().first()=" + statusText);
					logger.debug("urlSessionElement.getUrl()" + urlSessionElement.getUrl());
					logger.debug("--------------END--------------");
				}
			}
		}

		refreshHttpSessionElementsInView(elements, requestListTable, uniqueDomainsTable, exportToFileMenuItem,
				exportToPortalMenuItem);

	}

	/**
	 * Asks for a target directory and has the service write the JSON export there. Cancelling the
	 * chooser writes nothing.
	 */
	public void saveFileDialog(Stage primaryStage) throws IOException {

		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Export session");
		chooser.setInitialDirectory(null);
		// Same fallback as openFileDialog: the stored output directory is used only if it still
		// exists as a directory.
		String outputDirectoryPath = realLoadCompanionService.getSetting(SettingsName.OUTPUT_DIRECTORY);

		if (!outputDirectoryPath.isBlank()) {

			File outputDirectory = new File(outputDirectoryPath);

			if (outputDirectory.exists() && outputDirectory.isDirectory()) {

				chooser.setInitialDirectory(outputDirectory);

			}
		}

		File selectedDirectory = chooser.showDialog(primaryStage);

		if (selectedDirectory == null) {

			return;

		}

		realLoadCompanionService.generateJsonOutputFile(selectedDirectory);

	}

	/**
	 * Opens the modal preferences window and fills its controls from the stored settings. show()
	 * returns at once, so the fields are filled after the window is already visible.
	 */
	public void showPreferencesDialog(Scene preferencesScene, PreferencesController preferencesController)
			throws IOException {

		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setScene(preferencesScene);
		stage.setTitle("Preferences");
		stage.show();

		// The controller gets the stage before its fields are set, so it can close that window
		// later.
		preferencesController.setStage(stage);

		preferencesController.getInputFolderTextField()
				.setText(realLoadCompanionService.getSetting(SettingsName.INPUT_DIRECTORY));
		preferencesController.getOutputFolderTextField()
				.setText(realLoadCompanionService.getSetting(SettingsName.OUTPUT_DIRECTORY));
		preferencesController.getAwsAccessKeyID()
				.setText(realLoadCompanionService.getSetting(SettingsName.AWS_ACCESS_KEY_ID));
		preferencesController.getAwsAccessKeySecret()
				.setText(realLoadCompanionService.getSetting(SettingsName.AWS_SECRET_ACCESS_KEY));
		preferencesController.getAgentSecret().setText(realLoadCompanionService.getSetting(SettingsName.AGENT_SECRET));
		preferencesController.getAwsInstanceType()
				.setText(realLoadCompanionService.getSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE));
		// Boolean.valueOf gives true only for "true" in any case. Any other stored text, including
		// an empty string, leaves the checkbox unticked.
		preferencesController.getDebugHttpHeaders().setSelected(
				Boolean.valueOf(realLoadCompanionService.getSetting(SettingsName.DEBUG_HTTP_HEADERS)).booleanValue());
		preferencesController.getDumpProxyServerStatesIntervalSeconds()
				.setText(realLoadCompanionService.getSetting(SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS));
		preferencesController.getProxyBackendServerEndPortRange()
				.setText(realLoadCompanionService.getSetting(SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE));
		preferencesController.getProxyBackendServerStartPortRange()
				.setText(realLoadCompanionService.getSetting(SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE));
		preferencesController.getProxyPort().setText(realLoadCompanionService.getSetting(SettingsName.PROXY_PORT));
		preferencesController.getUserApiUrl().setText(realLoadCompanionService.getSetting(SettingsName.PORTAL_URL));
		preferencesController.getUserApiToken()
				.setText(realLoadCompanionService.getSetting(SettingsName.AUTHENTICATION_TOKEN));
		// Double.valueOf needs numeric text here and throws NumberFormatException for anything
		// else, so both refresh settings must hold numbers.
		preferencesController.getAwsRefreshSlider()
				.setValue(Double.valueOf(realLoadCompanionService.getSetting(SettingsName.AWS_REFRESH_INTERVAL)));
		preferencesController.getUserAPIRefreshSlider()
				.setValue(Double.valueOf(realLoadCompanionService.getSetting(SettingsName.USER_API_REFRESH_INTERVAL)));

		// The region list is rebuilt on each opening, so repeated openings do not add duplicate
		// entries.
		preferencesController.getAllAWSZonesList().getItems().clear();

		Region.regions().forEach(awsRegion -> {

			preferencesController.getAllAWSZonesList().getItems().add(awsRegion.toString());

		});

		// Sorted by the region names' string order, so the list order does not follow the SDK's
		// order.
		preferencesController.getAllAWSZonesList().getItems().sort(Comparator.naturalOrder());

		String commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);

		String[] regions = null;

		// The stored regions are one comma-separated string. For example "us-east-1,eu-west-1"
		// gives two entries. Pieces are not trimmed, so a space after a comma stays part of the
		// next name.
		if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank()) {

			regions = commaSeparatedRegions.split(",");

		}

		MultipleSelectionModel selectionModel = preferencesController.getAllAWSZonesList().getSelectionModel();
		selectionModel.setSelectionMode(SelectionMode.MULTIPLE);

		// clear selections
		selectionModel.clearSelection();

		// A null or blank setting leaves every region unselected after the clearSelection above.
		if (regions != null && regions.length > 0) {

			for (String region : regions) {
				selectionModel.select(region);
			}

		}

		// Message labels are emptied so text left from an earlier opening does not show.
		preferencesController.getSuccessMessageLabel().setText("");
		preferencesController.getSuccessMessageAwsLabel().setText("");
		preferencesController.getSuccessMessageAwsLabel().setText("");
		preferencesController.getErrorMessageAwsLabel().setText("");

		// Both refresh updates run last, after the sliders hold the stored values.
		preferencesController.updateAWSEC2RefreshInterval();
		preferencesController.updateUserAPIRefreshInterval();

	}

	/**
	 * Fills the about window with the effective log level of the application's package logger, the
	 * version constant and the build's commit id and time, then shows it as a modal window.
	 */
	public void showAboutDialog(Scene aboutScene, AboutController aboutController) {

		LoggerContext ctx = (LoggerContext) LogManager.getContext(this.getClass().getClassLoader(), false);

		Configuration config = ctx.getConfiguration();
		// getLoggerConfig falls back to the nearest configured ancestor (ultimately the root
		// logger), so this shows the effective level even if "com.prinorio.desktop" has no entry
		// of its own.
		LoggerConfig loggerConfig = config.getLoggerConfig("com.prinorio.desktop");

		aboutController.getLogLevelFilter().setValue(loggerConfig.getLevel().name());
		aboutController.getVersionLabel().setText(VERSION);
		aboutController.getBuildLabel().setText(aboutController.getGitCommitId());
		aboutController.getTimeLabel().setText(aboutController.getGitCommitCommitterTime());
		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setScene(aboutScene);
		stage.setTitle("About");
		stage.show();

	}

	/**
	 * The service takes the selected rows and returns the remaining session list, which then
	 * replaces what both tables show.
	 */
	public void deleteSelectedRows(TableView<HttpSessionElement> requestListTable,
			TableView<DomainNameElement> uniqueDomainsTable, MenuItem exportToFileMenuItem,
			MenuItem exportToPortalMenuItem) {

		ObservableList<HttpSessionElement> rowsToBeDeleted = requestListTable.getSelectionModel().getSelectedItems();

		List<AbstractSessionElement> sessions = realLoadCompanionService
				.deleteSelectedHttpSessionElements(rowsToBeDeleted);

		refreshHttpSessionElementsInView(sessions, requestListTable, uniqueDomainsTable, exportToFileMenuItem,
				exportToPortalMenuItem);

	}

	/**
	 * Inserts a delay element after the selected request: 1000 ms with a random deviation value of
	 * 10, titled "Time Delay". getSelectedItem gives a single row even when several are selected,
	 * and null when none is.
	 */
	public void addTimeDelayAfterRow(TableView<HttpSessionElement> requestListTable,
			TableView<DomainNameElement> uniqueDomainsTable, MenuItem exportToFileMenuItem,
			MenuItem exportToPortalMenuItem) {

		HttpSessionElement httpSessionElement = requestListTable.getSelectionModel().getSelectedItem();

		long delayTime = 1000L;
		int randomDeviation = 10;
		String title = "Time Delay";
		List<AbstractSessionElement> sessions = realLoadCompanionService.addTimeDelayAfterRow(title, delayTime,
				randomDeviation, httpSessionElement);

		refreshHttpSessionElementsInView(sessions, requestListTable, uniqueDomainsTable, exportToFileMenuItem,
				exportToPortalMenuItem);

	}

	/**
	 * Mirror of addTimeDelayAfterRow with the same values, except the delay element goes before
	 * the selected row.
	 */
	public void addTimeDelayBeforeRow(TableView<HttpSessionElement> requestListTable,
			TableView<DomainNameElement> uniqueDomainsTable, MenuItem exportToFileMenuItem,
			MenuItem exportToPortalMenuItem) {

		HttpSessionElement httpSessionElement = requestListTable.getSelectionModel().getSelectedItem();

		long delayTime = 1000L;
		int randomDeviation = 10;
		String title = "Time Delay";
		List<AbstractSessionElement> sessions = realLoadCompanionService.addTimeDelayBeforeRow(title, delayTime,
				randomDeviation, httpSessionElement);

		refreshHttpSessionElementsInView(sessions, requestListTable, uniqueDomainsTable, exportToFileMenuItem,
				exportToPortalMenuItem);

	}

	public void selectRowsByDomainName(TableView<HttpSessionElement> requestListTable,
			TableView<DomainNameElement> uniqueDomainsTable) {

		ObservableList<DomainNameElement> domainsToBeSelected = uniqueDomainsTable.getSelectionModel()
				.getSelectedItems();
		// The selection is cleared first, so rows from an earlier selection do not remain selected
		// alongside the new matches.
		requestListTable.getSelectionModel().clearSelection();

		requestListTable.getItems().stream()
				.filter(session -> session.getUrl() != null && !session.getUrl().isBlank() && domainsToBeSelected
						.parallelStream()
						.anyMatch(domainElement -> (session.getElementType() == GalnemexElementEnum.URL.getTypeNumber()
								&& session.getUrl().contains(domainElement.getDomainName()))))

				.forEach(session -> {

					requestListTable.getSelectionModel().select(session);
				});

	}

	/**
	 * Starts a fresh recording. The log buffer and the recorded session are cleared before the
	 * recording flag is set, so the new session starts empty.
	 */
	public void startProxyRecorder(ProxyRecorderContext proxyRecorderContext, 
			StringBuffer logCache, 
			Button startRecordButton, 
			Button stopRecordButton) {
		logCache.setLength(0);
		proxyRecorderContext.clearRecordedSession();
		proxyRecorderContext.setRecordingState(true);
		// Only the stop button stays enabled while recording, so start cannot be pressed twice.
		startRecordButton.setDisable(true);
		stopRecordButton.setDisable(false);
		
		if (logger.isDebugEnabled()) {
			logger.debug("proxyRecorderContext.isRecording()=" + proxyRecorderContext.isRecording());
			logger.debug("proxyRecorderContext.getRecordedSession().getElementList().size()=" + proxyRecorderContext.getRecordedSession().getElementList().size());
		}
	}

	/**
	 * Ends recording and loads the recorded session into the tables. The recorded-elements
	 * converter must be installed on the service before loadRecordedElements runs.
	 */
	public void stopRecording(AnnotationConfigApplicationContext context,
			ProxyRecorderContext proxyRecorderContext, 
			Button startRecordButton, 
			Button stopRecordButton, 
			TableView<HttpSessionElement> requestListTable,
			TableView<DomainNameElement> uniqueDomainsTable,
			MenuItem exportToFileMenuItem,
			MenuItem exportToPortalMenuItem,
			MainWindowController mainWindowController) {
		
		realLoadCompanionService.setHttpSessionConverter((HttpSessionConverter)context.getBean("httpSessionRecordedElementsConverter"));
		
		// The flag is turned off and the buttons swapped back before the recorded session is read.
		proxyRecorderContext.setRecordingState(false);
		startRecordButton.setDisable(false);
		stopRecordButton.setDisable(true);

		List<AbstractSessionElement> elements = realLoadCompanionService.loadRecordedElements(proxyRecorderContext.getRecordedSession());
		
		logger.debug("proxyRecorderContext.isRecording()=" + proxyRecorderContext.isRecording());
		logger.debug("proxyRecorderContext.getRecordedSession().getElementList().size()=" + proxyRecorderContext.getRecordedSession().getElementList().size());
		
		refreshHttpSessionElementsInView(elements,
				requestListTable,
				uniqueDomainsTable,
				exportToFileMenuItem,
				exportToPortalMenuItem);

	}

	/**
	 * Reads the chosen level name from the combo box and has the log adapter convert it and apply
	 * it to the real-time message console.
	 */
	public void setRealtimeMessagesConsoleLogLevel(ComboBox logLevelFilter, GalnemexLogAdapter galnemexLogAdapter) {
		String logLevel = (String)logLevelFilter.getSelectionModel().getSelectedItem();
		
		galnemexLogAdapter.setLogLevel(LogAdapterInterface.stringToLogLevel(logLevel));
		
	}

	/**
	 * Fills the resource-set tree with the service's project tree before the modal export window
	 * is shown, so the tree is complete on first display.
	 */
	public void showExportDialog(Scene exportScene, ResourceSetSelectorController rsController) {

		List<Project> projectTree = realLoadCompanionService.getProjectTree();
		rsController.getResourceSetTreeView().setRoot(rsController.populateProjects(projectTree));

		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setScene(exportScene);
		stage.setTitle("Export to portal");
		stage.show();

		

	}

	/**
	 * Replaces the whole text area with the buffer's contents instead of appending.
	 */
	public void refreshLog(StringBuffer logCache, TextArea proxyRecorderTextArea) {
		proxyRecorderTextArea.setText(logCache.toString());
	}

	/**
	 * For calls with no window event; the null event means Cancel has no close request to consume.
	 */
	public void showExitConfirmationScreen(long numOfAwsInstancesOnScreen) {
		showExitConfirmationScreen(numOfAwsInstancesOnScreen, null);
	}

	/**
	 * Asks whether to exit while EC2 agents are running, with the count in the message. "Exit
	 * anyways" ends the JavaFX application.
	 */
	public void showExitConfirmationScreen(final long numOfAwsInstancesOnScreen, WindowEvent e) {
		ButtonType exitButton = new ButtonType("Exit anyways", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
				numOfAwsInstancesOnScreen + " EC2 Measuring Agent(s) is/are currently running. Do you want to exit?",
				exitButton, cancelButton);

		alert.setTitle("Exit confirmation");

		Optional<ButtonType> result = alert.showAndWait();

		if (result.isPresent()) {

			if (result.get() == exitButton) {

				Platform.exit();

			} else {

				// Consuming the close-request event keeps the main window open. When the dialog
				// gives no result, neither branch runs.
				alert.close();

				if (e != null) {

					e.consume();

				}
			}

		}

	}

}
