/*
 * Loads, edits, validates and saves the key/value settings of one test, kept in a properties file
 * inside the test's directory. The constructor reads the file when it is present or starts empty,
 * getters and setters then work on the in-memory Properties, and nothing reaches disk until
 * writeFile. Every access goes through a fixed set of allowed keys, and the script type, executing
 * script and resource file names are checked on the way in. Two list settings are encoded in
 * single strings: resource file names joined by colons, and referenced files as a JSON array.
 * Instances sort by visible test name, or by numeric test id through sortByTestId.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.VerifyBasicInput;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestProperties implements Comparable<TestProperties> {
    public static final String TEST_PROPERTIES_FILE_NAME = ".test.properties";
    
    public static final String SCRIPT_TYPE_POWERSHELL_CORE_6 = "PowerShellCore6";
    public static final String SCRIPT_TYPE_OPENJDK_8_CLASS = "OpenJDK8Class";
    public static final String SCRIPT_TYPE_OPENJDK_8_JAR = "OpenJDK8Jar";
    public static final String SCRIPT_TYPE_OPENJDK_11_CLASS = "OpenJDK11Class";
    public static final String SCRIPT_TYPE_OPENJDK_11_JAR = "OpenJDK11Jar";
    public static final String SCRIPT_TYPE_BASH_SHELL = "BashShell";

    public static final String KEY_PRODUCT_VERSION = "productVersion";
    public static final String KEY_TEST_ID = "testId";
    public static final String KEY_CREATE_TIME_STAMP = "createTimeStamp";
    public static final String KEY_DEFINED_FROM_PROJECT_ID = "definedFromProjectId";
    public static final String KEY_DEFINED_FROM_TESTPLAN_ID = "definedFromTestplanId";
    public static final String KEY_VISIBLE_TEST_NAME = "visibleTestName";
    public static final String KEY_TEST_DESCRIPTION = "testDescription";
    public static final String KEY_SCRIPT_TYPE = "scriptType";
    public static final String KEY_EXECUTING_SCRIPT = "executingScript";
    public static final String KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST = "executingScriptResourceFileList";
    public static final String EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR = ":";
    public static final String KEY_REFERENCED_RESOURCE_FILES_LIST = "referencedResourceFilesList";

    /**
     * Values accepted for the script type key; setProperty rejects any other string, and
     * scriptTypeToVisibleText maps each of these to display text.
     */
    public static final HashSet<String> validScriptTypeSet = new HashSet<>(Arrays.asList(
            SCRIPT_TYPE_POWERSHELL_CORE_6,
            SCRIPT_TYPE_OPENJDK_8_CLASS,
            SCRIPT_TYPE_OPENJDK_8_JAR,
            SCRIPT_TYPE_OPENJDK_11_CLASS,
            SCRIPT_TYPE_OPENJDK_11_JAR,
            SCRIPT_TYPE_BASH_SHELL
        ));
    
    /**
     * Only these keys may be read or written, and checkValidKey throws for any other.
     * getAsJsonObject and dumpToStdout walk this set, so their key order follows HashSet iteration
     * rather than this list.
     */
    private static final HashSet<String> validKeySet = new HashSet<>(Arrays.asList(
            KEY_PRODUCT_VERSION,
            KEY_TEST_ID,
            KEY_CREATE_TIME_STAMP,
            KEY_DEFINED_FROM_PROJECT_ID,
            KEY_DEFINED_FROM_TESTPLAN_ID,
            KEY_VISIBLE_TEST_NAME,
            KEY_TEST_DESCRIPTION,
            KEY_SCRIPT_TYPE,
            KEY_EXECUTING_SCRIPT,
            KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST,
            KEY_REFERENCED_RESOURCE_FILES_LIST
        ));
    
    private File testDirectory;
    private File testPropertyFile;
    /**
     * True when the file was found at construction or has since been written by writeFile.
     */
    private boolean fileExists = false;
    private Properties testProperties = null;
    

    public TestProperties(final File testDirectory) throws IOException {
        super();

        this.testDirectory = testDirectory;

        // The file name is fixed, so each test directory holds at most one such file.
        testPropertyFile = new File(testDirectory.getPath() + File.separator + TEST_PROPERTIES_FILE_NAME);

        if (testPropertyFile.exists()) {
            // Existing file:
            FileReader fr = null;
            
            // The reader is closed in finally even if load fails; a load error propagates as
            // IOException and no instance is produced.
            try {
                fr = new FileReader(testPropertyFile);
                testProperties = new Properties();
                testProperties.load(fr);
            }
            finally {
                if (fr != null) {
                    fr.close();
                }
            }
            
            fileExists = true;
        }
        else {
            // New file:
            testProperties = new Properties();
            fileExists = false;
        }
    }

    public File getTestDirectory() {
        return testDirectory;
    }
    
    public boolean fileExists() {
        return fileExists;
    }

    public File getTestPropertyFile() {
        return testPropertyFile;
    }
    
    /**
     * An unknown key throws instead of returning false.
     */
    public boolean containsKey(final String key) throws IllegalArgumentException {
        checkValidKey(key);
        return testProperties.containsKey(key);
    }
    
    public String getProperty(final String key) throws IllegalArgumentException {
        checkValidKey(key);
        return testProperties.getProperty(key);
    }
    
    public String getProperty(final String key, final String defaultValue) throws IllegalArgumentException {
        checkValidKey(key);
        return testProperties.getProperty(key, defaultValue);
    }

    /**
     * Returns the default only when the key is absent; a present but non-numeric value such as
     * "abc" throws NumberFormatException.
     */
    public int getPropertyAsInt(final String key, final int defaultValue) throws IllegalArgumentException, NumberFormatException {
        checkValidKey(key);
        final String p = testProperties.getProperty(key);

        if (p == null) {
            return defaultValue;
        }
        else {
            return Integer.valueOf(p);
        }
    }

    public long getPropertyAsLong(final String key, final long defaultValue) throws IllegalArgumentException, NumberFormatException {
        checkValidKey(key);
        final String p = testProperties.getProperty(key);

        if (p == null) {
            return defaultValue;
        }
        else {
            return Long.valueOf(p);
        }
    }
    
    /**
     * Splits the stored string on colons, trims each part and drops empty ones, so "
     * b.txt:A.txt::" yields [A.txt, b.txt] after case-insensitive sorting. Any invalid name
     * throws, and a missing key gives an empty list.
     */
    public List<String> getExecutingScriptResourceFileList() {
        final String allResourceFiles = getProperty(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, "");
        final ArrayList<String> resultList = new ArrayList<>();
        final StringTokenizer strtok = new StringTokenizer(allResourceFiles, EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR);
        
        while (strtok.hasMoreTokens()) {
            final String token = strtok.nextToken().trim();
            
            if (token.length() > 0) {
                if (VerifyBasicInput.verifyFileOrDirectoryName(token) == false) {
                    throw new IllegalArgumentException("Illegal file name: " + token);
                }
                
                resultList.add(token);
            }
        }
        
        // Case-insensitive sorting:
        resultList.sort(String.CASE_INSENSITIVE_ORDER);
        
        return resultList;
    }

    /**
     * Duplicates are removed by exact string match, so "a.txt" and "A.txt" both survive. The names
     * are then sorted case-insensitively, validated and joined with colons. Validation runs before
     * anything is stored, so one bad name leaves the old value in place; an empty list stores an
     * empty string.
     */
    public void setExecutingScriptResourceFileList(final List<String> resourceFileList) {
        // Using a set to remove duplicates:
        final HashSet<String> resourceFileSet = new HashSet<>(resourceFileList);
        // Case-insensitive sorting:
        final ArrayList<String> arrayList = new ArrayList<>(resourceFileSet);
        arrayList.sort(String.CASE_INSENSITIVE_ORDER);
        
        final StringBuilder sb = new StringBuilder();

        for (final String resourceFile: arrayList) {
            if (VerifyBasicInput.verifyFileOrDirectoryName(resourceFile) == false) {
                throw new IllegalArgumentException("Illegal file name: " + resourceFile);
            }
            
            if (sb.length() > 0) {
                sb.append(EXECUTING_SCRIPT_RESOURCE_FILE_SEPARATOR);
            }
            
            sb.append(resourceFile);
        }

        setProperty(KEY_EXECUTING_SCRIPT_RESOURCE_FILE_LIST, sb.toString());
    }
    
    /**
     * Serializes each entry with long key names and stores the array text directly, bypassing
     * setProperty's checks, though the key is in the allowed set anyway. An empty list stores
     * "[]".
     */
    public void setPropertyReferencedResourceFilesList(final List<TestPropertiesReferencedResourceFile> referencedResourceFilesList) {
        final JsonArray jsonArray = new JsonArray();
            
        for (final TestPropertiesReferencedResourceFile referencedResourceFile : referencedResourceFilesList) {
            jsonArray.add(referencedResourceFile.toJsonObject(false));
        }
        
        testProperties.setProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, jsonArray.toString());
    }

    /**
     * An absent key reads as an empty array; stored text that is not a JSON array of objects makes
     * parsing throw.
     */
    public List<TestPropertiesReferencedResourceFile> getPropertyReferencedResourceFilesList() {
        final ArrayList<TestPropertiesReferencedResourceFile> resultList = new ArrayList<>();
        final String jsonInput = testProperties.getProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, "[]");
        final JsonArray jsonArray = Json.parse(jsonInput).asArray();

        for (final JsonValue jsonValue : jsonArray) {
            final JsonObject jsonObject = jsonValue.asObject();
            final TestPropertiesReferencedResourceFile referencedResourceFile = new TestPropertiesReferencedResourceFile(jsonObject);
            
            resultList.add(referencedResourceFile);
        }
        
        return resultList;
    }

    /**
     * The key check comes first, then null rejection, then value checks for the two keys that have
     * rules; all other allowed keys accept any non-null string.
     */
    public void setProperty(final String key, final String value) throws IllegalArgumentException {
        checkValidKey(key);
         
        if (value == null) {
            throw new IllegalArgumentException("Property value is null");
        }
        
        if (key.compareTo(KEY_SCRIPT_TYPE) == 0) {
            checkValidScriptType(value);
        }
        
        if (key.compareTo(KEY_EXECUTING_SCRIPT) == 0) {
            checkValidExecutingScript(value);
        }

        testProperties.setProperty(key, value);
    }
    
    /**
     * Stamps the product version on every save, so the stored version is the one that last wrote
     * the file, not the one that created it.
     */
    public void writeFile() throws IOException {
        setProperty(KEY_PRODUCT_VERSION, "4.3.23");

        FileWriter fw = null;

        try {
            fw = new FileWriter(testPropertyFile);
            testProperties.store(fw, "Test Properties");
            // Set only after store returns, so a failed write leaves the flag unchanged.
            fileExists = true;
        }
        finally {
            if (fw != null) {
                fw.close();
            }
        }
    }

    public JsonObject getAsJsonObject() {
        final JsonObject jsonObject = new JsonObject();
        
        // Every allowed key appears in the output, and absent ones become empty strings, so
        // callers cannot tell a missing value from an empty one.
        for (final String key : validKeySet) {
            // The referenced files value is parsed back into a JSON array so consumers get
            // structured entries instead of a string.
            if (key.compareTo(KEY_REFERENCED_RESOURCE_FILES_LIST) == 0) {
                // Store as JSON array instead of string:
                final String jsonInput = testProperties.getProperty(KEY_REFERENCED_RESOURCE_FILES_LIST, "[]");
                final JsonArray jsonArray = Json.parse(jsonInput).asArray();
                jsonObject.add(key, jsonArray);
            }
            else {
                final String value = testProperties.getProperty(key, "");
                jsonObject.add(key, value);
            }
        }
        
        return jsonObject;
    }

    public static boolean isValidScriptType(final String scriptType) {
        return validScriptTypeSet.contains(scriptType);
    }
    
    /**
     * Unknown types map to "???"; a null argument throws NullPointerException, because a switch on
     * a String needs a non-null value.
     */
    public static String scriptTypeToVisibleText(final String scriptType) {
        switch (scriptType) {
            case SCRIPT_TYPE_POWERSHELL_CORE_6:
                return "PowerShell Core 6";

            case SCRIPT_TYPE_OPENJDK_8_CLASS:
                return "OpenJDK 8 Class";

            case SCRIPT_TYPE_OPENJDK_8_JAR:
                return "OpenJDK 8 JAR";

            case SCRIPT_TYPE_OPENJDK_11_CLASS:
                return "OpenJDK 11 Class";

             case SCRIPT_TYPE_OPENJDK_11_JAR:
                return "OpenJDK 11 JAR";

            case SCRIPT_TYPE_BASH_SHELL:
                return "Bash Shell";

            default:
                return "???";
        }
    }

    /**
     * Prints every allowed key, absent ones as empty, in HashSet iteration order.
     */
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + TestProperties.class.getSimpleName() + " --- vvv ---");

        for (final String key : validKeySet) {
            final String value = testProperties.getProperty(key, "");

            System.out.println(key + "=" + value);
        }

        System.out.println("--- ^^^ --- " + TestProperties.class.getSimpleName() + " --- ^^^ ---");
    }
    
    private static void checkValidScriptType(final String scriptType) {
        if (isValidScriptType(scriptType) == false) {
            throw new IllegalArgumentException("Invalid script type : \"" + scriptType + "\"");
        }
    }
    
    private static void checkValidExecutingScript(final String executingScript) {
        if (VerifyBasicInput.verifyFileOrDirectoryName(executingScript) == false) {
            throw new IllegalArgumentException("Illegal executing script: " + executingScript);
        }
    }
    
    private void checkValidKey(final String key) throws IllegalArgumentException {
        if (validKeySet.contains(key) == false) {
            throw new IllegalArgumentException("Invalid test property key : \"" + key + "\"");
        }
    }

    /**
     * Tests with no visible name compare as the empty string and so sort before named ones.
     */
    public int compareTo(final TestProperties compareTestProperties) {
        // Compare as String, sorting is case insensitive

        final String visibleTestName = getProperty(KEY_VISIBLE_TEST_NAME, "");
        final String visibleTestNameCompareTestProperties = compareTestProperties.getProperty(KEY_VISIBLE_TEST_NAME, "");

        return visibleTestName.compareToIgnoreCase(visibleTestNameCompareTestProperties);
    }

    /**
     * Sorts in place by numeric test id. A missing id counts as -1 and sorts first in ascending
     * order or last when reversed, and a non-numeric id throws NumberFormatException out of the
     * sort.
     */
    public static void sortByTestId(final List<TestProperties> testPropertiesList, final boolean reverseOrder) {
        testPropertiesList.sort(new Comparator<TestProperties>() {
            public int compare(final TestProperties testProperties1, final TestProperties testProperties2) {
                // Reverse order swaps the arguments instead of negating the result.
                if (reverseOrder == true) {
                    return Long.compare(testProperties2.getPropertyAsLong(KEY_TEST_ID, -1), testProperties1.getPropertyAsLong(KEY_TEST_ID, -1));
                }
          
                return Long.compare(testProperties1.getPropertyAsLong(KEY_TEST_ID, -1), testProperties2.getPropertyAsLong(KEY_TEST_ID, -1));
            }
        });
    }
}
