/*
 * Fills a static table once, at class load. Ten int constants of bs.g, each used as a one-based
 * index, are mapped to the case numbers 1 to 10 in an array sized by the length of bs.g.a(). Each
 * store has its own try, so a NoSuchFieldError for one constant leaves only that slot at zero
 * while the rest are still filled.
 */
package com.google.android.gms.internal;

final class ll {
    static final int[] a;

    static {
        a = new int[bs.g.a().length];
        try {
            a[bs.g.g - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[bs.g.a - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            a[bs.g.f - 1] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            a[bs.g.h - 1] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            a[bs.g.b - 1] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            a[bs.g.e - 1] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            a[bs.g.i - 1] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            a[bs.g.j - 1] = 8;
        } catch (NoSuchFieldError e8) {
        }
        try {
            a[bs.g.c - 1] = 9;
        } catch (NoSuchFieldError e9) {
        }
        try {
            a[bs.g.d - 1] = 10;
        } catch (NoSuchFieldError e10) {
        }
    }
}
