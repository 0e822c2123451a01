/*
 * JavaFX dialog controller that starts an AWS EC2 instance from the region, security group and AMI
 * ID shown in its labels, plus the agent secret and default instance type read from settings. On
 * success it closes the dialog, triggers an async refresh of the AWS instance list and shows a
 * blocking confirmation; on failure it keeps the dialog open with an error message.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.SettingsName;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

@Controller("aWSlaunchdialogController")
public class AWSlaunchdialogController implements Initializable {

    private static final Logger logger = LogManager.getLogger(AWSlaunchdialogController.class);

    /**
     * Label fields are injected by FXMLLoader from the matching fx:id, and their texts are the
     * launch parameters.
     */
    @FXML
    private Label regionLabel;

    @FXML
    private Label instanceTypeLabel;

    @FXML
    private Label sgLabel;

    @FXML
    private Label AMIIDLabel;

    @FXML
    private Label agentSecretLabel;

    @FXML
    private Label errorMessageLabel;

    @FXML
    private Button launchButton;

    @Autowired
    @Qualifier("realLoadCompanionService")
    private RealLoadCompanionService realLoadCompanionService;

    @Autowired
    @Qualifier("realLoadCompanionScheduler")
    protected RealLoadCompanionScheduler realLoadCompanionScheduler;

    @Autowired
    @Qualifier("realLoadCompanionContext")
    protected RealLoadCompanionContext realLoadCompanionContext;

    /**
     * Initialize the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Handler for the launch button.
     */
    @FXML
    public void launch() {
        String agentSecret = realLoadCompanionService.getSetting(SettingsName.AGENT_SECRET);
        String instanceType = realLoadCompanionService.getSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE);

        // The instance name is the fixed text "Name", whatever the dialog shows.
        AWSInstanceElement ae = new AWSInstanceElement();
        ae.setInstanceName("Name");
        ae.setImageAMIID(AMIIDLabel.getText());
        ae.setAwsRegion(regionLabel.getText());
        ae.setSecurityGroup(sgLabel.getText());
        ae.setAgentSecret(agentSecret);
        ae.setInstanceType(instanceType);

        try {
            // Only RuntimeException is caught, so any failure raised here skips every success step
            // below.
            realLoadCompanionService.startAwsInstance(ae);
            errorMessageLabel.setText("");
            launchButton.setDisable(false);
            // Any control of the dialog reaches its window; hiding it does not clear the labels,
            // so the region text is still read for the alert.
            sgLabel.getScene().getWindow().hide();
            // Runs asynchronously, so the dialog is not held up by the instance list refresh.
            realLoadCompanionScheduler.executeRefreshAwsInstancesTaskAsync();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("AWS EC2 instance launched");
            alert.setHeaderText(null);
            alert.setContentText("The Measuring Agent was launched in region " + regionLabel.getText());
            // Blocks until the user dismisses the alert.
            alert.showAndWait();
        } catch (RuntimeException e) {
            String errorMessage = "Something went wrong... Please try other AMIs or the same AMI later";
            logger.error(errorMessage, e);
            errorMessageLabel.setText(errorMessage);
            // After a failure the launch button stays disabled, so only cancel remains usable in
            // this dialog.
            launchButton.setDisable(true);
        }
    }

    @FXML
    public void cancel() {
        // Closes the dialog without starting anything.
        sgLabel.getScene().getWindow().hide();
    }

    /* Getter and Setter */
    public Label getRegionLabel() {
        return regionLabel;
    }

    public void setRegionLabel(Label regionLabel) {
        this.regionLabel = regionLabel;
    }

    public Label getInstanceTypeLabel() {
        return instanceTypeLabel;
    }

    public void setInstanceTypeLabel(Label instanceTypeLabel) {
        this.instanceTypeLabel = instanceTypeLabel;
    }

    public Label getSgLabel() {
        return sgLabel;
    }

    public void setSgLabel(Label sgLabel) {
        this.sgLabel = sgLabel;
    }

    public Label getAMIIDLabel() {
        return AMIIDLabel;
    }

    public void setAMIIDLabel(Label AMIIDLabel) {
        this.AMIIDLabel = AMIIDLabel;
    }

    public Label getAgentSecretLabel() {
        return agentSecretLabel;
    }

    public void setAgentSecretLabel(Label agentSecretLabel) {
        this.agentSecretLabel = agentSecretLabel;
    }

    public Label getErrorMessageLabel() {
        return errorMessageLabel;
    }

    public void setErrorMessageLabel(Label errorMessageLabel) {
        this.errorMessageLabel = errorMessageLabel;
    }

    public Button getLaunchButton() {
        return launchButton;
    }

    public void setLaunchButton(Button launchButton) {
        this.launchButton = launchButton;
    }
}
