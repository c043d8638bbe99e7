package com.velterio.skynav.entities;

import java.io.Serializable;

/**
 * Serializable record of one pilot's identity, contact details and briefing-service account
 * fields, with a default flag.
 */
public class Pilot implements Serializable {

    public String UserId;
    public String PilotId;
    public String FirstName;
    public String LastName;
    public String PhoneNumber;
    public String Address;
    public String ConfirmationEmailAddress;
    public String LMFSSUserId;
    public String DuatsUserId;
    public String DuatsPassword;
    public boolean IsDefault;


    public String toString() {
        // Java string concatenation prints a missing name part as the text null.
        return FirstName + " " + LastName;
    }
}
