/*
 * Ties a variable to a user input field of a session element. It carries only the base-class data,
 * which is the element id, a fixed data source, a fixed extractor type and, when loaded from JSON,
 * the extractor id. It has no settings of its own, so its JSON form and dump hold only the base
 * fields.
 */
package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

public class UserInputFieldVariableExtractor extends AbstractVariableExtractor
{
  public UserInputFieldVariableExtractor(long elementId)
  {
    super(elementId, SOURCE_USER_INPUT_FIELD, TYPE_USER_INPUT_FIELD_VALUE);
  }
  
  /**
   * Neither dataSourceType nor the object's content is read. Data source type is always 4 and
   * extractor type 11, which matches the TYPE_USER_INPUT_FIELD_VALUE case in Variable.
   */
  public UserInputFieldVariableExtractor(JsonObject varExtractorObject, long elementId, int dataSourceType, long extractorId)
  {
    super(elementId, SOURCE_USER_INPUT_FIELD, TYPE_USER_INPUT_FIELD_VALUE, extractorId);
  }

  @Override
  public UserInputFieldVariableExtractor clone()
  {
    // Only the element id is copied; the extractor id is not passed on.
    return new UserInputFieldVariableExtractor(this.getElementId());
  }

  @Override
  public String getHash()
  {
    // Every instance returns the same hash, so Variable.addVariableExtractor returns an already
    // listed extractor with an equal hash instead of adding another one.
    return "";
  }
  
  @Override 
  public JsonObject toJsonObject()
  {
    JsonObject jsonObject = new JsonObject();
    this.addAbstractVariableExtractorJsonData(jsonObject);
    return jsonObject;  
  }
  
  @Override
  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
    this.dumpAbstractVariableExtractorToStdout();    
    System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
  }
}
