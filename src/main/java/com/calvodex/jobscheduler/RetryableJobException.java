/*
 * Marks a job failure that the failure handler may requeue instead of deleting.
 */
package com.calvodex.jobscheduler;

public class RetryableJobException extends Exception {
    
    public RetryableJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
