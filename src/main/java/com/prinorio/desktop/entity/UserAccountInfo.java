/*
 * Read-only snapshot of a user account. It holds identity and contact details, a blocked flag,
 * timestamps kept as long values, and the price plan's id and title. Every field is set once by
 * the constructor and exposed only through getters, so reflecting a changed account means building
 * a new object.
 */
package com.prinorio.desktop.entity;

public class UserAccountInfo
{
    private long userId;
    private String nickname;
    private String firstName;
    private String lastName;
    private String primaryEmail;
    private String primarySMSPhone;
    private String secondaryEmail;
    private String secondarySMSPhone;
    /**
     * Holds whatever the caller passed; nothing here changes it later.
     */
    private boolean accountBlocked;
    /**
     * Held as a raw long with no unit or conversion applied here; the same goes for lastLoginTime
     * and accountExpiresTime.
     */
    private long accountCreateTime;
    private long lastLoginTime;
    private String lastLoginIP;
    private long pricePlanId;
    private long accountExpiresTime;
    private String pricePlanTitle;

    /**
     * Takes fifteen positional arguments, and several neighbouring ones are long:
     * accountCreateTime and lastLoginTime, then pricePlanId and accountExpiresTime. Swapping any
     * of these still compiles, so only the argument order keeps them apart.
     */
    public UserAccountInfo (long userId, String nickname, String firstName, String lastName, String primaryEmail,
                            String primarySMSPhone, String secondaryEmail, String secondarySMSPhone, boolean accountBlocked,
                            long accountCreateTime, long lastLoginTime, String lastLoginIP, long pricePlanId,
                            long accountExpiresTime, String pricePlanTitle)
    {
        this.userId = userId;
        this.nickname = nickname;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primaryEmail = primaryEmail;
        this.primarySMSPhone = primarySMSPhone;
        this.secondaryEmail = secondaryEmail;
        this.secondarySMSPhone = secondarySMSPhone;
        this.accountBlocked = accountBlocked;
        this.accountCreateTime = accountCreateTime;
        this.lastLoginTime = lastLoginTime;
        this.lastLoginIP = lastLoginIP;
        this.pricePlanId = pricePlanId;
        this.accountExpiresTime = accountExpiresTime;
        this.pricePlanTitle = pricePlanTitle;
    }

    public long getUserId ()
    {
        return userId;
    }

    public String getNickname ()
    {
        return nickname;
    }

    public String getFirstName ()
    {
        return firstName;
    }

    public String getLastName ()
    {
        return lastName;
    }

    public String getPrimaryEmail ()
    {
        return primaryEmail;
    }

    public String getPrimarySMSPhone ()
    {
        return primarySMSPhone;
    }

    public String getSecondaryEmail ()
    {
        return secondaryEmail;
    }

    public String getSecondarySMSPhone ()
    {
        return secondarySMSPhone;
    }

    public boolean isAccountBlocked ()
    {
        return accountBlocked;
    }

    public long getAccountCreateTime ()
    {
        return accountCreateTime;
    }

    public long getLastLoginTime ()
    {
        return lastLoginTime;
    }

    public String getLastLoginIP ()
    {
        return lastLoginIP;
    }

    public long getPricePlanId ()
    {
        return pricePlanId;
    }

    public long getAccountExpiresTime ()
    {
        return accountExpiresTime;
    }

    public String getPricePlanTitle ()
    {
        return pricePlanTitle;
    }

}
