// Stand-in for the host's site runtime API (not the real product): an unchecked business failure with a numeric code (-1 when none is given).
package com.melvaza.livesite.common.business;

public class BusinessException extends RuntimeException {
    private final int code;

    public BusinessException(String message) {
        this(-1, message);
    }

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BusinessException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return "BusinessException(" + code + "): " + getMessage();
    }
}
