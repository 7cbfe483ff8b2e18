package com.evlerio.remotecontroller.phone.binder;

/**
 * The code of the last error of a request, for whoever reports it.
 */
public class ErrorState {
    private int errorCode;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
