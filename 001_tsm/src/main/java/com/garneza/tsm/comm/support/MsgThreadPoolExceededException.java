/*
 * Exception declared by the execute methods of MsgPriorityThreadPool and MsgSpeedThreadPool. Its
 * three constructors pass the message and cause straight to TsmException.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.base.exception.TsmException;

/**
 * 线程池超限异常
 */
public class MsgThreadPoolExceededException extends TsmException {

    private static final long serialVersionUID = 1L;

    public MsgThreadPoolExceededException(String message, Throwable cause) {
        super(message, cause);
    }

    public MsgThreadPoolExceededException(String message) {
        super(message);
    }

    public MsgThreadPoolExceededException(Throwable cause) {
        super(cause);
    }

}
