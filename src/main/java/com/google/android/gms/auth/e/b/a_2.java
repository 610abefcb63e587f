/*
 * Declares an empty public interface that has no methods or constants.
 */
package com.google.android.gms.auth.e.b;

public interface a_2 {
}
