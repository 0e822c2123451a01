/*
 * Backs the preferences window. Each control mirrors one stored setting, and saveAndClose writes
 * all of them as strings through the service, starts the credential flag checks on the scheduler,
 * and rebuilds the main window's AWS zone filter from the selected regions. The two credential
 * test handlers only call the service and report through paired success and error labels; they
 * save nothing, so a tested value is kept only once saveAndClose runs. The folder pickers write
 * chosen paths into their text fields, and the slider handlers only change labels. The stage set
 * by setStage owns the dialogs and must be set before saveAndClose, which closes it.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.IncorrectCredentialException;
import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.entity.SettingsName;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TreeSet;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

@Controller("preferencesController")
public class PreferencesController {
	private static final Logger logger = LogManager.getLogger(PreferencesController.class);

	/**
	 * Reads and writes named settings and runs the credential tests used by the handlers below.
	 */
	@Autowired
	@Qualifier("realLoadCompanionService")
	private RealLoadCompanionService realLoadCompanionService;

	/**
	 * Runs the credential flag checks that saveAndClose starts after saving.
	 */
	@Autowired
	@Qualifier("realLoadCompanionScheduler")
	private RealLoadCompanionScheduler realLoadCompanionScheduler;

	/**
	 * Gives access to the main window controller, whose zone filter saveAndClose rebuilds, and to
	 * the Application used by the help handlers.
	 */
	@Autowired
	@Qualifier("realLoadCompanionContext")
	private RealLoadCompanionContext realLoadCompanionContext;

	@FXML
	private Button closeButton;
	@FXML
	private Button saveAndCloseButton;
	@FXML
	private TextField outputFolderTextField;
	@FXML
	private TextField inputFolderTextField;
	@FXML
	private PasswordField awsAccessKeySecret;
	@FXML
	private TextField awsAccessKeyID;

	@FXML
	private PasswordField agentSecret;

	@FXML
	private TextField awsInstanceType;

	/**
	 * Raw type: saveAndClose and checkAwsCredential read its selected items as region name
	 * strings, so it must hold only strings.
	 */
	@FXML
	private ListView allAWSZonesList;

	@FXML
	private TextField proxyPort;

	@FXML
	private CheckBox serverCertFileCacheEnalbed;

	@FXML
	private TextField proxyBackendServerStartPortRange;

	@FXML
	private TextField proxyBackendServerEndPortRange;

	@FXML
	private CheckBox debugHttpHeaders;

	@FXML
	private TextField dumpProxyServerStatesIntervalSeconds;

	@FXML
	private TextField userApiUrl;

	@FXML
	private PasswordField userApiToken;

	/**
	 * This pair reports checkUserAPICredentials; each outcome fills one label and clears the
	 * other, so only one message shows.
	 */
	@FXML
	private Label successMessageLabel;

	@FXML
	private Label errorMessageLabel;

	/**
	 * Same pairing, filled by checkAwsCredential.
	 */
	@FXML
	private Label successMessageAwsLabel;

	@FXML
	private Label errorMessageAwsLabel;

	/**
	 * Owner of the directory dialogs and the window that saveAndClose closes; only setStage fills
	 * it.
	 */
	private Stage stage;

	@FXML
	private Label awsRefreshLabel;

	/**
	 * saveAndClose stores this slider's raw value, while updateAWSEC2RefreshInterval only changes
	 * the label beside it.
	 */
	@FXML
	private Slider awsRefreshSlider;

	@FXML
	private Label userAPiRefreshLabel;

	@FXML
	private Slider userAPIRefreshSlider;

	/**
	 * Hides the window without saving, so edits made since it opened are not written to the
	 * settings.
	 */
	@FXML
	public void close() {
		closeButton.getScene().getWindow().hide();
	}

	/**
	 * Writes this installation's recording CA certificate to RecProxyCert.cer in the chosen folder. Cancelling
	 * the dialog writes nothing.
	 */
	@FXML
	public void exportCAcert() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Select default output folder");
		File selectedDirectory = chooser.showDialog(stage);
		// selectedDirectory can be null if user presses cancel.
		if (selectedDirectory == null) {
			return;
		}
		try {
			// The file name is fixed and FileWriter overwrites, so an existing RecProxyCert.cer in
			// that folder is replaced; the text is written in the platform's default charset.
			FileWriter myWriter = new FileWriter(
					selectedDirectory.getAbsolutePath() + File.separator + "RecProxyCert.cer");
			myWriter.write(realLoadCompanionService.getSetting(SettingsName.PROXY_CA_CERTIFICATE));
			myWriter.close();
		} catch (IOException e) {
			// A write failure is only logged; the window shows the user no message.
			logger.error("An unexpected error occurs while producing CA cert.", e);
		}
	}

	/**
	 * Stores every field as a string setting, refreshes the main window's zone filter, then closes
	 * the window. Values are saved as typed, with no range or number check here. The server
	 * certificate file cache box is shown disabled and not stored: the recorder always runs with
	 * that cache switched off (see RealLoadCompanionController.createAndPopulateProperties).
	 */
	@FXML
	public void saveAndClose() {
		// Paths are stored as shown in the field, which can be typed by hand as well as filled by
		// the folder pickers.
		realLoadCompanionService.saveSetting(SettingsName.INPUT_DIRECTORY, inputFolderTextField.getText());
		realLoadCompanionService.saveSetting(SettingsName.OUTPUT_DIRECTORY, outputFolderTextField.getText());

		realLoadCompanionService.saveSetting(SettingsName.AWS_ACCESS_KEY_ID, awsAccessKeyID.getText());
		realLoadCompanionService.saveSetting(SettingsName.AWS_SECRET_ACCESS_KEY, awsAccessKeySecret.getText());

		realLoadCompanionService.saveSetting(SettingsName.AGENT_SECRET, agentSecret.getText());

		realLoadCompanionService.saveSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE, awsInstanceType.getText());

		// The check box is stored as "true" or "false".
		realLoadCompanionService.saveSetting(SettingsName.DEBUG_HTTP_HEADERS,
				Boolean.toString(debugHttpHeaders.isSelected()));

		realLoadCompanionService.saveSetting(SettingsName.DUMP_PROXY_SERVER_STATES_INTERVAL_SECONDS,
				dumpProxyServerStatesIntervalSeconds.getText());

		realLoadCompanionService.saveSetting(SettingsName.PROXY_BACKEND_SERVER_START_PORT_RANGE, proxyBackendServerStartPortRange.getText());
		realLoadCompanionService.saveSetting(SettingsName.PROXY_BACKEND_SERVER_END_PORT_RANGE, proxyBackendServerEndPortRange.getText());

		realLoadCompanionService.saveSetting(SettingsName.PROXY_PORT, proxyPort.getText());

		realLoadCompanionService.saveSetting(SettingsName.PORTAL_URL, userApiUrl.getText());
		realLoadCompanionService.saveSetting(SettingsName.AUTHENTICATION_TOKEN, userApiToken.getText());

		// String.valueOf on the slider's double gives forms such as "120.0"; the raw value is
		// stored even when the label shows OFF, for example 45.0.
		realLoadCompanionService.saveSetting(SettingsName.USER_API_REFRESH_INTERVAL, String.valueOf(userAPIRefreshSlider.getValue()));
		realLoadCompanionService.saveSetting(SettingsName.AWS_REFRESH_INTERVAL, String.valueOf(awsRefreshSlider.getValue()));

		// Started only after the credential settings above have been saved.
		realLoadCompanionScheduler.executeCheckAndSetUserApiCredentialFlagsAsync();
		realLoadCompanionScheduler.executeCheckAndSetAwsCredentialFlagsAsync();

		// This is the live selection list; with nothing selected an empty value is stored as
		// AWS_REGIONS.
		ObservableList<String> rowsToBeSaved = allAWSZonesList.getSelectionModel().getSelectedItems();

		// Entries are joined with commas and no spaces, in the order the selection list holds
		// them; for example, selected regions a and b become "a,b".
		String commaSeparatedRegions = String.join(",", rowsToBeSaved);
		realLoadCompanionService.saveSetting(SettingsName.AWS_REGIONS, commaSeparatedRegions);

		// update zone filter
		TreeSet<String> awsZoneFilterSet = new TreeSet<String>();
		// The TreeSet sorts and drops duplicates, so the filter lists regions alphabetically
		// whatever the stored order; for example, stored "us-west-2,eu-central-1" gives filter
		// items " ", "eu-central-1", "us-west-2".
		if(rowsToBeSaved != null) {
			for(String region : rowsToBeSaved) {
				awsZoneFilterSet.add(region);
			}
		}
		ComboBox awsZoneFilter = realLoadCompanionContext.getMainWindowController().getAwsZoneFilter();
		awsZoneFilter.getItems().clear();
		// The single-space entry always comes first, before the sorted regions.
		awsZoneFilter.getItems().add(" ");
		awsZoneFilterSet.forEach(awsZone -> awsZoneFilter.getItems().add(awsZone));

		stage.close();

		saveAndCloseButton.getScene().getWindow().hide();
	}

	@FXML
	public void selectInputFolder() {

		DirectoryChooser chooser = new DirectoryChooser();
		// A null initial directory leaves the starting folder to the platform default.
		chooser.setInitialDirectory(null);
		chooser.setTitle("Select default input folder");
		File selectedDirectory = chooser.showDialog(stage);
		// selectedDirectory can be null if user presses cancel.
		if (selectedDirectory == null) {
			return;
		}

		// Only fills the field; the path is stored when saveAndClose runs.
		inputFolderTextField.setText(selectedDirectory.getAbsolutePath());

	}
	@FXML
	public void selectOutputFolder() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Select default output folder");
		File selectedDirectory = chooser.showDialog(stage);
		// selectedDirectory can be null if user presses cancel.
		if (selectedDirectory == null) {
			return;
		}
		outputFolderTextField.setText(selectedDirectory.getAbsolutePath());
	}

	@FXML
	public void checkUserAPICredentials() {
		// Tests the values currently in the fields, not the saved settings.
		String portal = userApiUrl.getText();
		String authenticationToken = userApiToken.getText();

		try {
			realLoadCompanionService.testUserApiUrlAndCredential(portal, authenticationToken);
			successMessageLabel.setText("Tested OK");
			errorMessageLabel.setText("");
		} catch (IncorrectCredentialException e) {
			successMessageLabel.setText("");
			errorMessageLabel.setText("Incorrect credential");
		} catch (RuntimeException e) {
			successMessageLabel.setText("");
			errorMessageLabel.setText("An unexpected system error occurs. Please try again later.");
		}
	}

	@FXML
	public void updateAWSEC2RefreshInterval() {
		// Values up to and including 60 show OFF; values above 60 are rounded to whole seconds, so
		// 90.6 shows "91 s" and 60.0 shows "OFF".
		if(awsRefreshSlider.getValue() > 60) {
			awsRefreshLabel.setText(String.format("%1.0f", awsRefreshSlider.getValue()) + " s");
		} else {
			awsRefreshLabel.setText("OFF");
		}
	}

	@FXML
	public void updateUserAPIRefreshInterval() {
		// Same rule as the AWS slider: values above 60 show whole seconds, anything else shows
		// OFF.
		if(userAPIRefreshSlider.getValue() > 60) {
			userAPiRefreshLabel.setText(String.format("%1.0f", userAPIRefreshSlider.getValue()) + " s");
		} else {
			userAPiRefreshLabel.setText("OFF");
		}
	}

	@FXML
	public void checkAwsCredential() {
		ObservableList<String> selectedRegions = allAWSZonesList.getSelectionModel().getSelectedItems();
		if (selectedRegions == null || selectedRegions.isEmpty()) {
			successMessageAwsLabel.setText("");
			errorMessageAwsLabel.setText("Please choose at least one region.");
			return;
		}

		// Each region is tested in turn with the same key pair. The first exception or false
		// result ends the loop with an error, so "Tested OK" appears only if every selected region
		// passes.
		for (String region : selectedRegions) {

			boolean result = false;
			try {
				result = realLoadCompanionService.testAwsCredential(awsAccessKeyID.getText(),
						awsAccessKeySecret.getText(), region);
			} catch (RuntimeException e) {
				successMessageAwsLabel.setText("");
				errorMessageAwsLabel.setText("An unexpected system error occurs. Please try again later.");
				return;
			}

			if (!result) {
				successMessageAwsLabel.setText("");
				errorMessageAwsLabel.setText("Incorrect credential");
				return;
			}
		}

		successMessageAwsLabel.setText("Tested OK");
		errorMessageAwsLabel.setText("");
	}

	@FXML
	public void helpGeneralTab() {
		// Needs the Application to have been stored in the context first; HostServices opens the
		// settings page section in the system's default browser.
		realLoadCompanionContext.getApplication().getHostServices().showDocument("https://companion-docs.example/docs/desktop-companion/settings/#general-settings");
	}

	@FXML
	public void helpAWSTab() {
		realLoadCompanionContext.getApplication().getHostServices().showDocument("https://companion-docs.example/docs/desktop-companion/settings/#aws-settings");
	}

	@FXML
	public void helpProxyRecTab() {
		realLoadCompanionContext.getApplication().getHostServices().showDocument("https://companion-docs.example/docs/desktop-companion/settings/#proxy-recorder-settings");
	}

	/**
	 * The getters hand out the controls themselves, so callers can read or set their contents
	 * directly.
	 */
	public TextField getOutputFolderTextField() {
		return outputFolderTextField;
	}

	public TextField getInputFolderTextField() {
		return inputFolderTextField;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public TextField getAwsAccessKeySecret() {
		return awsAccessKeySecret;
	}

	/**
	 * Replaces the injected control reference; later handlers then read the new control.
	 */
	public void setAwsAccessKeySecret(PasswordField awsAccessKeySecret) {
		this.awsAccessKeySecret = awsAccessKeySecret;
	}

	public TextField getAwsAccessKeyID() {
		return awsAccessKeyID;
	}

	public void setAwsAccessKeyID(TextField awsAccessKeyID) {
		this.awsAccessKeyID = awsAccessKeyID;
	}

	public TextField getAgentSecret() {
		return agentSecret;
	}

	public void setAgentSecret(PasswordField agentSecret) {
		this.agentSecret = agentSecret;
	}

	public ListView getAllAWSZonesList() {
		return allAWSZonesList;
	}


	public TextField getAwsInstanceType() {
		return awsInstanceType;
	}

	public TextField getProxyPort() {
		return proxyPort;
	}

	public CheckBox getServerCertFileCacheEnalbed() {
		return serverCertFileCacheEnalbed;
	}

	public TextField getProxyBackendServerStartPortRange() {
		return proxyBackendServerStartPortRange;
	}

	public TextField getProxyBackendServerEndPortRange() {
		return proxyBackendServerEndPortRange;
	}

	public CheckBox getDebugHttpHeaders() {
		return debugHttpHeaders;
	}
	public TextField getDumpProxyServerStatesIntervalSeconds() {
		return dumpProxyServerStatesIntervalSeconds;
	}

	public TextField getUserApiUrl() {
		return userApiUrl;
	}

	public TextField getUserApiToken() {
		return userApiToken;
	}

	public Label getSuccessMessageLabel() {
		return successMessageLabel;
	}

	public Label getErrorMessageLabel() {
		return errorMessageLabel;
	}

	public Label getSuccessMessageAwsLabel() {
		return successMessageAwsLabel;
	}

	public Label getErrorMessageAwsLabel() {
		return errorMessageAwsLabel;
	}

	public Slider getAwsRefreshSlider() {
		return awsRefreshSlider;
	}

	public Slider getUserAPIRefreshSlider() {
		return userAPIRefreshSlider;
	}
}
