/*
 * Records a payment failure as a status code, an error code, an optional reference id, a message
 * and an optional cause. Fields are set only in the constructors and read through getters.
 * toString renders the first four as a JSON string, leaving the cause out.
 */
package com.dordenix.aether.plugin.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentError {

    private int mStatusCode;
    private long mErrCode;
    private String mRefId;
    private String mMsg;
    private Throwable mCause;

    public PaymentError(int status, long error, String refId, String msg) {
        mStatusCode = status;
        mErrCode = error;
        mRefId = refId;
        mMsg = msg;
    }

    /**
     * Same as the four-argument constructor but also keeps the cause, which the other constructor
     * leaves null.
     */
    public PaymentError(int status, long error, String refId, String msg, Throwable cause) {
        mStatusCode = status;
        mErrCode = error;
        mRefId = refId;
        mMsg = msg;
        mCause = cause;
    }

    @Override
    public String toString() {
        // "refid" is written only when set. org.json drops a key whose value is null, so a null
        // message leaves out "msg" as well.
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", mStatusCode);
            obj.put("error", mErrCode);
            if (mRefId != null)
                obj.put("refid", mRefId);
            obj.put("msg", mMsg);

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON threw, and falls back to the default Object string.
        return super.toString();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getErrCode() {
        return mErrCode;
    }

    public String getRefId() {
        return mRefId;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * The cause is available only here and never appears in toString.
     */
    public Throwable getCause() {
        return mCause;
    }
}
