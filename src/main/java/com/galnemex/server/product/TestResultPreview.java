/*
 * Checks and previews a stored test result without parsing the whole file. It reads at most the
 * first 16384 bytes as UTF-8 text and finds the magicPattern, useShortNames, testjobProperties and
 * summaryStatistic keys by plain string search, not by a full JSON parse. The magicPattern value
 * must equal TestResult. The two object values are cut out of the text and passed through
 * Json.parse to TestjobProperties and TestResultSummaryStatistic. Each search continues from the
 * previous position, so testjobProperties must come after useShortNames and summaryStatistic after
 * testjobProperties, all inside the fragment.
 */
package com.galnemex.server.product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class TestResultPreview
{
    /**
     * Upper bound of the fragment; a key that starts beyond this offset counts as not found.
     */
    private static final int MAX_READ_BYTES = 16384;
    private TestjobProperties testjobProperties = null;
    private TestResultSummaryStatistic testResultSummaryStatistic = null;







    public TestResultPreview(File testResultFile) throws IOException, TestResultInvalidDataException
    {
        // Read first 16k bytes of testResultFile
        String textFragment;
        try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(testResultFile)))
        {
            byte[] buffer = new byte[MAX_READ_BYTES];
            // A single read call; read returns -1 at end of stream, so an empty file leaves an
            // empty fragment and the first key search throws TestResultInvalidDataException.
            int len = bin.read(buffer);
            if (len < 0)
                len = 0;    // empty file
            textFragment = new String(buffer, 0, len, StandardCharsets.UTF_8);
        }

        // Parse magicPattern
        int pos = textFragment.indexOf("\"magicPattern\"");
        if (pos == -1)
            throw new TestResultInvalidDataException("\"magicPattern\" not found");
        pos = pos + "\"magicPattern\":".length();
        int index = textFragment.indexOf(",", pos);
        if (index == -1)
            throw new TestResultInvalidDataException("End of \"magicPattern\" not found");
        // pos points just past the colon, so for "magicPattern":"TestResult", the +1 and -1 drop
        // the surrounding quotes and leave TestResult; the value must therefore be quoted with no
        // spaces around it.
        String magicPatternValue = textFragment.substring(pos + 1, index - 1);
        if (magicPatternValue.compareTo("TestResult") != 0)
            throw new TestResultInvalidDataException("Invalid \"magicPattern\"");

        // Parse useShortNames
        pos = textFragment.indexOf("\"useShortNames\"");
        if (pos == -1)
            throw new TestResultInvalidDataException("\"useShortNames\" not found");
        pos = pos + "\"useShortNames\":".length();
        index = textFragment.indexOf(",", pos);
        if (index == -1)
            throw new TestResultInvalidDataException("End of \"useShortNames\" not found");
        String useShortNamesValue = textFragment.substring(pos, index);
        // parseBoolean gives true only for the text true in any letter case; any other text,
        // including one with spaces, gives false.
        boolean useShortNames = Boolean.parseBoolean(useShortNamesValue);

        // Parse testjobProperties
        pos = textFragment.indexOf("\"testjobProperties\"", pos);
        if (pos == -1)
            throw new TestResultInvalidDataException("\"testjobProperties\" not found");
        pos = pos + "\"testjobProperties\":".length();
        // The object is taken to end at the first } followed by ," and index + 1 keeps that brace,
        // so Json.parse receives a complete object.
        index = textFragment.indexOf("},\"", pos);
        if (index == -1)
            throw new TestResultInvalidDataException("End of \"testjobProperties\" not found");
        String testjobPropertiesValue = textFragment.substring(pos, index + 1);
        JsonObject testjobPropertiesObject = (JsonObject)Json.parse(testjobPropertiesValue);
        this.testjobProperties = new TestjobProperties(testjobPropertiesObject);
        // The summaryStatistic search starts after the testjobProperties object, so a key of that
        // name inside it is not matched.
        pos = index;

        // Parse summaryStatistic
        pos = textFragment.indexOf("\"summaryStatistic\"", pos);
        if (pos == -1)
            throw new TestResultInvalidDataException("\"summaryStatistic\" not found");
        pos = pos + "\"summaryStatistic\":".length();
        index = textFragment.indexOf("},\"", pos);
        if (index == -1)
            throw new TestResultInvalidDataException("End of \"summaryStatistic\" not found");
        String summaryStatisticValue = textFragment.substring(pos, index + 1);
        JsonObject summaryStatisticObject = (JsonObject)Json.parse(summaryStatisticValue);
        // The flag read above tells the statistic parser which key set, long or short, the summary
        // uses.
        this.testResultSummaryStatistic = new TestResultSummaryStatistic(summaryStatisticObject, useShortNames);
    }



    public TestjobProperties getTestjobProperties()
    {
        return testjobProperties;
    }


    public TestResultSummaryStatistic getTestResultSummaryStatistic()
    {
        return testResultSummaryStatistic;
    }


    /**
     * The argument picks the key style of the output and need not match the style the file was
     * stored in.
     */
    public JsonObject toJsonObject(boolean useShortNames) throws IOException
    {
        JsonObject resultObject = new JsonObject();
        resultObject.add("useShortNames", useShortNames);
        resultObject.add("testjobProperties", testjobProperties.getAsJsonObject());
        resultObject.add("summaryStatistic", testResultSummaryStatistic.toJsonObject(useShortNames));
        return resultObject;
    }
}
