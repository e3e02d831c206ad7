/*
 * Runtime exception for the distributed lock that carries an integer error code alongside the
 * usual message and cause.
 */
package com.norlaro.lock.core;

/**
 * 
 * Title:LockException<br>
 * Description:分布式锁异常<br>
 */
public class LockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    // 错误码
    private final int code;

    public LockException(int code, String message) {
        super(message);
        this.code = code;
    }

    public LockException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public LockException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The code is set once in the constructor and has no setter, so callers can branch on it after
     * catching the exception.
     */
    public int getCode() {
        return code;
    }

}
