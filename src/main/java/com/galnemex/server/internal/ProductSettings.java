package com.galnemex.server.internal;

/**
 * GALNEMEX Product Settings
 */
public class ProductSettings {
  // Product name, version and release date
  public static final String PRODUCT_NAME = "GALNEMEX";
  public static final String PRODUCT_VERSION = "4.3.23";
  public static final String PRODUCT_RELEASE_DATE = "24 Oct 2021";

  // Minimum required MeasuringAgent version
  public static final String MIN_REQUIRED_MEASURING_AGENT_PRODUCT_VERSION = "3.9.32";

  // Fixed DB entries
  public static final String ADMIN_ACCOUNTS_DB_NICKNAME = "AdminAccountsDB";
  public static final String ADMIN_ACCOUNTS_DB_FILENAME = "AdminAccounts.db";
  
  public static final String USERS_DB_NICKNAME = "UsersDB";
  public static final String USERS_DB_FILENAME = "Users.db";
  
  public static final String OPERATIONS_DB_NICKNAME = "OperationsDB";
  public static final String OPERATIONS_DB_FILENAME = "Operations.db";

  // Email subject
  public static final String SECURITY_ALERT_EMAIL_SUBJECT_PREFIX = PRODUCT_NAME+" Security Alert";

  // Login/Logout for authenticated (logged in) users
  public static final int    AUTH_USER_MIN_PASSWORD_LENGTH = 8;
  public static final int    AUTH_USER_MAX_PASSWORD_LENGTH = 128;
  public static final long   FORGOT_PASSWORD_UNLOCK_MAX_TIME = 15;

  // SessionAttribute
  public static final String AUTH_ADMIN_USER_ID_KEY = "GALNEMEX_AuthAdminUserId";
  public static final String AUTH_USER_ID_KEY = "GALNEMEX_AuthUserId";

  // Max length
  public static final int MAX_NICKNAME_LENGTH          = 15;
  public static final int MAX_FIRST_NAME_LENGTH        = 30;
  public static final int MAX_LAST_NAME_LENGTH         = 40;
  public static final int MAX_EMAIL_LENGTH             = 60;
  public static final int MAX_SMS_PHONE_LENGTH         = 20;
  public static final int MAX_PROJECT_NAME_LENGTH      = 64;
  public static final int MAX_TESTPLAN_NAME_LENGTH     = 64;
  public static final int MAX_RELATIVE_PATH_LENGTH      = 512;
  public static final int MAX_FILE_OR_DIRECTORY_NAME_LENGTH      = 128;
  public static final int MAX_VARIABLE_NAME_LENGTH      = 128;


  /**
   * Compares product versions.
   * 
   * @param versionA "xxx.yyy.zzz" (major, minor, patch)
   * @param versionB dito
   *  
   * @return  -1 if A < B
   *           0 if A = B
   *          +1 if A > B
   */
  static public int compareProductVersion(String versionA, String versionB) {
    // A
    String[] partsA = versionA.split("\\.");
    // Needs at least three dot-separated numeric parts. Fewer throws
    // ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException, and extra parts are
    // ignored.
    int majorNumberA = Integer.valueOf(partsA[0]);
    int minorNumberA = Integer.valueOf(partsA[1]);
    int patchNumberA = Integer.valueOf(partsA[2]);
    
    // Packs the version into one int, e.g. "4.3.23" gives 4003023. Minor and patch must stay below
    // 1000, or "1.1000.0" equals "2.0.0". Major must stay below 2148 to fit in an int.
    Integer intA = (majorNumberA*1000000) + (minorNumberA*1000) + patchNumberA;

    // B
    String[] partsB = versionB.split("\\.");
    int majorNumberB = Integer.valueOf(partsB[0]);
    int minorNumberB = Integer.valueOf(partsB[1]);
    int patchNumberB = Integer.valueOf(partsB[2]);
    
    Integer intB = (majorNumberB*1000000) + (minorNumberB*1000) + patchNumberB;
    
    return intA.compareTo(intB);
  }

  /**
   * Checks if the given product (usually the loaded product version) is equal or newer 
   *
   * @param loadedProductVersion "xxx.yyy.zzz" product version
   * @param specificProductVersion dito
   * @return  true if equal or newer
   *          false if the specific product version is newer than the loaded product version
   **/
   static public boolean isEqualOrNewerProductVersion(String loadedProductVersion, String specificProductVersion) {
    // Example: "4.3.23" against "3.9.32" compares 4003023 with 3009032, giving true.
    return compareProductVersion(loadedProductVersion, specificProductVersion) >= 0;
  }

}
