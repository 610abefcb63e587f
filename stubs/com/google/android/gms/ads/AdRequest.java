/*
 * Ad stand-in (stubs/): a request for the stand-in AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** No ad was available for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        /**
         * Builds an empty request, whereas the real Builder's request also carries keywords and
         * extras given to it.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
