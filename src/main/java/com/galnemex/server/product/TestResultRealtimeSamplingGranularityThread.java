/*
 * Runs a background loop that polls every 500 ms and, once samplingGranularity milliseconds have
 * passed since the last call, passes the current time to every registered receiver.
 * TestResultRealtimeSampleEventTimeSamples objects register here to get these periodic ticks. The
 * first pass calls the receivers at once. The loop ends on markStop, on an interrupt, or on an
 * unexpected exception. Start and stop are logged.
 */
package com.galnemex.server.product;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;

import java.util.ArrayList;

/**
 *  Thread for sending timestamps for realtime sampling granularity
 */
public class TestResultRealtimeSamplingGranularityThread extends Thread {

  // test results: minimum sampling granularity for realtime updated object
  public static final long MIN_VALID_SAMPLING_GRANULARITY = 500;  // ms

  private long samplingGranularity;

  private HTTPdLogAdapterInterface log;

  /**
   * Volatile so that a markStop call from another thread is seen by the loop.
   */
  private volatile boolean isStopped = false;

  // in milliseconds, or -1
  private long lastRun = -1;

  /**
   * Guarded by its own monitor; callReceivers copies it before calling out.
   */
  private ArrayList<TestResultRealtimeSamplingGranularityInterface>
             registeredReceiverList = new ArrayList<TestResultRealtimeSamplingGranularityInterface>();


  /**
   *  CONSTRUCTOR: will not start thread
   *
   * @param samplingGranularity   in milliseconds, minimum valid timestamp is TestResultRealtimeSamplingGranularityThread.MIN_VALID_SAMPLING_GRANULARITY ms
   */
  public TestResultRealtimeSamplingGranularityThread(long samplingGranularity, HTTPdLogAdapterInterface log) {
    super();

    // Because the loop polls only every 500 ms, a shorter granularity could not be kept; e.g. 499
    // is rejected here.
    if (samplingGranularity < MIN_VALID_SAMPLING_GRANULARITY) {
      throw new IllegalArgumentException("Sampling granularity of " + samplingGranularity
                                           + " ms too short. Minimum value is "
                                           + MIN_VALID_SAMPLING_GRANULARITY + " ms");
    }

    this.samplingGranularity = samplingGranularity;
    this.log = log;
  }


  public void registerReceiver(TestResultRealtimeSamplingGranularityInterface samplingGranularityInterface) {
    synchronized (registeredReceiverList) {
      registeredReceiverList.add(samplingGranularityInterface);
    }
  }

  public void deregisterReceiver(TestResultRealtimeSamplingGranularityInterface samplingGranularityInterface) {
    synchronized (registeredReceiverList) {
      registeredReceiverList.remove(samplingGranularityInterface);
    }
  }

  /**
   * Takes effect at the next loop check, after the current sleep, so the thread may run up to
   * about 500 ms more; interrupt() ends the sleep at once.
   */
  public void markStop() {
    isStopped = true;
  }

  @Override
  public void run() {

    log.message(7,
                Thread.currentThread().getName() + " started."
                  + " Sampling granularity = " + samplingGranularity + " ms");

    try {
      while (true) {
        // check if calling thread is interrupted
        if (Thread.currentThread().isInterrupted()) { break; }

        // check if marked for stop
        if (isStopped) { break; }

        // -1 marks the first pass, which ticks immediately and then goes through the loop checks
        // again.
        if (lastRun == -1) {
          lastRun = System.currentTimeMillis();
          callReceivers();
          // first run: loop again without sleeping
          continue;
        }
        else {
          long deltaMillis = System.currentTimeMillis() - lastRun;
          // With granularity 1000, the check about 500 ms after a tick is skipped and the one at
          // about 1000 ms fires. Actual spacing can stretch toward granularity plus 500 ms plus
          // the time receivers take.
          if (deltaMillis >= samplingGranularity) {
            lastRun = System.currentTimeMillis();
            callReceivers();
          }
        }

        try {
          Thread.currentThread().sleep(500);
        }
        catch (InterruptedException ie) {
          // An interrupt during sleep clears the interrupt flag, so the loop is left here instead
          // of at the top check.
          break;
        }
      }
    }
    catch (Exception ex) {
      log.message(9, "Internal error in " + Thread.currentThread().getName(), ex);
      return;
    }
    finally {
      // Also runs after the return in the catch block, so the stop message is logged on every
      // exit.
      log.message(7, Thread.currentThread().getName() + " stopped");
    }
  }

  private void callReceivers() {
    // The size is read without the lock and serves only as the initial capacity.
    ArrayList<TestResultRealtimeSamplingGranularityInterface>
               receiverList = new ArrayList<TestResultRealtimeSamplingGranularityInterface>(registeredReceiverList.size());

    // synchronized short-lasting operation to copy all registered objects
    synchronized (registeredReceiverList) {
      // Copying under the lock lets receivers be called without holding it, so register and
      // deregister calls are not blocked by slow receivers.
      for (TestResultRealtimeSamplingGranularityInterface receiver : registeredReceiverList) {
        receiverList.add(receiver);
      }
    }

    // call all receivers
    for (TestResultRealtimeSamplingGranularityInterface receiver : receiverList) {
      try {
        // Each receiver gets its own clock reading, so receivers later in the list may see a
        // slightly later time.
        receiver.receiveSamplingGranularityTimestamp(System.currentTimeMillis());
      }
      catch (Exception ex) {
        // A failing receiver is only logged, and the remaining receivers still get this tick.
        log.message(9,
                    "Receiver implementation error occurred at " + Thread.currentThread().getName(),
                    ex);
      }
    }
  }

}
