/*
 * Holds one error reported by a simulated user during a test run: identifiers, subject, severity,
 * type, optional log and context, and the time it occurred. Both constructors check the same
 * rules: a user number of at least 1, a non-null subject, a severity that is one of the three
 * constants, and a timestamp other than -1. The log is kept only as GZIP-compressed UTF-8 bytes;
 * setErrorLog compresses it and each read expands it again. JSON output has a summary form with
 * presence flags and a full form that also carries the log and context, each under long or
 * abbreviated keys. Instances sort by timestamp.
 */
package com.galnemex.server.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.IOUtils;

public class TestResultMeasuredError implements Comparable<TestResultMeasuredError>
{
  public final static String ERROR_SEVERITY_WARNING = "warning";
  public final static String ERROR_SEVERITY_ERROR = "error";
  public final static String ERROR_SEVERITY_FATAL = "fatal";

  /**
   * Accepted severities. The check is an exact, case-sensitive match, so null or a differently
   * capitalised word is rejected.
   */
  private final static HashSet<String> validErrorSeveritySet = new HashSet<String>(Arrays.asList(ERROR_SEVERITY_WARNING, ERROR_SEVERITY_ERROR, ERROR_SEVERITY_FATAL));


  private long uniqueErrorId;
  private long statisticId;
  private int simulatedUserNo;
  private long occurredOnUserLoopNo;
  private String errorSubject;
  private String errorSeverity;
  private String errorType;
  /**
   * Null means no log; hasErrorLog and the JSON presence flags test exactly this.
   */
  private byte[] errorLogGZIP; // GZIP-compressed error log
  private String errorContext;
  private long timestamp;


  /**
   * Fields get their defaults first, then the arguments are checked before any of them is stored.
   * errorType, the log and the context keep their defaults until their setters are called.
   */
  public TestResultMeasuredError(long uniqueErrorId, long statisticId, int simulatedUserNo, long occurredOnUserLoopNo, String errorSubject, String errorSeverity, long timestamp) throws TestResultInvalidDataException
  {
    super();

    this.uniqueErrorId = -1;
    this.statisticId = -1;
    this.simulatedUserNo = -1;
    this.occurredOnUserLoopNo = -1;
    this.errorSubject = "";
    this.errorSeverity = "";
    this.errorType = "";
    this.errorLogGZIP = null;
    this.errorContext = "";
    this.timestamp = -1;

    // Checks
    if (simulatedUserNo < 1)
    {
      throw new TestResultInvalidDataException("Invalid simulated user number (1..n)");
    } // if
    if (errorSubject == null)
    {
      throw new TestResultInvalidDataException("Error Subject is null");
    } // if
    if (validErrorSeveritySet.contains(errorSeverity) == false)
    {
      throw new TestResultInvalidDataException("Invalid value for Error Severity");
    } // if
    // Only -1 is rejected as a timestamp; other negative values pass.
    if (timestamp == -1)
    {
      throw new TestResultInvalidDataException("Invalid Time Stamp of Error");
    } // if

    this.uniqueErrorId = uniqueErrorId;
    this.statisticId = statisticId;
    this.simulatedUserNo = simulatedUserNo;
    this.occurredOnUserLoopNo = occurredOnUserLoopNo;

    this.errorSubject = errorSubject;
    this.errorSeverity = errorSeverity;
    // errorLogGZIP is null at this stage
    // errorContext is empty at this stage (default)
    this.timestamp = timestamp;
  } // TestResultMeasuredError()


  /**
   * Reads an object made by toJsonObject or toFullJsonObject with the same useShortNames flag.
   * Missing keys fall back to -1 or empty strings, which the checks at the end reject for user
   * number, severity and timestamp.
   */
  public TestResultMeasuredError(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException, IOException
  {
    super();

    this.uniqueErrorId = -1;
    this.statisticId = -1;
    this.simulatedUserNo = -1;
    this.occurredOnUserLoopNo = -1;
    this.errorSubject = "";
    this.errorSeverity = "";
    this.errorType = "";
    this.errorLogGZIP = null;
    this.errorContext = "";
    this.timestamp = -1;

    // Read properties
    if (useShortNames == false)
    {
      this.uniqueErrorId = statisticObject.getLong("uniqueErrorId", -1);
      this.statisticId = statisticObject.getLong("statisticId", -1);
      this.simulatedUserNo = statisticObject.getInt("simulatedUserNo", -1);
      this.occurredOnUserLoopNo = statisticObject.getLong("occurredOnUserLoopNo", -1);
      this.errorSubject = statisticObject.getString("errorSubject", "");
      this.errorSeverity = statisticObject.getString("errorSeverity", "");
      this.errorType = statisticObject.getString("errorType", "");
      boolean hasErrorLog = statisticObject.getBoolean("hasErrorLog", false);
      // The log text is read only when the flag is set, and it is compressed again through
      // setErrorLog. A summary object with the flag but without the text gives an empty log here,
      // which still counts as present.
      if (hasErrorLog == true)
      {
        String errorLog = statisticObject.getString("errorLog", "");
        setErrorLog(errorLog);
      } // if
      boolean hasErrorContext = statisticObject.getBoolean("hasErrorContext", false);
      // The context is read only when its flag is set, otherwise it stays an empty string.
      if (hasErrorContext == true)
      {
        this.errorContext = statisticObject.getString("errorContext", "");
      } // if
      this.timestamp = statisticObject.getLong("timestamp", -1);
    }
    else
    {
      this.uniqueErrorId = statisticObject.getLong("eID", -1);
      this.statisticId = statisticObject.getLong("sID", -1);
      this.simulatedUserNo = statisticObject.getInt("usN", -1);
      this.occurredOnUserLoopNo = statisticObject.getLong("loN", -1);
      this.errorSubject = statisticObject.getString("eSU", "");
      this.errorSeverity = statisticObject.getString("eSE", "");
      this.errorType = statisticObject.getString("eTY", "");
      boolean hasErrorLog = statisticObject.getBoolean("hEL", false);
      if (hasErrorLog == true)
      {
        String errorLog = statisticObject.getString("EL", "");
        setErrorLog(errorLog);
      } // if
      boolean hasErrorContext = statisticObject.getBoolean("hEC", false);
      if (hasErrorContext == true)
      {
        this.errorContext = statisticObject.getString("EC", "");
      } // if
      this.timestamp = statisticObject.getLong("tim", -1);
    } // if

    // Checks
    if (this.simulatedUserNo < 1)
    {
      throw new TestResultInvalidDataException("Invalid simulated user number (1..n)");
    } // if
    if (this.errorSubject == null)
    {
      throw new TestResultInvalidDataException("Error Subject is null");
    } // if
    if (validErrorSeveritySet.contains(this.errorSeverity) == false)
    {
      throw new TestResultInvalidDataException("Invalid value for Error Severity");
    } // if
    if (this.timestamp == -1)
    {
      throw new TestResultInvalidDataException("Invalid Time Stamp of Error");
    } // if
  } // TestResultMeasuredError()


  /**
   * Rejects null so errorType stays non-null for serialisation; an empty string is accepted.
   */
  public void setErrorType(String errorType) throws TestResultInvalidDataException
  {
    if (errorType == null)
    {
      throw new TestResultInvalidDataException("Error Type is null");
    } // if

    this.errorType = errorType;
  } // setErrorType()


  /**
   * Compresses the text as UTF-8 into a new byte array that replaces any earlier log. The field is
   * assigned only after success, so if writing fails the old log is kept.
   */
  public void setErrorLog(String errorLog) throws IOException
  {
    // Compress errorLog
    ByteArrayOutputStream bout = null;
    GZIPOutputStream gzipOutputStream = null;
    try
    {
      bout = new ByteArrayOutputStream(4096);
      gzipOutputStream = new GZIPOutputStream(bout);
      IOUtils.write(errorLog, gzipOutputStream, StandardCharsets.UTF_8);
      // The GZIP stream must be closed before toByteArray so its remaining data and trailer reach
      // the buffer. The variable is then cleared so the finally block does not close it a second
      // time.
      gzipOutputStream.close();
      gzipOutputStream = null;
      //
      this.errorLogGZIP = bout.toByteArray();
    }
    finally
    {
      if (gzipOutputStream != null)
      {
        gzipOutputStream.close();
      } // if
      if (bout != null)
      {
        bout.close();
      } // if
    } // try
  } // setErrorLog()


  /**
   * Stored without any check; the JSON methods treat an empty string as no context.
   */
  public void setErrorContext(String errorContext)
  {
    // Error Context needs not to be checked (can be empty string)
    this.errorContext = errorContext;
  } // setErrorContext()


  public long getUniqueErrorId()
  {
    return this.uniqueErrorId;
  } // getUniqueErrorId()


  public long getStatisticId()
  {
    return this.statisticId;
  } // getStatisticId()


  public int getSimulatedUserNo()
  {
    return this.simulatedUserNo;
  } // getSimulatedUserNo()


  public long getOccurredOnUserLoopNo()
  {
    return this.occurredOnUserLoopNo;
  } // getOccurredOnUserLoopNo()


  public String getErrorSubject()
  {
    return this.errorSubject;
  } // getErrorSubject()


  public String getErrorSeverity()
  {
    return this.errorSeverity;
  } // getErrorSeverity()


  public String getErrorType()
  {
    return this.errorType;
  } // getErrorType()


  public boolean hasErrorLog()
  {
    return this.errorLogGZIP != null;
  } // hasErrorLog()


  /**
   * Returns null when no log is stored. Otherwise it decompresses the bytes as UTF-8 on every
   * call.
   */
  public String getErrorLog() throws IOException
  {
    if (this.errorLogGZIP == null)
    {
      return null;
    } // if

    // Uncompress errorLog
    ByteArrayInputStream bin = null;
    GZIPInputStream gzipInputStream = null;
    try
    {
      bin = new ByteArrayInputStream(this.errorLogGZIP);
      gzipInputStream = new GZIPInputStream(bin);
      return IOUtils.toString(gzipInputStream, StandardCharsets.UTF_8);
    }
    finally
    {
      if (gzipInputStream != null)
      {
        gzipInputStream.close();
      } // if
      if (bin != null)
      {
        bin.close();
      } // if
    } // try
  } // getErrorLog()


  /**
   * Returns the stored compressed array itself, or null when no log exists.
   */
  public byte[] getErrorLogGZIP()
  {
    return this.errorLogGZIP;
  } // getErrorLogGZIP()


  public String getErrorContext()
  {
    return this.errorContext;
  } // getErrorContext()


  public long getTimestamp()
  {
    return this.timestamp;
  } // getTimestamp()


  /**
   * Summary form: the log and context are replaced by boolean presence flags. toFullJsonObject
   * adds the content itself.
   */
  public JsonObject toJsonObject(boolean useShortNames)
  {
    JsonObject jsonObject = new JsonObject();

    if (useShortNames == false)
    {
      jsonObject.add("uniqueErrorId", this.uniqueErrorId);
      jsonObject.add("statisticId", this.statisticId);
      jsonObject.add("simulatedUserNo", this.simulatedUserNo);
      jsonObject.add("occurredOnUserLoopNo", this.occurredOnUserLoopNo);
      jsonObject.add("errorSubject", this.errorSubject);
      jsonObject.add("errorSeverity", this.errorSeverity);
      jsonObject.add("errorType", this.errorType);
      jsonObject.add("timestamp", this.timestamp);
      jsonObject.add("hasErrorLog", this.errorLogGZIP != null);
      jsonObject.add("hasErrorContext", this.errorContext.length() > 0);
    }
    else
    {
      // Provide json object entries with short names
      jsonObject.add("eID", this.uniqueErrorId);
      jsonObject.add("sID", this.statisticId);
      jsonObject.add("usN", this.simulatedUserNo);
      jsonObject.add("loN", this.occurredOnUserLoopNo);
      jsonObject.add("eSU", this.errorSubject);
      jsonObject.add("eSE", this.errorSeverity);
      jsonObject.add("eTY", this.errorType);
      jsonObject.add("tim", this.timestamp);
      jsonObject.add("hEL", this.errorLogGZIP != null);
      jsonObject.add("hEC", this.errorContext.length() > 0);
    } // if

    return jsonObject;
  } // toJsonObject()


  /**
   * Adds the decompressed log and the context to the summary form, under the keys the JSON
   * constructor reads when the presence flags are set.
   */
  public JsonObject toFullJsonObject(boolean useShortNames) throws IOException
  {
    JsonObject jsonObject = toJsonObject(useShortNames);

    // Add error log and error context
    if (useShortNames == false)
    {
      if (this.errorLogGZIP != null)
      {
        jsonObject.add("errorLog", getErrorLog());
      } // if
      if (this.errorContext.length() > 0)
      {
        jsonObject.add("errorContext", this.errorContext);
      } // if
    }
    else
    {
      // Provide json object entries with short names
      if (this.errorLogGZIP != null)
      {
        jsonObject.add("EL", getErrorLog());
      } // if
      if (this.errorContext.length() > 0)
      {
        jsonObject.add("EC", this.errorContext);
      } // if
    } // if

    return jsonObject;
  } // toFullJsonObject()


  /**
   * Prints every field to standard output, showing the log decompressed rather than as bytes.
   */
  public void dump() throws IOException
  {
    System.out.println("uniqueErrorId = " + this.uniqueErrorId);
    System.out.println("statisticId = " + this.statisticId);
    System.out.println("simulatedUserNo = " + this.simulatedUserNo);
    System.out.println("occurredOnUserLoopNo = " + this.occurredOnUserLoopNo);
    System.out.println("errorSubject = " + this.errorSubject);
    System.out.println("errorSeverity = " + this.errorSeverity);
    System.out.println("errorType = " + this.errorType);
    System.out.println("errorContext = " + this.errorContext);
    System.out.println("timestamp = " + this.timestamp);

    if (this.errorLogGZIP == null)
    {
      System.out.println("errorLogGZIP = null");
    }
    else
    {
      System.out.println("errorLogGZIP = " + getErrorLog());
    } // if
  } // dump()


  /**
   * Long.compare orders by timestamp without the overflow a subtraction could cause; errors with
   * equal timestamps compare as equal.
   */
  @Override
  public int compareTo(TestResultMeasuredError otherInstance)
  {
    // Allow sorting based on time stamp
    return Long.compare(this.timestamp, otherInstance.timestamp);
  } // compareTo()

} // class TestResultMeasuredError
