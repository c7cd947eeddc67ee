/*
 * Holds one failed billing step as AdRouterImpl reports it: an ErrorType, the billing client's
 * response code and a message, fixed at construction.
 */
package com.example.ad_lib.sdk.models;

import com.example.ad_lib.sdk.enums.ErrorType;

/** A failed billing step: what failed, the billing client's response code and its message. */
public class BillingResponse {
    private final ErrorType errorType;
    private final int responseCode;
    private final String debugMessage;

    public BillingResponse(ErrorType errorType, int responseCode, String debugMessage) {
        this.errorType = errorType;
        this.responseCode = responseCode;
        // A null message is kept as an empty string, so getDebugMessage and toString never show
        // null.
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public ErrorType getErrorType() { return errorType; }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override
    public String toString() { return "BillingResponse(" + errorType + ", " + responseCode + ", " + debugMessage + ")"; }
}
