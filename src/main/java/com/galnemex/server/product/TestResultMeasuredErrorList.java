/*
 * Keeps the measured errors of a test result in one list that is sorted by unique error id only
 * when a reader needs that order, and reads or writes it as JSON with either long or short key
 * names. Adding an error appends it and clears the sorted flag. Each navigation or export method
 * sorts first if the flag is clear, so a batch of adds costs one sort. The class does no locking
 * of its own: TestResultMeasuredErrorMap wraps each call in synchronized on the list object, and
 * any other caller must do the same.
 */
package com.galnemex.server.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * This is an internal class for Product - do not use it in the test scripts.
 * In order to avoid inconsistencies, the access to this class is not synchronized via synchronized(..)!
 * It is the responsibility of the parent class to ensure correct access (e.g. in class TestResultMeasuredErrorMap).
 *
 */
public class TestResultMeasuredErrorList
{
  /**
   * Backing list. After sortListByUniqueErrorId it is ordered by unique error id, and first, last,
   * next and previous all depend on that order.
   */
  private ArrayList<TestResultMeasuredError> measuredErrorList;
  /**
   * True only while nothing has been appended since the last sort. addMeasuredError is the only
   * method that sets it back to false.
   */
  private boolean isSortedByUniqueErrorId = false;  // We sort only if necessary


  public TestResultMeasuredErrorList()
  {
    // The capacity of 512 only reserves room up front; the list still grows past it.
    this.measuredErrorList = new ArrayList<TestResultMeasuredError>(512);
  }

 
  /**
   * Construct from a JSON definition.
   * 
   * @param testResultMeasuredErrorMapJsonObject
   * @param useShortNames
   * @throws TestResultInvalidDataException
   */
  public TestResultMeasuredErrorList(JsonObject testResultMeasuredErrorMapJsonObject, boolean useShortNames )
    throws TestResultInvalidDataException, IOException
  {
    this.measuredErrorList = new ArrayList<TestResultMeasuredError>(512);

    // The two branches differ only in key names (productVersion/measuredErrorsArray or
    // pV/errArray) and in the flag passed to each error's constructor. The version is only checked
    // to be non-empty; its value is never compared.
    if (useShortNames == false)
    {
      String productVersion = testResultMeasuredErrorMapJsonObject.getString("productVersion","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonArray measuredErrorsArray = testResultMeasuredErrorMapJsonObject.get("measuredErrorsArray").asArray();
      for (JsonValue jsonValue: measuredErrorsArray )
      {
        JsonObject jsonObject = jsonValue.asObject();

        TestResultMeasuredError testResultMeasuredError = new TestResultMeasuredError(jsonObject, false);
        measuredErrorList.add(testResultMeasuredError);
      }
    }
    else  // use short names (compact data set for client)
    {
      String productVersion = testResultMeasuredErrorMapJsonObject.getString("pV","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonArray measuredErrorsArray = testResultMeasuredErrorMapJsonObject.get("errArray").asArray();
      for (JsonValue jsonValue: measuredErrorsArray )
      {
        JsonObject jsonObject = jsonValue.asObject();

        TestResultMeasuredError testResultMeasuredError = new TestResultMeasuredError(jsonObject, true);
        measuredErrorList.add(testResultMeasuredError);
      }
    }

    // Sorting once here leaves the flag true, so later reads skip the sort until the next add.
    sortListByUniqueErrorId();  // Server always uses sorted lists of errors
  }

  
  // addMeasuredError:
  // ------------------------------------------------------------------------------------------------------------

  public void addMeasuredError(TestResultMeasuredError measuredError)
  {
    // Appending keeps adds cheap and leaves the ordering cost to the next read that needs it.
    measuredErrorList.add(measuredError);  // Add always to the end, regardless if the list is already sorted
    isSortedByUniqueErrorId = false;
  }


  // TestResultMeasuredError getFirstError():
  // ------------------------------------------------------------------------------------------------------------
  
  public TestResultMeasuredError getFirstError()
  {
    // An empty list returns null before any sort is tried.
    if (measuredErrorList.size() == 0)
      return null;
    
    if (isSortedByUniqueErrorId == false)
      sortListByUniqueErrorId();

    return measuredErrorList.get(0);
  }
  
  
  // TestResultMeasuredError getNextError(TestResultMeasuredError measuredError):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getNextError(TestResultMeasuredError measuredError)
  {
    // Sorting first makes the neighbour the next one by unique error id. indexOf scans linearly
    // using equals. Example: sorted ids [3, 7, 9]. The error with id 7 is at index 1, so id 9 at
    // index 2 is returned. For id 9 the next index, 3, equals the size, so null is returned.
    if (isSortedByUniqueErrorId == false)
      sortListByUniqueErrorId();

    int currentIndex = measuredErrorList.indexOf(measuredError);
    if (currentIndex == -1)
      return null;  // Error not found

    int nextIndex = currentIndex + 1;
    if (nextIndex < measuredErrorList.size())
      return measuredErrorList.get(nextIndex);
    else
      return null;  // Next point not found
  }


  // TestResultMeasuredError getPrevError(TestResultMeasuredError measuredError):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getPrevError(TestResultMeasuredError measuredError)
  {
    // This mirrors getNextError. With sorted ids [3, 7, 9], id 9 gives id 7, while id 3 sits at
    // index 0, so prevIndex is -1 and null is returned.
    if (isSortedByUniqueErrorId == false)
      sortListByUniqueErrorId();

    int currentIndex = measuredErrorList.indexOf(measuredError);
    if (currentIndex == -1)
      return null;  // Error not found

    int prevIndex = currentIndex - 1;
    if (prevIndex >= 0)
      return measuredErrorList.get(prevIndex);
    else
      return null;  // Previous point not found
  }


  // TestResultMeasuredError getLastError():
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getLastError()
  {
    if (measuredErrorList.size() == 0)
      return null;

    // Only a non-empty list reaches the sort; the result is the error with the highest position in
    // unique-id order.
    if (isSortedByUniqueErrorId == false)
      sortListByUniqueErrorId();

    return measuredErrorList.get(measuredErrorList.size() - 1);
  }


  // sortListByUniqueErrorId():
  // ------------------------------------------------------------------------------------------------------------

  public void sortListByUniqueErrorId()
  {
    // The early return makes repeated calls free while nothing has been appended.
    if (isSortedByUniqueErrorId)
      return;

    // Collections.sort is stable, so errors that the comparator treats as equal keep their
    // insertion order.
    Collections.sort(measuredErrorList, new TestResultMeasuredErrorListUniqueErrorIdComparator());
    isSortedByUniqueErrorId = true;
  }


  // ArrayList<TestResultMeasuredError> getAllMeasuredErrors(..):
  // ------------------------------------------------------------------------------------------------------------

  public ArrayList<TestResultMeasuredError> getAllMeasuredErrors()
  {
    // Returns the backing list itself, not a copy. Changes made through it change this object, and
    // reading it needs the same lock as every other call.
    sortListByUniqueErrorId();
    return measuredErrorList;
  }
  
  public ArrayList<TestResultMeasuredError> getAllMeasuredErrors(boolean sortReverse)
  {
    // Works on a copy, so neither the backing list nor its sorted flag changes. The copy is
    // ordered by the natural ordering of TestResultMeasuredError, not by the unique-id comparator,
    // or by the reverse of that ordering when sortReverse is true.
    ArrayList<TestResultMeasuredError> resultList = new ArrayList<TestResultMeasuredError>(measuredErrorList);
    if (sortReverse == false)
      Collections.sort(resultList);
    else
      Collections.sort(resultList, Collections.reverseOrder() );

    return resultList;
  }


  // toJsonObject(.):
  // ------------------------------------------------------------------------------------------------------------

  /**
   * Variant for Display-Client.
   * @param useShortNames
   * @param noWarnings
   * @return
   */
  public JsonObject toPartialJsonObject(boolean useShortNames, boolean noWarnings)
  {
    // Errors go out in unique-id order in their toJsonObject form. The severity counters start at
    // zero for each call, so the sums describe only this export.
    JsonObject jsonObject = new JsonObject();
    long sumSeverityWarning = 0;
    long sumSeverityError = 0;
    long sumSeverityFatal = 0;
    
    JsonArray measuredErrorsArray = new JsonArray();
    for (TestResultMeasuredError measuredError: getAllMeasuredErrors() )
    {
      // noWarnings removes warnings from the array only; the sums below still count them. Example:
      // severities warning, error, warning with noWarnings true give one array entry,
      // sumSeverityWarning 2, sumSeverityError 1 and sumSeverityFatal 0.
      if (noWarnings == true)
      {
        if (measuredError.getErrorSeverity().compareTo("warning") != 0)
          measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
      }
      else  // All warnings and errors
        measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));

      // A severity other than these three strings goes into the array but into no sum.
      switch (measuredError.getErrorSeverity())
      {
        case "warning":  sumSeverityWarning = sumSeverityWarning + 1; break;
        case "error":    sumSeverityError = sumSeverityError + 1; break;
        case "fatal":    sumSeverityFatal = sumSeverityFatal + 1; break;
      }
    }

    // The readers in this package only check that this version key is non-empty.
    if (useShortNames == false)
    {
      jsonObject.add("productVersion", "4.3.23");

      jsonObject.add("measuredErrorsArray", measuredErrorsArray);

      jsonObject.add("sumSeverityWarning", sumSeverityWarning);
      jsonObject.add("sumSeverityError",   sumSeverityError);
      jsonObject.add("sumSeverityFatal",   sumSeverityFatal);
    }
    else  // use short names
    {
      jsonObject.add("pV", "4.3.23");

      jsonObject.add("errArray", measuredErrorsArray);

      jsonObject.add("sumW", sumSeverityWarning);
      jsonObject.add("sumE", sumSeverityError);
      jsonObject.add("sumF", sumSeverityFatal);
    }

    return jsonObject;
  }


  /**
   * Variant for Master-Client, one statistic.
   * @param useShortNames
   * @param statisticId
   * @param noWarnings
   * @return
   */
  public JsonObject toPartialJsonObject(boolean useShortNames, long statisticId, boolean noWarnings)
  {
    JsonObject jsonObject = new JsonObject();
    long sumSeverityWarning = 0;
    long sumSeverityError = 0;
    long sumSeverityFatal = 0;

    JsonArray measuredErrorsArray = new JsonArray();
    for (TestResultMeasuredError measuredError: getAllMeasuredErrors() )
    {
      // Only errors of the given statistic count here. All other errors are skipped entirely: they
      // go neither into the array nor into any sum.
      if (measuredError.getStatisticId() == statisticId)
      {
        if (noWarnings == true)
        {
          if (measuredError.getErrorSeverity().compareTo("warning") != 0)
            measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
        }
        else  // All warnings and errors
          measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));

        switch (measuredError.getErrorSeverity())
        {
          case "warning":  sumSeverityWarning = sumSeverityWarning + 1; break;
          case "error":    sumSeverityError = sumSeverityError + 1; break;
          case "fatal":    sumSeverityFatal = sumSeverityFatal + 1; break;
        }
      }
    }

    if (useShortNames == false)
    {
      jsonObject.add("productVersion", "4.3.23");

      jsonObject.add("measuredErrorsArray", measuredErrorsArray);

      jsonObject.add("sumSeverityWarning", sumSeverityWarning);
      jsonObject.add("sumSeverityError",   sumSeverityError);
      jsonObject.add("sumSeverityFatal",   sumSeverityFatal);
    }
    else  // use short names
    {
      jsonObject.add("pV", "4.3.23");

      jsonObject.add("errArray", measuredErrorsArray);

      jsonObject.add("sumW", sumSeverityWarning);
      jsonObject.add("sumE", sumSeverityError);
      jsonObject.add("sumF", sumSeverityFatal);
    }

    return jsonObject;
  }

  
  /**
   * Variant for TestResult-Files, everythings is included.
   * @param useShortNames
   * @return
   * @throws IOException
   */
  public JsonObject toJsonObject(boolean useShortNames)
    throws IOException
  {
    JsonObject jsonObject = new JsonObject();
    
    // Sorting before the loop makes the same set of errors always serialize in the same order.
    sortListByUniqueErrorId();  // Ensure sorted order

    JsonArray measuredErrorsArray = new JsonArray();
    for (TestResultMeasuredError testResultMeasuredError: measuredErrorList)
    {
      // Uses toFullJsonObject, unlike the toJsonObject form used by the partial exports. The keys
      // written below are the same ones the JSON constructor reads.
      measuredErrorsArray.add(testResultMeasuredError.toFullJsonObject(useShortNames));
    }

    if (useShortNames == false)
    {
      jsonObject.add("productVersion", "4.3.23");
      jsonObject.add("measuredErrorsArray", measuredErrorsArray);
    }
    else  // use short names
    {
      jsonObject.add("pV", "4.3.23");
      jsonObject.add("errArray", measuredErrorsArray);
    }

    return jsonObject;
  }
}
