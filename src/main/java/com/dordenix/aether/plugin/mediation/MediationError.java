package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.plugin.pay.PaymentError;

/**
 * A value describing a failed placement, with the same fields and JSON as PaymentError.
 */
public class MediationError extends PaymentError {

    public MediationError(int status, long error, String refId, String msg) {
        super(status, error, refId, msg);
    }
}
