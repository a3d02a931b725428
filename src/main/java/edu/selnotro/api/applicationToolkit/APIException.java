/*
 * Checked exception that carries a numeric error code beside its message. Zero means success and
 * the negative constants name kinds of failure; the constructor that takes a cause always records
 * ERR_FAILED.
 */
package edu.selnotro.api.applicationToolkit;

public class APIException extends Exception {

    private static final long serialVersionUID = 7716683180985298929L;
    
    public static final int ERR_SUCCEED = 0;
    public static final int ERR_FAILED = -1;
    public static final int ERR_UNSUPPORTED = -2;
    public static final int ERR_BADREQUEST = -3;
    public static final int ERR_ACCESS_DENIED = -4;

    /**
     * Set by the first constructor exactly as given, with no check against the ERR_ constants.
     */
    private int errno;
    private String error;

    public APIException(int errno, String error) {
        super(error);
        this.errno = errno;
        this.error = error;
    }

    public APIException(String error, Throwable t) {
        super(error, t);
        this.errno = ERR_FAILED;
        this.error = error;
    }

    public int getErrno() {
        return errno;
    }

    public String getError() {
        return error;
    }

}
