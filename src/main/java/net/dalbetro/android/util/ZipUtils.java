/*
 * Writes a zip from chosen files of one directory, extracts a zip into a directory, and checks
 * that a zip reads end to end. All three let try-with-resources close streams and zip files on
 * every path. extract and isValidZip turn any IOException into false, while compress lets it reach
 * the caller.
 */
package net.dalbetro.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtils {

    /**
     * Writes the named files of sourceDir into a new zip file at zipPath, each under its own name.
     */
    public static void compress(String sourceDir, String[] fileNames, String zipPath) throws IOException {
        // An existing file at zipPath is overwritten; if a source file is missing, the exception
        // leaves a partial zip behind.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String fileName : fileNames) {
                out.putNextEntry(new ZipEntry(fileName));
                try (InputStream in = new FileInputStream(new File(sourceDir, fileName))) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts every file of the zip into destDir. Returns false when the zip cannot be read or an
     * entry would land outside destDir.
     */
    public static boolean extract(String zipPath, String destDir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The trailing separator stops a sibling such as dest2 from passing the prefix test
            // for dest.
            String destPath = new File(destDir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                // Canonical paths resolve .. and links, so an entry named ../x fails here. Files
                // extracted before it stay on disk.
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // mkdirs results are not checked. A directory that could not be made shows up
                    // as an IOException when the file is opened, and that returns false.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the file is a zip whose entries can all be read.
     */
    public static boolean isValidZip(String zipPath) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    // Reading every byte makes decompression and checksum errors surface as
                    // ZipException, which is an IOException. So a zip whose directory opens but
                    // whose data is broken is reported false.
                    IOUtils.toByteArray(in);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
