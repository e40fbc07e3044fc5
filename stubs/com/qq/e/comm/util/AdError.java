// Stand-in for GDT's ad error: a code and a message.
package com.qq.e.comm.util;

public class AdError {
    /**
     * GDT's AdError gives these values through getErrorCode and getErrorMsg.
     */
    public final int code;
    public final String msg;

    public AdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
