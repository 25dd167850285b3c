/*
 * Holds an API error's ids, code, message and retry flag, which default to -1, null and false;
 * toString prints only the two ids.
 */
package com.mividex.helpers;

public class BError {
    public final static String INVALID_GRANT = "invalid_grant";

    public int errorId     = -1;
    public int messageId   = -1;
    public String error    = null;
    public String message  = null;
    public boolean retriable = false;

    @Override
    public String toString() {
        return errorId + ": " + messageId;
    }
}
