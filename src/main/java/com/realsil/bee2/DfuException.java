package com.realsil.bee2;

/**
 * A failed DFU step: the message and the error number reported to the caller.
 */
public class DfuException extends Exception {

    /**
     * The code the caller gets; toString shows it beside the message.
     */
    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public String toString() {
        return "DfuException{" + getMessage() + ", errorNumber=" + errorNumber + "}";
    }
}
