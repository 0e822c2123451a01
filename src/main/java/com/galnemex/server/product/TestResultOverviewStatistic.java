/*
 * Keeps one overview entry per statistic id, with counters for pending, passed and failed samples
 * and with named specific values. Alongside it are the declared statistics and listeners that are
 * told when a statistic is declared. A statistic must be declared through addDeclaredStatistic
 * before the counter methods are used for it. Those methods read its type from
 * declaredStatisticsMap, refuse the cumulative-counter-long type, and then update the entry under
 * the overviewMap lock. Readers get sorted copies of the entries, so JSON export works on a
 * snapshot without holding the lock. The JSON constructor restores only the entries, not the
 * declared statistics.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Internal class - use only in the Product library.
 *
 */
public class TestResultOverviewStatistic
{
  /**
   * Maps statistic id to entry, guarded by synchronized on itself. HashMap iteration order is
   * unspecified, which is why getEntryList sorts.
   */
  private HashMap<Long,TestResultOverviewStatisticEntry> overviewMap = new HashMap<Long,TestResultOverviewStatisticEntry>();
  /**
   * Filled only by addDeclaredStatistic and read without a lock by the counter methods, which the
   * concurrent map allows.
   */
  private ConcurrentHashMap<Long,TestResultDeclaredStatistic> declaredStatisticsMap = new ConcurrentHashMap<Long,TestResultDeclaredStatistic>();

  /**
   * Guarded by synchronized on itself. addDeclaredStatistic takes this lock inside the overviewMap
   * lock.
   */
  private ArrayList<TestResultOverviewDeclaredStatisticListenerInterface> declaredStatisticListenerList = new ArrayList<TestResultOverviewDeclaredStatisticListenerInterface>();


  public TestResultOverviewStatistic()
  {
  }


  public TestResultOverviewStatistic(JsonObject overviewStatisticJsonObject, boolean useShortNames)
    throws TestResultInvalidDataException
  {
    // Keys are productVersion/overviewStatisticArray or pV/ovsArray, and the version must be
    // non-empty. Because put overwrites, a later array element with the same statistic id replaces
    // an earlier one.
    if (useShortNames == false)
    {
      String productVersion = overviewStatisticJsonObject.getString("productVersion","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonArray overviewStatisticArray = overviewStatisticJsonObject.get("overviewStatisticArray").asArray();
      for (JsonValue jsonValue: overviewStatisticArray )
      {
        JsonObject jsonObject = jsonValue.asObject();

        TestResultOverviewStatisticEntry overviewStatisticEntry = new TestResultOverviewStatisticEntry(jsonObject, false);
        overviewMap.put(overviewStatisticEntry.getStatisticId(), overviewStatisticEntry);
      }
    }
    else
    {
      String productVersion = overviewStatisticJsonObject.getString("pV","");
      if (productVersion.length() == 0)
        throw new TestResultInvalidDataException("productVersion missing");

      JsonArray overviewStatisticArray = overviewStatisticJsonObject.get("ovsArray").asArray();
      for (JsonValue jsonValue: overviewStatisticArray )
      {
        JsonObject jsonObject = jsonValue.asObject();

        TestResultOverviewStatisticEntry overviewStatisticEntry = new TestResultOverviewStatisticEntry(jsonObject, true);
        overviewMap.put(overviewStatisticEntry.getStatisticId(), overviewStatisticEntry);
      }
    }
  }


  public void addDeclaredStatistic(TestResultDeclaredStatistic declaredStatistic)
  {
    synchronized (overviewMap)
    {
      // "declaredStatistic" may be already declared
      if (overviewMap.containsKey(declaredStatistic.getStatisticId()) == true)
      {
        // A repeated declaration of the same id does nothing. It creates no new entry, stores no
        // declared statistic and calls no listener, and the first declaration's sort position
        // stays.
        return;
      }

      // add statistic to the current overview list
      TestResultOverviewStatisticEntry statisticEntry = new TestResultOverviewStatisticEntry(declaredStatistic.getStatisticId(), declaredStatistic.getSortPosition());
      // The entry and the declared statistic are both stored before any listener is called, so a
      // listener can already find the id in either map.
      overviewMap.put(declaredStatistic.getStatisticId(), statisticEntry);

      // add statistic to the current declared statistics list
      this.declaredStatisticsMap.put(declaredStatistic.getStatisticId(), declaredStatistic);

      // inform observers about new declared statistics
      synchronized (declaredStatisticListenerList)
      {
        for (TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface: declaredStatisticListenerList)
        {
          try
          {
            // Live declarations pass false, while the replay at registration passes true. If a
            // listener throws, the remaining listeners are skipped, but the statistic stays
            // declared.
            declaredStatisticListenerInterface.testResultOverviewDeclaredStatisticAdded(declaredStatistic, false);
          }
          catch (Exception ex)
          {
            throw new RuntimeException("Error in implementation class of TestResultOverviewDeclaredStatisticListenerInterface", ex);
          }
        }
      }
    }
  }


  public void incPendingSamples(long statisticId)
  {
    // Get the correct statistic
    TestResultDeclaredStatistic declaredStatistic = this.declaredStatisticsMap.get(statisticId);
    // Precondition: statisticId was declared through addDeclaredStatistic. The type check runs
    // before the lock because the concurrent map needs none.
    String statisticType = declaredStatistic.getStatisticType();
    if (statisticType.compareTo("cumulative-counter-long") == 0)
    {
      throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
    }

    synchronized (this.overviewMap)
    {
      // The entry is mutated under the overviewMap lock, the same lock that getEntryList holds
      // while copying entries.
      this.overviewMap.get(statisticId).incPendingSamples();
    }
  }


  public void decPendingSamples(long statisticId)
  {
    // Get the correct statistic
    TestResultDeclaredStatistic declaredStatistic = this.declaredStatisticsMap.get(statisticId);
    // Same precondition and type check as incPendingSamples, then one decrement of the pending
    // counter.
    String statisticType = declaredStatistic.getStatisticType();
    if (statisticType.compareTo("cumulative-counter-long") == 0)
    {
      throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
    }

    synchronized (this.overviewMap)
    {
      this.overviewMap.get(statisticId).decPendingSamples();
    }
  }


  public void incPassedSamples(long statisticId)
  {
    // Get the correct statistic
    TestResultDeclaredStatistic declaredStatistic = this.declaredStatisticsMap.get(statisticId);
    // Same precondition and type check as incPendingSamples, then one increment of the passed
    // counter.
    String statisticType = declaredStatistic.getStatisticType();
    if (statisticType.compareTo("cumulative-counter-long") == 0)
    {
      throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
    }

    synchronized (this.overviewMap)
    {
      this.overviewMap.get(statisticId).incPassedSamples();
    }
  }
  

  public void incFailedSamples(TestResultMeasuredError measuredError)
  {
    // The statistic is taken from the error itself, so the error must belong to a declared
    // statistic.
    long statisticId = measuredError.getStatisticId();

    // Get the correct statistic
    TestResultDeclaredStatistic declaredStatistic = this.declaredStatisticsMap.get(statisticId);
    String statisticType = declaredStatistic.getStatisticType();
    if (statisticType.compareTo("cumulative-counter-long") == 0)
    {
      throw new RuntimeException("Statistic type not supported by incFailedSamples(..)");
    }

    synchronized (this.overviewMap)
    {
      // The severity string picks one of three failed counters. Any other value throws, leaving
      // every counter unchanged.
      switch (measuredError.getErrorSeverity())
      {
        case "warning":
          this.overviewMap.get(statisticId).incFailedWarningSamples();
          break;
        case "error":
          this.overviewMap.get(statisticId).incFailedErrorSamples();
          break;
        case "fatal":
          this.overviewMap.get(statisticId).incFailedFatalSamples();
          break;
        default:
          throw new RuntimeException("Invalid value for measuredError.getErrorSeverity()");
      }
    }
  }
  

  // setSpecificLongValue(..):
  // -----------------------------------------------------------------------------------------------

  public void setSpecificLongValue(long statisticId, String name, long value)
  {
    synchronized (this.overviewMap)
    {
      // No declaration or type check is needed here, only an entry for the id, which also covers
      // entries loaded from JSON.
      TestResultOverviewStatisticEntry statisticEntry = this.overviewMap.get(statisticId);
      {
        statisticEntry.setSpecificLongValue(name, value);
      }
    }
  }


  // setSpecificFloatValue(..):
  // -----------------------------------------------------------------------------------------------

  public void setSpecificFloatValue(long statisticId, String name, float value)
  {
    synchronized (this.overviewMap)
    {
      // Same rule as setSpecificLongValue; only the stored value type differs.
      TestResultOverviewStatisticEntry statisticEntry = this.overviewMap.get(statisticId);
      {
        statisticEntry.setSpecificFloatValue(name, value);
      }
    }
  }


  // setSpecificDoubleValue(..):
  // -----------------------------------------------------------------------------------------------

  public void setSpecificDoubleValue(long statisticId, String name, double value)
  {
    synchronized (this.overviewMap)
    {
      TestResultOverviewStatisticEntry statisticEntry = this.overviewMap.get(statisticId);
      {
        statisticEntry.setSpecificDoubleValue(name, value);
      }
    }
  }


  // getStatisticIdList():
  // ------------------------------------------------------------------------------------------------------------

  public ArrayList<Long> getStatisticIdList()
  {
    ArrayList<Long> resultList = new ArrayList<Long>();

    synchronized (overviewMap)
    {
      // The ids are copied under the lock in unspecified HashMap order, so the caller can use the
      // result freely.
      for (Long statisticId: overviewMap.keySet())
      {
        resultList.add(statisticId);
      }
    }

    return resultList;
  }


  // getEntryList():
  // ------------------------------------------------------------------------------------------------------------

  public ArrayList<TestResultOverviewStatisticEntry> getEntryList()
  {
    // size() here only sets the initial capacity. The copies are made under the lock with the copy
    // constructor and sorted after the lock is released, so sorting does not block writers.
    ArrayList<TestResultOverviewStatisticEntry> resultList = new ArrayList<TestResultOverviewStatisticEntry>(overviewMap.size());

    synchronized (overviewMap)
    {
      for (TestResultOverviewStatisticEntry statisticEntry: overviewMap.values())
      {
        resultList.add(new TestResultOverviewStatisticEntry(statisticEntry));
      }
    }

    // Uses the natural ordering of TestResultOverviewStatisticEntry.
    Collections.sort(resultList);

    return resultList;
  }


  public JsonObject toJsonObject(boolean useShortNames)
  {
    JsonArray jsonArray = new JsonArray();

    // The copies from getEntryList let serialization run without holding overviewMap.
    ArrayList<TestResultOverviewStatisticEntry> entryList = getEntryList();
    for (TestResultOverviewStatisticEntry statisticEntry: entryList)
    {
      jsonArray.add(statisticEntry.toJsonObject(useShortNames));
    }

    JsonObject resultObject = new JsonObject();

    // Keys match those the JSON constructor reads: productVersion/overviewStatisticArray or
    // pV/ovsArray.
    if (useShortNames == false)
    {
      resultObject.add("productVersion", "4.3.23");
      resultObject.add("overviewStatisticArray", jsonArray);
    }
    else  // use short names
    {
      resultObject.add("pV", "4.3.23");
      resultObject.add("ovsArray", jsonArray);
    }

    return resultObject;
  }


  // Declared-Statistic-Listeners
  // -----------------------------------------------------------------

  public void registerDeclaredStatisticListener(TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface,
                                                boolean includeAlreadyAddedStatistics
                                               )
  {
    synchronized (declaredStatisticListenerList)
    {
      // The listener lock is held through the replay, so a concurrent addDeclaredStatistic waits
      // at its notify step. By then this listener is already in the list and gets that statistic
      // through a live call.
      declaredStatisticListenerList.add(declaredStatisticListenerInterface);

      if (includeAlreadyAddedStatistics == true )
      {
        // Replays every declared statistic with true as the second argument. Long.MAX_VALUE as the
        // parallelism threshold of ConcurrentHashMap.forEachValue keeps the traversal sequential on
        // this thread. The listener is already in the list when a replay exception propagates.
        this.declaredStatisticsMap.forEachValue(Long.MAX_VALUE,
                                                (TestResultDeclaredStatistic declaredStatistic) ->
                                                {
                                                  try
                                                  {
                                                    declaredStatisticListenerInterface.testResultOverviewDeclaredStatisticAdded(declaredStatistic, true);
                                                  }
                                                  catch (Exception ex)
                                                  {
                                                    throw new RuntimeException("Error in implementation class of TestResultOverviewDeclaredStatisticListenerInterface", ex);
                                                  }
                                                }
                                               );
      }
    }
  }


  public void deregisterDeclaredStatisticListener(TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface)
  {
    synchronized (declaredStatisticListenerList)
    {
      // Removes the first occurrence by equals. An unregistered listener is silently ignored here,
      // unlike deregisterAllErrorListener in the error map.
      declaredStatisticListenerList.remove(declaredStatisticListenerInterface);
    }
  }


  public void deregisterAllDeclaredStatisticListeners()
  {
    synchronized (declaredStatisticListenerList)
    {
      // Drops every listener; the declared statistics and the entries stay.
      declaredStatisticListenerList.clear();
    }
  }
}
