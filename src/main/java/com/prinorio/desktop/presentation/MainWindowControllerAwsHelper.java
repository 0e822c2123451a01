/*
 * Drives the AWS tab of the main window: it fills the AMI table and its two filter boxes, opens
 * the launch dialog, stops instances, assigns elastic IPs, and registers or removes measuring
 * agents with the portal. Each method works on the JavaFX controls passed in and gets data from
 * realLoadCompanionService or the EC2 client. Instance and agent tables are not updated here
 * directly; after a change the code starts an async refresh task on realLoadCompanionScheduler. A
 * single space " " is the "no filter" entry put at the top of both filter boxes, and
 * selectAWSFilter treats it the same as no value.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.CloudClient;
import com.prinorio.desktop.businesslogic.TransportClientException;
import com.prinorio.desktop.entity.AWSImageElement;
import com.prinorio.desktop.entity.AWSInstanceElement;
import com.prinorio.desktop.entity.AvailableElasticIP;
import com.prinorio.desktop.entity.MeasuringAgent;
import com.prinorio.desktop.entity.SettingsName;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.model.Address;
import software.amazon.awssdk.services.ec2.model.DescribeAddressesResponse;

/**
 * Spring bean with a fixed name. It keeps no state of its own beyond the logger, so every call
 * works only on the controls and settings it is given or reads.
 */
@Component("mainWindowControllerAwsHelper")
public class MainWindowControllerAwsHelper extends AbstractMainWindowControllerHelper {

    private static final Logger logger = LogManager.getLogger(MainWindowControllerAwsHelper.class);


    /**
     * Reloads the AMIs from the service on every call and rebuilds the table from them, so the
     * table never keeps rows from an earlier filter. The code picks one of four cases from whether
     * each box holds a real value.
     */
    public void selectAWSFilter(TableView<AWSImageElement> awsImagesTable, ComboBox agentVersionFilter,
                                        ComboBox awsZoneFilter) {
        Set<AWSImageElement> awsImages = realLoadCompanionService.getAwsAmis();
        awsImagesTable.getItems().clear();

        String selectedVersion = (String)agentVersionFilter.getValue();
        String selectedZone = (String)awsZoneFilter.getValue();
        // Null, or the " " placeholder added by awsTabSelected, means the version is not filtered;
        // any other string is matched exactly.
        boolean isSelectedVersionNullOrWhitespace = selectedVersion == null || " ".equals(selectedVersion);
        boolean isSelectedZoneNullOrWhitespace = selectedZone == null || " ".equals(selectedZone);
        // Example: version " " and zone "eu-west-1" takes the region-only branch; version "1.2"
        // and zone null takes the version-only branch; both set keeps only AMIs that match both.
        if (isSelectedVersionNullOrWhitespace
                && isSelectedZoneNullOrWhitespace) {
            // Neither filter is set, so every AMI is shown.
            awsImagesTable.getItems().addAll(awsImages);
        } else if (isSelectedVersionNullOrWhitespace) {
            //filter by region only
            //filter based on selected zone
            awsImages.stream()
                    .filter(awsImageElement ->
                            awsImageElement.getRegion() != null && !awsImageElement.getRegion().isBlank()
                                    && awsImageElement.getRegion().equals(selectedZone))
                    .forEach(awsImageElement -> awsImagesTable.getItems().add(awsImageElement));
        } else if (isSelectedZoneNullOrWhitespace) {
            //filter by agent version only
            awsImages.stream()
                    .filter(awsImageElement ->
                            awsImageElement.getImageVersion() != null && !awsImageElement.getImageVersion().isBlank()
                                    && awsImageElement.getImageVersion().equals(selectedVersion))
                    .forEach(awsImageElement -> awsImagesTable.getItems().add(awsImageElement));
        } else {
            //filter based on both Agent Version & Zone
            awsImages.stream()
                    .filter(awsImageElement ->
                            awsImageElement.getImageVersion() != null && !awsImageElement.getImageVersion().isBlank()
                                    && awsImageElement.getImageVersion().equals(selectedVersion)
                                    && awsImageElement.getRegion() != null && !awsImageElement.getRegion().isBlank()
                                    && awsImageElement.getRegion().equals(selectedZone))
                    .forEach(awsImageElement -> awsImagesTable.getItems().add(awsImageElement));
        }

    }

    /**
     * Opens the launch dialog for the selected AMI and tries to create a security group in the
     * AMI's region. The launch button is enabled only if that group was created. Nothing happens
     * if no AMI is selected.
     */
    public void launchAwsAgentInstance(Scene awsLaunchScene, ComboBox awsZoneFilter,
                                       TableView<AWSImageElement> awsImagesTable,
                                       AWSlaunchdialogController awsLaunchDialogController) {

        // The agent secret must be set before a launch is offered, because it is shown in the
        // dialog.
        if (realLoadCompanionService.getSetting(SettingsName.AGENT_SECRET).isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Agent Secret Not Set");
            alert.setHeaderText(null);
            alert.setContentText("Please configure the Agent Secret in the Settings menu.");
            alert.showAndWait();
            return;
        }

        // A second precondition: without valid AWS credentials the method returns before opening
        // any dialog.
        if (!realLoadCompanionContext.isValidAwsCredential()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid AWS Credentials");
            alert.setHeaderText(null);
            alert.setContentText("Make sure you've configured valid AWS credentials in the Settings menu.");
            alert.showAndWait();
            return;
        }

        AWSImageElement selectedAmi = awsImagesTable.getSelectionModel().getSelectedItem();

        if (selectedAmi != null) {
            // The stage is modal for the whole application. show() does not block, so the labels
            // below are filled while the dialog is already visible.
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(awsLaunchScene);

            stage.show();

            //Setup the UI elements of the launch dialog
            awsLaunchDialogController.getInstanceTypeLabel().setText(realLoadCompanionService.getSetting(SettingsName.AWS_DEFAULT_INSTANCE_TYPE));
            awsLaunchDialogController.getRegionLabel().setText(selectedAmi.getRegion());
            awsLaunchDialogController.getSgLabel().setText("Initializing...");
            awsLaunchDialogController.getAMIIDLabel().setText(selectedAmi.getImageId());
            awsLaunchDialogController.getAgentSecretLabel().setText(realLoadCompanionService.getSetting(SettingsName.AGENT_SECRET));

            //try to create SG
            String sg = null;
            // Used both as the log message and as the text shown in the dialog when security group
            // creation fails.
            String errorMessage = "Something went wrong... Please try other AMIs or the same AMI later";
            try {
                sg = realLoadCompanionService.createAwsSecurityGroup(selectedAmi.getRegion());
            } catch (RuntimeException e) {
                logger.error(errorMessage, e);
            }
            // sg stays null if the service returned null or threw a RuntimeException. In both
            // cases the error is shown and launching is blocked.
            if (sg == null) {
                awsLaunchDialogController.getErrorMessageLabel().setText(errorMessage);
                awsLaunchDialogController.getLaunchButton().setDisable(true);
            } else {
                awsLaunchDialogController.getSgLabel().setText(sg);
                awsLaunchDialogController.getErrorMessageLabel().setText("");
                awsLaunchDialogController.getLaunchButton().setDisable(false);
                //check if the ComboBox with AMI Regions is updated with the successful region
                String commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);
                // After a successful group creation, the AMI's region is added to the saved
                // AWS_REGIONS setting if it is not there yet. Example: "eu-west-1" with region
                // "us-east-1" becomes "eu-west-1,us-east-1".
                if (!commaSeparatedRegions.contains(selectedAmi.getRegion())) {
                    //needs to be updated
                    commaSeparatedRegions = commaSeparatedRegions + "," + selectedAmi.getRegion();
                    realLoadCompanionService.saveSetting(SettingsName.AWS_REGIONS, commaSeparatedRegions);
                    commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);

                    // The setting is read back after saving, then split, sorted and de-duplicated
                    // by the TreeSet, so the zone box lists regions in order after the " " entry.
                    TreeSet<String> awsZoneFilterSet = new TreeSet<>();
                    String[] regions = null;
                    if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank()) {
                        regions = commaSeparatedRegions.split(",");
                    }
                    if (regions != null && regions.length > 0) {
                        for (String region : regions) {
                            awsZoneFilterSet.add(region);
                        }
                    }
                    // The zone box is rebuilt with the same layout that awsTabSelected uses: the
                    // placeholder first, then the sorted regions.
                    awsZoneFilter.getItems().clear();
                    awsZoneFilter.getItems().add(" ");
                    awsZoneFilterSet.forEach(awsZone -> awsZoneFilter.getItems().add(awsZone));
                }
            }

        }

    }

    /**
     * Calls stopAwsInstance with the selected instance's id and region, then starts an async
     * refresh so the table shows the new state. Does nothing if no row is selected.
     */
    public void terminateAwsInstances(TableView<AWSInstanceElement> awsInstancesTable) {
        AWSInstanceElement selectedInstance = awsInstancesTable.getSelectionModel().getSelectedItem();
        if (selectedInstance != null) {
            realLoadCompanionService.stopAwsInstance(selectedInstance.getInstanceId(), selectedInstance.getAwsRegion());
            realLoadCompanionScheduler.executeRefreshAwsInstancesTaskAsync();
        }
    }

    /**
     * Lets the user pick an unassigned elastic IP in the selected instance's region and associates
     * it with that instance. The keys are read from the settings on each call.
     */
    @FXML
    public void assignElasticIP(TableView<AWSInstanceElement> awsInstancesTable) {

        AWSInstanceElement selectedInstance = awsInstancesTable.getSelectionModel().getSelectedItem();
        if (selectedInstance != null){

            // A new client is made per call; the same instance is used for both the describe call
            // and the associate call below.
            CloudClient cc = new CloudClient();
            DescribeAddressesResponse availableElasticIPs = cc.describeEC2ElasticAddresses(realLoadCompanionService.getSetting(SettingsName.AWS_ACCESS_KEY_ID),
                    realLoadCompanionService.getSetting(SettingsName.AWS_SECRET_ACCESS_KEY),
                    selectedInstance.getAwsRegion());

            ArrayList<AvailableElasticIP> eligibleElasticIPs = new ArrayList<>();
            for(Address address : availableElasticIPs.addresses()){
                // Only addresses with no association id are offered, so an IP already bound to any
                // resource is left out.
                if (address.associationId() == null){
                    AvailableElasticIP aIP = new AvailableElasticIP(address.publicIp(),address.allocationId(),address.domainAsString());
                    eligibleElasticIPs.add(aIP);
                }
            }
            // With no free addresses, an error is shown and no dialog opens.
            if (eligibleElasticIPs.size() <= 0){
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("No elastic IP available");
                alert.setHeaderText(null);
                alert.setContentText("There is no unassigned elastic IP in the selected AWS Region. Can't proceed.");
                alert.showAndWait();
            }
            else{
                // The first free address is the default choice, so the dialog always starts with a
                // valid selection.
                ChoiceDialog<AvailableElasticIP> d = new ChoiceDialog<>(eligibleElasticIPs.get(0), eligibleElasticIPs);
                d.setHeaderText("Select elastic IP to assign");
                d.setContentText("IP address ");

                Optional<AvailableElasticIP> o = d.showAndWait();
                // The Optional is empty when the dialog is cancelled; only a confirmed choice
                // leads to the associate call and a refresh.
                if(!o.isEmpty()) {
                    cc.associateElasticIPToInstance(realLoadCompanionService.getSetting(SettingsName.AWS_ACCESS_KEY_ID),
                            realLoadCompanionService.getSetting(SettingsName.AWS_SECRET_ACCESS_KEY),
                            selectedInstance.getAwsRegion(), selectedInstance.getInstanceId(),
                            d.getSelectedItem().getAllocationID());
                    realLoadCompanionScheduler.executeRefreshAwsInstancesTaskAsync();
                }
            }
        }
    }

    /**
     * Runs only while the tab is selected. It loads the AMI table and rebuilds both filter boxes.
     * Agent versions come from the loaded AMIs, but zones come from the AWS_REGIONS setting and
     * not from the AMIs.
     */
    public void awsTabSelected(RealLoadCompanionContext realLoadCompanionContext, Tab awsTab,
                                       TableView<AWSImageElement> awsImagesTable, ComboBox agentVersionFilter,
                                       ComboBox awsZoneFilter, TableView<MeasuringAgent> portalAgentsTable) {
        if (awsTab.isSelected()) {

            // Starts as an empty sorted set, so a failed AMI lookup leaves the table empty instead
            // of stopping the tab from loading.
            Set<AWSImageElement> awsImages = new TreeSet<>();
            try {
                awsImages = realLoadCompanionService.getAwsAmis();
            } catch (RuntimeException e) {
                logger.error("An unexpected error occurs while retrieving AWS AMIs", e);
            }
            // setAll replaces the whole list in one step, so old rows do not stay in the table.
            awsImagesTable.getItems().setAll(awsImages);

            //prepare Agent Version & Zone Filters
            TreeSet<String> agentVersionFilterSet = new TreeSet<>();
            TreeSet<String> awsZoneFilterSet = new TreeSet<>();
            // The TreeSet removes duplicate versions and sorts them; many AMIs sharing one version
            // give a single filter entry.
            awsImages.forEach(
                    awsImage -> agentVersionFilterSet.add(awsImage.getImageVersion())
            );

            // A null or blank setting leaves the zone box with only the placeholder.
            String[] awsRegions = null;
            String commaSeparatedRegions = realLoadCompanionService.getSetting(SettingsName.AWS_REGIONS);
            if (commaSeparatedRegions != null && !commaSeparatedRegions.isBlank()) {
                awsRegions = commaSeparatedRegions.split(",");
            }
            if (awsRegions != null) {
                for (String region : awsRegions) {
                    awsZoneFilterSet.add(region);
                }
            }
            // Both boxes start with " " so the user can clear a filter; selectAWSFilter reads that
            // entry as "no filter".
            agentVersionFilter.getItems().clear();
            agentVersionFilter.getItems().add(" ");
            agentVersionFilterSet.forEach(agentVersion -> agentVersionFilter.getItems().add(agentVersion));

            awsZoneFilter.getItems().clear();
            awsZoneFilter.getItems().add(" ");
            awsZoneFilterSet.forEach(awsZone -> awsZoneFilter.getItems().add(awsZone));

        }

    }

    /**
     * Checks AWS credentials before starting the async refresh; the table itself is filled by the
     * scheduled task.
     */
    public void refreshAWSInstances(TableView<AWSInstanceElement> awsInstancesTable) {
        if (!realLoadCompanionContext.isValidAwsCredential()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid AWS Credentials");
            alert.setHeaderText(null);
            alert.setContentText("Make sure you've configured valid AWS credentials in the Settings menu.");
            alert.showAndWait();
            return;
        }
        realLoadCompanionScheduler.executeRefreshAwsInstancesTaskAsync();

    }

    /**
     * Puts the selected instance's public IP on the system clipboard as plain text; with no
     * selection the clipboard is left unchanged.
     */
    public void copyAWSImageIPtoClipBoard(TableView<AWSInstanceElement> awsInstancesTable) {
        AWSInstanceElement selectedInstance = awsInstancesTable.getSelectionModel().getSelectedItem();
        if (selectedInstance != null) {
            final ClipboardContent content = new ClipboardContent();
            content.putString(selectedInstance.getInstancePublicIP());
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            clipboard.setContent(content);
        }
    }

    /**
     * Same as the IP copy, but copies the instance id.
     */
    public void copyAWSInstanceIDtoClipBoard(TableView<AWSInstanceElement> awsInstancesTable) {
        AWSInstanceElement selectedInstance = awsInstancesTable.getSelectionModel().getSelectedItem();
        if (selectedInstance != null) {
            final ClipboardContent content = new ClipboardContent();
            content.putString(selectedInstance.getInstanceId());
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            clipboard.setContent(content);
        }
    }


    /**
     * Portal credentials must be valid before the agent refresh task is started; otherwise only an
     * error alert is shown.
     */
    public void refreshMeasuringAgents(TableView<MeasuringAgent> portalAgentsTable) {
        if (!realLoadCompanionContext.isValidUserApiCredential()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Portal API Credentials");
            alert.setHeaderText(null);
            alert.setContentText("Make sure you've configured valid Portal API credentials in the Settings menu.");
            alert.showAndWait();
            return;
        }

        realLoadCompanionScheduler.executeRefreshMeasuringAgentsTaskAsync();
    }


    /**
     * Registers the selected AWS instance as a measuring agent with the portal. The credential
     * check runs before the selection check, so an invalid credential alert appears even when no
     * row is selected.
     */
    public void registerAWSInstanceWithPortal(TableView<AWSInstanceElement> awsInstancesTable) {
        AWSInstanceElement selectedAgent = awsInstancesTable.getSelectionModel().getSelectedItem();

        if (!realLoadCompanionContext.isValidUserApiCredential()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Portal API Credentials");
            alert.setHeaderText(null);
            alert.setContentText("Make sure you've configured valid Portal API credentials in the Settings menu.");
            alert.showAndWait();
            return;
        }

        // Only a selected running or pending instance is registered. No selection or any other
        // state returns without a message.
        if (selectedAgent != null && (selectedAgent.getInstanceState().equals("running") || selectedAgent.getInstanceState().equals("pending"))) {
            for(MeasuringAgent agent : realLoadCompanionService.getMeasuringAgents()){
                // check if selected agent is already registered with Portal (its URL is host:port)
                if (agent.getAgentUrl().startsWith(selectedAgent.getInstancePublicIP() + ":")){
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error registering agent");
                    alert.setHeaderText(null);
                    alert.setContentText("This agent is already registered with the Real Load Portal.");
                    alert.showAndWait();
                    return;
                }
            }
            // A transport failure is logged and reported to the user. The refresh runs only after
            // a successful registration.
            try {
                realLoadCompanionService.registerMeasuringAgent(selectedAgent);
                realLoadCompanionScheduler.executeRefreshMeasuringAgentsTaskAsync();
            } catch (TransportClientException e) {
                logger.error("Error while registering agent with portal", e);
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error registering agent");
                alert.setHeaderText(null);
                alert.setContentText("An error occurred while registering the measuring agent with the Real Load Portal. Plz check the logs.");
                alert.showAndWait();
            }
        }
    }

    /**
     * Deletes the selected agent through the service, then refreshes the list; does nothing
     * without a selection.
     */
    public void deregisterMeasuringAgent(TableView<MeasuringAgent> portalAgentsTable) {
        MeasuringAgent rowToBeDeleted = portalAgentsTable.getSelectionModel().getSelectedItem();
        if (rowToBeDeleted != null) {
            realLoadCompanionService.deleteMeasuringAgent(rowToBeDeleted);
            // The refresh checks the portal credentials again and may show their alert instead of
            // refreshing.
            refreshMeasuringAgents(portalAgentsTable);
        }
    }

    /**
     * Counts only the rows now in the table, not live AWS data. Rows with a null state are
     * skipped, and "running" is matched without regard to case.
     */
    public long countRunningAwsInstancesOnScreen(TableView<AWSInstanceElement> awsInstancesTable) {
        return awsInstancesTable.getItems().stream().filter(awsInstanceElement -> awsInstanceElement.getInstanceState() != null && "running".equalsIgnoreCase(awsInstanceElement.getInstanceState())).count();
    }

}
