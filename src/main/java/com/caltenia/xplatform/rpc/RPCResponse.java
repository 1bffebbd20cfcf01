package com.caltenia.xplatform.rpc;

/**
 * The answer to an RPCRequest: the result, or the class and message of the error (errClass null on success).
 */
public class RPCResponse {
    public Object result;
    /**
     * Set together with errMessage. A rawOutput method's result is sent raw only while this stays
     * null.
     */
    public String errClass;
    public String errMessage;
}
