/*
 * Common reply fields: a success flag, and a message that is shown when the flag is false.
 */
package com.fensatra.appstore.feedback.base;

public class BaseFeedback {
    public boolean status;
    public String message;
}
