/*
 * MIME type strings for intents; PLAIN_TEXT, TEXT_PLAIN and TEXT hold the same value.
 */
package net.dalbetro.android.util;

public final class MimeTypes {
    public static final String PLAIN_TEXT = "text/plain";
    public static final String TEXT_PLAIN = PLAIN_TEXT;
    public static final String TEXT = PLAIN_TEXT;
    public static final String HTML = "text/html";
    public static final String PDF = "application/pdf";
}
