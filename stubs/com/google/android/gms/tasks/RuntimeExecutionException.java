/*
 * Stand-in for RuntimeExecutionException of the Google Play services tasks library: what getResult()
 * throws for a failed task. Its host, Google Play services on a device, does not exist here. Own code.
 */
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {

    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
