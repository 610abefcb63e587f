/*
 * Keeps a registry of known codec versions that both directions consult under the class lock.
 * encodeWith refuses a version that is not registered, while decodeText unwraps a prefix only when
 * that version is registered. The static block registers the current version when the class loads.
 * Calling registerCodecs again changes nothing, because the set ignores duplicates.
 */
package net.dalbetro.android.mydiary.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The versioned text encoding of stored secrets and synced text. An encoded text is its codec
 * version, a colon and the payload; version "1" is the Base64 of the UTF-8 bytes. A text without
 * a registered version decodes to itself, so plain and empty values read back unchanged.
 * SecurityStore writes with decodeString and reads with encodeString: the two are inverses, and
 * encodeString never throws.
 */
public final class Codecs
{
    private static final String SEPARATOR = ":";
    private static final String CURRENT_VERSION = "1";
    /**
     * A HashSet, so registering the same version again leaves a single element.
     */
    private static final Set<String> versions = new HashSet<>();

    static {
        // Secrets may be read before the application registers the codecs.
        registerCodecs();
    }

    private Codecs()
    {
    }

    public static synchronized void registerCodecs()
    {
        versions.add(CURRENT_VERSION);
    }

    public static synchronized String encodeWith(String version, String text)
    {
        // Throws rather than produce a prefix that decodeText would not recognise.
        if (!versions.contains(version)) {
            throw new IllegalArgumentException("Unknown codec version: " + version);
        }
        // NO_WRAP keeps the Base64 on one line, so the whole payload after the first colon
        // decodes. Example: version "1" with text "hi" gives "1:aGk=".
        return version + SEPARATOR + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static synchronized String decodeText(String text)
    {
        // Splits at the first colon only, so colons inside the payload do no harm.
        int separator = text.indexOf(SEPARATOR);
        // separator > 0 rejects text with no colon (-1) and text that starts with one (0).
        // Example: "note:abc" has an unregistered prefix and is returned whole, while "1:aGk="
        // becomes "hi".
        if (separator > 0 && versions.contains(text.substring(0, separator))) {
            try {
                return new String(Base64.decode(text.substring(separator + 1), Base64.NO_WRAP), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // Not Base64 after all: the text is plain.
            }
        }
        // Reached for unprefixed text, unknown prefixes and payloads that fail to decode; for
        // instance "1:%%" comes back unchanged.
        return text;
    }

    /**
     * The stored form of a plain value.
     */
    public static String decodeString(String plain)
    {
        // Always uses the current version, which the static block registers, so the version check
        // never throws here.
        return encodeWith(CURRENT_VERSION, plain);
    }

    /**
     * The plain value of a stored form.
     */
    public static String encodeString(String stored)
    {
        return decodeText(stored);
    }
}
