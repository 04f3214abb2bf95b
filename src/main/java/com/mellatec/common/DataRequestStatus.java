/*
 * Lists the stages a data request can be in, from idle to complete.
 */
package com.mellatec.common;

public enum DataRequestStatus {
    IDLE, STARTED, SUCCESSFUL, FAILED, COMPLETE
}
