/*
 * Identifies a file used by a plugin through a project id, a test-plan id and a file name, with
 * run-time facts such as existence, owner names and hash attached separately. Only the ids and the
 * name are persistent: the JSON constructor reads just those, and toJsonObject writes the run-time
 * fields only when asked. The file name is final and checked once at construction, while the ids
 * can later be replaced or cleared to -1.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.internal.ProductSettings;
import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class PluginResourceFile {
  /**
   * -1 marks an unset id: both clear methods and a missing JSON key produce it.
   */
  private long projectId;
  private long testplanId;
  private final String fileName;

  /**
   * Run-time fields start as "not known": false, empty names and a hash of -1.
   */
  private boolean fileExists = false;
  private String projectName = "";
  private String testplanName = "";
  private int fileHash = -1;

  public PluginResourceFile(long projectId, long testplanId, String fileName) throws IllegalArgumentException {
    // The same defaults as the field initializers are assigned again, so a new object carries no
    // run-time data until setTransientData.
    this.fileExists = false;
    this.projectId = projectId;
    this.projectName = "";
    this.testplanId = testplanId;
    this.testplanName = "";
    this.fileHash = -1;

    if ( !VerifyBasicInput.verifyFileOrDirectoryName(fileName) ) {
      throw new IllegalArgumentException("Invalid file name");
    }
    this.fileName = fileName;

  }

  public PluginResourceFile(JsonObject jsonObject) throws IllegalArgumentException {
    jsonObject.getString("productVersion", "");
    this.projectId = jsonObject.getLong("projectId", -1);
    this.testplanId = jsonObject.getLong("testplanId", -1);
    // Objects read from JSON keep the initializer defaults for every run-time field, so fileExists
    // stays false until setTransientData is called.
    this.fileName = jsonObject.getString("fileName", "");

    if ( !VerifyBasicInput.verifyFileOrDirectoryName(this.fileName) ) {
      throw new IllegalArgumentException("Invalid file name");
    }
  }

  /**
   * Sets the id back to -1, the same value a missing "projectId" key gives.
   */
  public void clearProjectId() {
    this.projectId = -1;
  }

  public void setProjectId(long projectId) {
    this.projectId = projectId;
  }

  public long getProjectId() {
    return this.projectId;
  }

  public void clearTestplanId() {
    this.testplanId = -1;
  }

  public void setTestplanId(long testplanId) {
    this.testplanId = testplanId;
  }

  public long getTestplanId() {
    return this.testplanId;
  }

  public String getFileName() {
    return this.fileName;
  }

  /**
   * Run-time data, only written to JSON when transient data is requested
   */
  public void setTransientData(boolean fileExists, String projectName, String testplanName, int fileHash) {
    // The values are stored unchecked and overwrite any earlier run-time data.
    this.fileExists = fileExists;
    this.projectName = projectName;
    this.testplanName = testplanName;
    this.fileHash = fileHash;
  }

  /**
   * With includeTransientData false the object has four keys (productVersion, projectId,
   * testplanId, fileName); true adds fileExists, projectName, testplanName and fileHash.
   */
  public JsonObject toJsonObject(boolean includeTransientData) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
    jsonObject.add("projectId", this.projectId);
    jsonObject.add("testplanId", this.testplanId);
    jsonObject.add("fileName", this.fileName);
    if ( includeTransientData ) {
      jsonObject.add("fileExists", this.fileExists);
      jsonObject.add("projectName", this.projectName);
      jsonObject.add("testplanName", this.testplanName);
      jsonObject.add("fileHash", this.fileHash);
    }
    return jsonObject;
  }

  /**
   * Only the persistent fields are printed; the run-time data set by setTransientData is not
   * shown.
   */
  public void dumpToStdout() {
    System.out.println("--- vvv --- "+this.getClass().getSimpleName()+" --- vvv ---");
    System.out.println("projectId = "+this.projectId);
    System.out.println("testplanId = "+this.testplanId);
    System.out.println("fileName = "+this.fileName);
    System.out.println("--- ^^^ --- "+this.getClass().getSimpleName()+" --- ^^^ ---");
  }
}
