/*
 * Indexes measured errors by unique error id in a HashMap, keeps the same errors in a
 * TestResultMeasuredErrorList for ordered navigation, and forwards each new error to registered
 * listeners. addMeasuredError rejects a duplicate id at the map step, so the list never holds two
 * errors with the same id, and only then appends to the list and notifies the listeners. The map,
 * the list and the listener list each serve as their own lock. Adding takes them one after
 * another, never nested, while registration takes the list lock inside the listener lock. Only the
 * list is written to JSON; on load, the map is rebuilt from it.
 */
package com.galnemex.server.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.eclipsesource.json.JsonObject;

/**
 * This is an internal class for Product - do not use it in the test scripts.
 *
 */
public class TestResultMeasuredErrorMap
  implements TestResultRealtimeSamplingGranularityInterface
{
  /**
   * Holds exactly the errors that are in measuredErrorList, keyed by their unique error id.
   */
  private HashMap<Long,TestResultMeasuredError> measuredErrorMap = new HashMap<Long,TestResultMeasuredError>();
  /**
   * Also the lock for every call on the list. The JSON constructor replaces this initial empty
   * instance.
   */
  private TestResultMeasuredErrorList measuredErrorList = new TestResultMeasuredErrorList();
  /**
   * Wrappers around the registered interfaces, each carrying its own sortReverse flag. Guarded by
   * synchronized on itself.
   */
  private ArrayList<TestResultMeasuredErrorListListener> measuredErrorListeners = new ArrayList<TestResultMeasuredErrorListListener>();


  public TestResultMeasuredErrorMap()
  {
  }


  /**
   * Construct from a JSON definition.
   * 
   * @param testResultMeasuredErrorMapJsonObject
   * @param useShortNames
   * @throws TestResultInvalidDataException
   */
  public TestResultMeasuredErrorMap(JsonObject testResultMeasuredErrorMapJsonObject, boolean useShortNames)
    throws TestResultInvalidDataException, IOException
  {
    // Outer key names are productVersion/measuredErrorList or pV/errList. Only the presence of a
    // non-empty version is checked.
    if (useShortNames == false)
    {
      String productVersion = testResultMeasuredErrorMapJsonObject.getString("productVersion","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonObject measuredErrorListJsonObject = testResultMeasuredErrorMapJsonObject.get("measuredErrorList").asObject();
      this.measuredErrorList = new TestResultMeasuredErrorList(measuredErrorListJsonObject, false);
    }
    else
    {
      String productVersion = testResultMeasuredErrorMapJsonObject.getString("pV","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonObject measuredErrorListJsonObject = testResultMeasuredErrorMapJsonObject.get("errList").asObject();
      this.measuredErrorList = new TestResultMeasuredErrorList(measuredErrorListJsonObject, true);
    }

    // Add all errors to the hash map (it contains no more than the list)
    for (TestResultMeasuredError measuredError: measuredErrorList.getAllMeasuredErrors())
    {
      // HashMap.put returns the previous value, so a non-null result means a duplicate id in the
      // JSON, and construction fails with TestResultInvalidDataException.
      long uniqueErrorId = measuredError.getUniqueErrorId();

      if (measuredErrorMap.put(uniqueErrorId, measuredError) != null)
        throw new TestResultInvalidDataException("Unique error id already exists");
    }
  }
  



  // addMeasuredError:
  // ------------------------------------------------------------------------------------------------------------

  public void addMeasuredError(TestResultMeasuredError measuredError)
    throws TestResultInvalidDataException
  {
    // Add to map
    long uniqueErrorId = measuredError.getUniqueErrorId();
    synchronized (measuredErrorMap)
    {
      // putIfAbsent keeps the first error for an id. The exception fires before the list or any
      // listener sees the rejected error.
      if (measuredErrorMap.putIfAbsent(uniqueErrorId, measuredError) != null)
        throw new TestResultInvalidDataException("Unique error id already exists");
    }
    
    // Add to list
    synchronized (measuredErrorList)
    {
      // The error is appended unsorted; sorting waits for the next read through the list.
      measuredErrorList.addMeasuredError(measuredError);
    }

    // Inform listeners of TestResultMeasuredErrorList
    synchronized (measuredErrorListeners)
    {
      // Listeners run in registration order on the caller's thread. If one throws, the error stays
      // in the map and the list, and the listeners after it are not called.
      for (TestResultMeasuredErrorListListener errorListListener: measuredErrorListeners)
      {
        errorListListener.addMeasuredError(measuredError);
      }
    }
  }

  @Override
  public void receiveSamplingGranularityTimestamp(long timestamp)
  {
    // Inform listeners of TestResultMeasuredErrorList
    synchronized (measuredErrorListeners)
    {
      for (TestResultMeasuredErrorListListener errorListListener: measuredErrorListeners)
      {
        // Every sampling-granularity timestamp triggers callListenerInterface on each wrapper; the
        // timestamp value itself is not passed on.
        errorListListener.callListenerInterface();
      }
    }
  }


  // TestResultMeasuredErrorList getMeasuredErrorList():
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredErrorList getMeasuredErrorList()
  {
    // Returned without a lock. A caller using it should synchronize on the returned object, as
    // every method of this class does.
    return measuredErrorList;
  }


  // TestResultMeasuredError getMeasuredError(.):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getMeasuredError(long uniqueErrorId)
  {
    synchronized (measuredErrorMap)
    {
      // Returns null when the id is unknown.
      return measuredErrorMap.get(uniqueErrorId);
    }
  }


  // TestResultMeasuredError getFirstError(.):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getFirstError()
  {
    synchronized (measuredErrorList)
    {
      return measuredErrorList.getFirstError();
    }
  }
  
  
  // TestResultMeasuredError getNextError(.):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getNextError(long uniqueErrorId)
  {
    TestResultMeasuredError currentError = null;
    synchronized (measuredErrorMap)
    {
      // The map lock is released before the list lock is taken, so the two are never held
      // together. No method of this class removes errors, so an error found here stays in the
      // list.
      currentError = measuredErrorMap.get(uniqueErrorId);
      if (currentError == null)
        return null;
    }

    return getNextError(currentError);
  }
  
  public TestResultMeasuredError getNextError(TestResultMeasuredError currentError)
  {
    synchronized (measuredErrorList)
    {
      // The neighbour is the next error by unique-id order; null comes back when currentError is
      // last or not in the list.
      return measuredErrorList.getNextError(currentError);
    }
  }


  // TestResultMeasuredError getPrevError(.):
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getPrevError(long uniqueErrorId)
  {
    TestResultMeasuredError currentError = null;
    synchronized (measuredErrorMap)
    {
      currentError = measuredErrorMap.get(uniqueErrorId);
      if (currentError == null)
        return null;
    }

    // Same lookup pattern as getNextError(long); an unknown id returns null without touching the
    // list.
    return getPrevError(currentError);
  }
  
  public TestResultMeasuredError getPrevError(TestResultMeasuredError currentError)
  {
    synchronized (measuredErrorList)
    {
      return measuredErrorList.getPrevError(currentError);
    }
  }


  // TestResultMeasuredError getLastError():
  // ------------------------------------------------------------------------------------------------------------

  public TestResultMeasuredError getLastError()
  {
    synchronized (measuredErrorList)
    {
      return measuredErrorList.getLastError();
    }
  }


  // toJsonObject(.):
  // ------------------------------------------------------------------------------------------------------------

  public JsonObject toJsonObject(boolean useShortNames)
    throws IOException
  {
    JsonObject jsonObject = new JsonObject();

    // The outer object and the nested list JSON each carry their own version key. The list lock is
    // held only while the list serializes.
    if (useShortNames == false)
    {
      jsonObject.add("productVersion", "4.3.23");
      synchronized (measuredErrorList)
      {
        jsonObject.add("measuredErrorList", measuredErrorList.toJsonObject(false));
      }
    }
    else  // use short names
    {
      jsonObject.add("pV", "4.3.23");
      synchronized (measuredErrorList)
      {
        jsonObject.add("errList", measuredErrorList.toJsonObject(true));
      }
    }

    return jsonObject;
  }

  
  // registerAllErrorListener(.):
  // ------------------------------------------------------------------------------------------------------------

  public void registerAllErrorListener(TestResultMeasuredErrorListListenerInterface listenerInterface, boolean includeOldErrors, boolean sortReverse)
  {
    // The listener lock is held from the backlog to the registration, so an error added after the
    // backlog waits at its notify step and then reaches this listener too. Listener lock before
    // list lock, as when a listener reads the list while it is told.
    synchronized (measuredErrorListeners)
    {
      if (includeOldErrors == true)
      {
        synchronized (measuredErrorList)  // prevent new errors - wait
        {
          try
          {
            // The backlog is a sorted copy, in natural or reverse order as sortReverse selects,
            // delivered with true as the second argument. If the listener throws, the
            // RuntimeException leaves before the add below, so the listener is not registered.
            listenerInterface.receiveTestResultMeasuredErrorListIncrementalUpdate(measuredErrorList.getAllMeasuredErrors(sortReverse), true);
          }
          catch (Exception ex)
          {
            throw new RuntimeException("Error in the implementation of the listener", ex);
          }
        }
      }

      // The wrapper keeps sortReverse for the deliveries that follow.
      measuredErrorListeners.add(new TestResultMeasuredErrorListListener(listenerInterface,sortReverse));
    }
  }
  

  // deregisterAllErrorListener(.):
  // ------------------------------------------------------------------------------------------------------------

  public void deregisterAllErrorListener(TestResultMeasuredErrorListListenerInterface listenerInterface)
  {
    // This wrapper serves only as a search key. List.remove uses equals and removes the first
    // registered wrapper equal to it; when there is none it returns false, which leads to the
    // exception.
    TestResultMeasuredErrorListListener errorListListener = new TestResultMeasuredErrorListListener(listenerInterface,false);
    synchronized (measuredErrorListeners)
    {
      if (measuredErrorListeners.remove(errorListListener) == false)
        throw new RuntimeException("Listener was not previously registered");
    }
  }
}
