/*
 * Holds one plugin input, a display label bound to a variable name, with both checked through
 * VerifyBasicInput when the object is built and when they are changed. It round-trips through
 * JSON: toJsonObject writes label and variableName stamped with the current product version, and
 * the JsonObject constructor reads them back and runs the same checks as the plain constructor.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.internal.ProductSettings;
import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class PluginInputValue {
  private String label;
  private String variableName;

  public PluginInputValue(String label, String variableName) throws IllegalArgumentException {
    if ( !VerifyBasicInput.verifyHttpSessionPluginInputOutputLabel(label) ) {
      throw new IllegalArgumentException("Invalid label");
    }
    if ( !VerifyBasicInput.verifyVariableName(variableName) ) {
      throw new IllegalArgumentException("Invalid variable name");
    }
    this.label = label;
    this.variableName = variableName;
  }

  public PluginInputValue(JsonObject jsonObject) throws IllegalArgumentException {
    // The stored productVersion is read and discarded, so reading does not depend on which version
    // wrote the JSON.
    jsonObject.getString("productVersion", "");

    // Missing keys become empty strings, and the checks below decide whether those are accepted.
    this.label = jsonObject.getString("label", "");
    this.variableName = jsonObject.getString("variableName", "");

    if ( !VerifyBasicInput.verifyHttpSessionPluginInputOutputLabel(this.label) ) {
      throw new IllegalArgumentException("Invalid label");
    }
    if ( !VerifyBasicInput.verifyVariableName(this.variableName) ) {
      throw new IllegalArgumentException("Invalid variable name");
    }
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) throws IllegalArgumentException {
    // This uses the user-input label rule, not the plugin label rule that both constructors apply.
    if ( !VerifyBasicInput.verifyUserInputFieldLabel(label) ) {
      throw new IllegalArgumentException("Invalid label");
    }
    this.label = label;
  }

  public String getVariableName() {
    return this.variableName;
  }

  public void setVariableName(String variableName) throws IllegalArgumentException {
    if ( !VerifyBasicInput.verifyVariableName(variableName) ) {
      throw new IllegalArgumentException("Invalid variable name");
    }
    this.variableName = variableName;
  }

  public JsonObject toJsonObject() {
    JsonObject jsonObject = new JsonObject();
    // The stamp is always the running product version, not the version the object was read from.
    jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
    jsonObject.add("label", this.label);
    jsonObject.add("variableName", this.variableName);
    return jsonObject;
  }

  public void dumpToStdout() {
    System.out.println("--- vvv --- "+this.getClass().getSimpleName()+" --- vvv ---");
    System.out.println("label = "+this.label);
    System.out.println("variableName = "+this.variableName);
    System.out.println("--- ^^^ --- "+this.getClass().getSimpleName()+" --- ^^^ ---");
  }
}
