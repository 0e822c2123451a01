/*
 * Holds one plugin output: a display label, the variable it writes and a default value. Label and
 * variable name are checked through VerifyBasicInput on construction and in their setters, while
 * the default value is taken as given everywhere. toJsonObject and the JsonObject constructor
 * round-trip all three fields, and the constructor discards the stored product version.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.internal.ProductSettings;
import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class PluginOutputValue {
  private String label;
  private String variableName;
  private String defaultValue;

  public PluginOutputValue(String label, String variableName, String defaultValue) throws IllegalArgumentException {
    if ( !VerifyBasicInput.verifyHttpSessionPluginInputOutputLabel(label) ) {
      throw new IllegalArgumentException("Invalid label");
    }
    if ( !VerifyBasicInput.verifyVariableName(variableName) ) {
      throw new IllegalArgumentException("Invalid variable name");
    }
    this.label = label;
    this.variableName = variableName;
    // defaultValue is stored without any check, unlike the other two fields.
    this.defaultValue = defaultValue;
  }

  public PluginOutputValue(JsonObject jsonObject) throws IllegalArgumentException {
    jsonObject.getString("productVersion", "");

    this.label = jsonObject.getString("label", "");
    this.variableName = jsonObject.getString("variableName", "");
    // A missing defaultValue key reads as an empty string, and no check follows for it.
    this.defaultValue = jsonObject.getString("defaultValue", "");

    // The checks run after the fields are assigned, but a failure throws out of the constructor,
    // so the caller never receives the half-checked object.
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

  public String getDefaultValue() {
    return this.defaultValue;
  }

  /**
   * Any value is accepted here, including one the constructors would never see checked.
   */
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public JsonObject toJsonObject() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("productVersion", ProductSettings.PRODUCT_VERSION);
    jsonObject.add("label", this.label);
    jsonObject.add("variableName", this.variableName);
    // The default value is written as held, with no check before serializing.
    jsonObject.add("defaultValue", this.defaultValue);
    return jsonObject;
  }

  public void dumpToStdout() {
    System.out.println("--- vvv --- "+this.getClass().getSimpleName()+" --- vvv ---");
    System.out.println("label = "+this.label);
    System.out.println("variableName = "+this.variableName);
    System.out.println("defaultValue = "+this.defaultValue);
    System.out.println("--- ^^^ --- "+this.getClass().getSimpleName()+" --- ^^^ ---");
  }
}
