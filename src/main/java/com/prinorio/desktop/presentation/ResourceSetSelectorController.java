/*
 * Lets the user pick a project's resource set or an existing session file in a tree and create a
 * portal file named from the typed text. populateProjects builds the tree model three levels deep
 * under a "Projects" root, keeping only files with the "HttpSession_" prefix. Clicking a node
 * fills the labels and name box. Confirming turns the selection into numeric ids and calls
 * RealLoadCompanionService.createFile, and both confirm and cancel clear the form and hide the
 * window.
 */
package com.prinorio.desktop.presentation;

import com.prinorio.desktop.businesslogic.RealLoadCompanionService;
import com.prinorio.desktop.entity.PortalFileElement;
import com.prinorio.desktop.entity.PortalResourceSetElement;
import com.prinorio.desktop.entity.Project;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

@Controller("resourceSetSelectorController")
public class ResourceSetSelectorController {

    private static final Logger logger = LogManager.getLogger(ResourceSetSelectorController.class);

    @Autowired
    @Qualifier("realLoadCompanionService")
    private RealLoadCompanionService realLoadCompanionService;

    @FXML
    private Button selectResourceSetButton;
    @FXML
    private TreeView resourceSetTreeView;
    @FXML
    private Label projectLabel;
    @FXML
    private Label resourceSetLabel;
    @FXML
    private Label errorMessageLabel;
    @FXML
    private TextField fileName;

    @FXML
    public void selectResourceSet() {
        String filename = fileName.getText();
        // A blank name is rejected before the selection is examined, and the window stays open
        // showing the message.
        if (filename.length() < 1) {
            errorMessageLabel.setText("Please enter a filename.");
            return;
        }
        errorMessageLabel.setText("");

        // Zero marks "no usable selection", and only resourceSetId is tested for it below.
        int projectID = 0;
        int resourceSetId = 0;
        Object selectedItem = resourceSetTreeView.getSelectionModel().getSelectedItem();
        // Ids are read only from resource-set and file nodes. Root and project nodes hold plain
        // strings, so they reach the logging branch, and like no selection they create nothing.
        if (selectedItem instanceof TreeItem) {
            if (((TreeItem) selectedItem).getValue() instanceof PortalFileElement) {
                PortalFileElement pfe = (PortalFileElement) ((TreeItem) selectedItem).getValue();
                // The ids arrive as strings, so a non-numeric value makes parseInt throw
                // NumberFormatException and nothing is created.
                projectID = Integer.parseInt(pfe.getProjectId());
                resourceSetId = Integer.parseInt(pfe.getResourceSetId());
            } else if (((TreeItem) selectedItem).getValue() instanceof PortalResourceSetElement) {
                PortalResourceSetElement prse = (PortalResourceSetElement) ((TreeItem) selectedItem).getValue();
                projectID = Integer.parseInt(prse.getProjectId());
                resourceSetId = Integer.parseInt(prse.getResourceSetId());
            } else {
                logger.error("The selected item is neither PortalFileElement nor PortalResourceSetElementshould. Nothing is going to be created in the portal.");
            }
        }
        if (resourceSetId == 0) {
            errorMessageLabel.setText("Please select a resource set or a file.");
            return;
        }

        // The typed text is wrapped back into the stored form, so "checkout" becomes
        // "HttpSession_checkout.json", the same shape that populateFiles filters on and
        // extractFilename strips.
        realLoadCompanionService.createFile(projectID, resourceSetId, "HttpSession_" + filename + ".json");
        errorMessageLabel.setText("");
        projectLabel.setText("");
        resourceSetLabel.setText("");
        fileName.setText("");
        // The window is hidden only after createFile returns; if it throws, the form keeps its
        // values.
        selectResourceSetButton.getScene().getWindow().hide();
    }

    @FXML
    public void selectResourceSetCancel() {
        errorMessageLabel.setText("");
        projectLabel.setText("");
        resourceSetLabel.setText("");
        fileName.setText("");
        selectResourceSetButton.getScene().getWindow().hide();
    }

    /**
     * Mirrors the selection into the form. A file node fills the name box with its inner name, and
     * a resource-set node clears it. Root or project nodes clear only the name and leave the
     * labels from the previous pick. The event argument is not read.
     */
    @FXML
    public void treeViewSelection(MouseEvent event) {
        Object selectedItem = resourceSetTreeView.getSelectionModel().getSelectedItem();
        if (selectedItem instanceof TreeItem) {
            if (((TreeItem) selectedItem).getValue() instanceof PortalFileElement) {
                PortalFileElement pfe = (PortalFileElement) ((TreeItem) selectedItem).getValue();
                // For example, "HttpSession_checkout.json" shows as "checkout", so confirming
                // without edits rebuilds the same file name.
                fileName.setText(extractFilename(pfe.getFileName()));
                projectLabel.setText(pfe.getProjectName());
                resourceSetLabel.setText(pfe.getResourceSetName());
            } else if (((TreeItem) selectedItem).getValue() instanceof PortalResourceSetElement) {
                PortalResourceSetElement prse = (PortalResourceSetElement) ((TreeItem) selectedItem).getValue();
                fileName.setText("");
                projectLabel.setText(prse.getProjectName());
                resourceSetLabel.setText(prse.getResourceSetName());
            } else {
                fileName.setText("");
            }
        }
    }

    /**
     * The root is expanded. The tree is mixed: root and project nodes hold String values and the
     * lower levels hold element objects, which is why the selection code checks value types. An
     * empty list gives a root with no children.
     */
    public TreeItem<String> populateProjects(List<Project> projects) {
        TreeItem<String> rootNode = new TreeItem<>();
        rootNode.setValue("Projects");
        rootNode.setExpanded(true);

        for (int i = 0; i < projects.size(); i++) {
            Project newProject = projects.get(i);
            TreeItem<String> newProjectTreeNode = new TreeItem<>();
            newProjectTreeNode.setValue(newProject.getProjectName());
            List<PortalResourceSetElement> resourceSets = newProject.getPortalResourceSetElements();
            populateResourceSet(resourceSets, newProjectTreeNode, newProject.getProjectId(), newProject.getProjectName());
            rootNode.getChildren().add(newProjectTreeNode);
        }
        return rootNode;
    }

    /**
     * Exposes the tree view so a caller can install the root built by populateProjects.
     */
    public TreeView getResourceSetTreeView() {
        return resourceSetTreeView;
    }

    /**
     * Adds one child per resource set, in list order, each holding the element itself so the
     * selection handlers can read its ids and names.
     */
    private void populateResourceSet(List<PortalResourceSetElement> resourceSets, TreeItem projectTreeNode, String projectId, String projectName) {
        for (int i = 0; i < resourceSets.size(); i++) {
            PortalResourceSetElement newResourceSet = resourceSets.get(i);
            TreeItem<PortalResourceSetElement> newResourceSetTreeNode = new TreeItem<>();
            newResourceSetTreeNode.setValue(newResourceSet);
            List<PortalFileElement> filesArray = newResourceSet.getPortalFileElements();
            populateFiles(filesArray, newResourceSetTreeNode, newResourceSet);
            projectTreeNode.getChildren().add(newResourceSetTreeNode);
        }
    }

    private void populateFiles(List<PortalFileElement> filesArray, TreeItem resourceSetTreeNode, PortalResourceSetElement prse) {
        for (int i = 0; i < filesArray.size(); i++) {
            PortalFileElement newFile = filesArray.get(i);
            String filename = newFile.getFileName();
            // Files without the prefix get no node, so a resource set may show as a leaf even when
            // it holds other files.
            if (filename.startsWith("HttpSession_")) {
                TreeItem<PortalFileElement> newFileTreeNode = new TreeItem<>();
                newFileTreeNode.setValue(newFile);
                resourceSetTreeNode.getChildren().add(newFileTreeNode);
            }
        }
    }

    private String extractFilename(String filename) {
        String result = "";
        // The match is anchored at both ends and the group is greedy, so "HttpSession_a.json.json"
        // yields "a.json" and a prefixed name not ending in ".json" yields the empty string.
        Pattern p = Pattern.compile("^HttpSession_(.*)\\.json$");
        Matcher m = p.matcher(filename);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }
}
