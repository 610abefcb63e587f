package net.dalbetro.android.mydiary.inappbilling.util;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code (an integer) and a
 * message (a string). You can get those by calling getResponse() and getMessage(), respectively. You can also inquire
 * whether the result is a success or a failure by calling isSuccess() or isFailure().
 */
public class IabResult {
    int response;
    String message;

    /**
     * An empty or blank message is replaced by the response description alone; otherwise the
     * description is appended, e.g. "Purchase failed" becomes "Purchase failed (response: ...)".
     */
    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingResponses.getDescription(response);
        } else {
            this.message = message + " (response: " + BillingResponses.getDescription(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Any nonzero response counts as a failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        // 0 is the billing OK response
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
