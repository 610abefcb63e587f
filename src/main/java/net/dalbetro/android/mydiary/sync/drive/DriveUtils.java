package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalbetro.android.util.ThreadUtils;
import net.dalbetro.android.util.Logger;

/**
 * Every check below reads a status code through hasStatusCode, so an IOException of any other type
 * answers false.
 */
public final class DriveUtils {
    public static boolean isNotFound(IOException error) {
        return hasStatusCode(error, HttpURLConnection.HTTP_NOT_FOUND);
    }

    public static boolean isUnauthorized(IOException error) {
        return hasStatusCode(error, HttpURLConnection.HTTP_UNAUTHORIZED);
    }

    public static boolean isForbidden(IOException error) {
        return hasStatusCode(error, HttpURLConnection.HTTP_FORBIDDEN);
    }

    public static boolean isRateLimited(IOException error) {
        // 429 is the standard HTTP status for too many requests, and HttpURLConnection has no
        // constant for it.
        return hasStatusCode(error, 429);
    }

    public static String downloadFile(
        Context context,
        b.a.b.b.a.a_2 driveService,
        b.a.b.b.a.c.a_2 driveFile,
        int retryCount
    ) throws IOException {
        // A type-s error other than 404 waits 3 s and tries again. A 404, any other exception
        // type, or a failure on the last attempt is rethrown at once. With retryCount 3 that is at
        // most 3 attempts and 6 s of waiting. With retryCount of zero or less nothing is tried and
        // "" is returned.
        for (int i = 0; i < retryCount; i++) {
            try {
                return downloadFileContent(driveService, driveFile);
            } catch (IOException e) {
                Logger.error("Error downloading file: " + driveFile.d() + " Exception: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof b.a.b.a.c.s) {
                        if (!isNotFound(e)) {
                            ThreadUtils.sleepQuietly(3 * 1000L);
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return "";
    }

    private static String downloadFileContent(b.a.b.b.a.a_2 driveService, b.a.b.b.a.c.a_2 driveFile)
        throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.downloadFile: %s ", driveFile.g()));

        // A null or empty e() gives "" without any request.
        if (driveFile.e() == null || driveFile.e().length() <= 0) {
            return "";
        }

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            driveService.i().b(driveFile.e()).a(outputStream);

            // Converts the bytes with the platform default charset.
            return outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static List<b.a.b.b.a.c.a_2> listFiles(
        Context context,
        b.a.b.b.a.a_2 driveService,
        String query,
        int retryCount
    ) throws IOException {
        // Unlike download, update and delete, a 404 is retried here too. With retryCount of zero
        // or less the result is null, not an empty list.
        for (int i = 0; i < retryCount; i++) {
            try {
                return listAppDataFiles(driveService, query);
            } catch (IOException e) {
                Logger.error("Error listing files: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof b.a.b.a.c.s) {
                        ThreadUtils.sleepQuietly(3 * 1000L);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return null;
    }

    private static List<b.a.b.b.a.c.a_2> listAppDataFiles(b.a.b.b.a.a_2 driveService, String query)
        throws IOException {
        List<b.a.b.b.a.c.a_2> fileList = new ArrayList<>();

        b.a.b.b.a.a_2.b_2.d fileListRequest = driveService.i().a();
        fileListRequest.d("appDataFolder");
        fileListRequest.c(query);
        fileListRequest.a_6("nextPageToken,files(description,id,modifiedTime,name)");
        // At most 1000 entries are requested per page.
        fileListRequest.a(1000);

        // Results gather across pages. A failure on any page drops the pages already read and
        // rethrows.
        try {
            // Follow the page tokens until every page has been read
            do {
                b.a.b.b.a.c.b_2 fileList2 = fileListRequest.d();
                fileList.addAll(fileList2.d());
                fileListRequest.b(fileList2.e());
            } while (fileListRequest.k() != null && fileListRequest.k().length() > 0);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return fileList;
    }

    public static b.a.b.b.a.c.a_2 createJsonFile(
        Context context,
        b.a.b.b.a.a_2 driveService,
        String description,
        String title,
        String fileContent,
        int retryCount
    ) throws IOException {
        return insertFileWithRetry(
            context, driveService, "application/json", description, title, fileContent, retryCount);
    }

    public static b.a.b.b.a.c.a_2 insertFileWithRetry(
        Context context,
        b.a.b.b.a.a_2 driveService,
        String mimeType,
        String description,
        String title,
        String fileContent,
        Integer retryCount
    ) throws IOException {

        // retryCount is an Integer that gets unboxed, so null throws NullPointerException. A 404
        // is retried like any other type-s error. Zero or fewer attempts return null.
        for (int i = 0; i < retryCount; i++) {
            try {
                return createFile(driveService, mimeType, description, title, fileContent);
            } catch (IOException e) {
                Logger.error("Error inserting file: " + title + ", Excpeption: "  + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof b.a.b.a.c.s) {
                        ThreadUtils.sleepQuietly(3 * 1000L);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return null;
    }

    private static b.a.b.b.a.c.a_2 createFile(
        b.a.b.b.a.a_2 driveService,
        String mimeType,
        String description,
        String title,
        String fileContent
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.createFile: %s, %s", description, title));

        // Nothing reads the existing file; only the fields set here go into the new one.
        b.a.b.b.a.c.a_2 file = new b.a.b.b.a.c.a_2();
        file.c(description);
        file.a(title);
        file.b(mimeType);
        file.a(Collections.singletonList("appDataFolder"));

        try {
            // The content type is fixed here, whatever mimeType says.
            b.a.b.a.c.d mediaContent = b.a.b.a.c.d.a("application/json", fileContent);

            return driveService.i().a(file, mediaContent).d();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static boolean isBadRequest(IOException error) {
        return hasStatusCode(error, HttpURLConnection.HTTP_BAD_REQUEST);
    }

    public static b.a.b.b.a.c.a_2 updateJsonFile(
        Context context,
        b.a.b.b.a.a_2 driveService,
        String driveFileId,
        String description,
        String title,
        String fileContent,
        int retryCount
    ) throws IOException {
        return updateFileWithRetry(context, driveService, driveFileId, "application/json",
            description, title, fileContent, retryCount);
    }

    public static b.a.b.b.a.c.a_2 updateFileWithRetry(
        Context context,
        b.a.b.b.a.a_2 driveService,
        String driveFileId,
        String mimeType,
        String description,
        String title,
        String fileContent,
        int retryCount
    ) throws IOException {
        // Retries match downloadFile: a 404 is rethrown at once, other type-s errors wait 3 s.
        // Zero or fewer attempts return null.
        for (int i = 0; i < retryCount; i++) {
            try {
                return updateFile(driveService,
                    driveFileId, mimeType, description, title, fileContent);
            } catch (IOException e) {
                Logger.error("Error updating file: " + title);

                if (i < retryCount - 1) {
                    if (e instanceof b.a.b.a.c.s) {
                        if (!isNotFound(e)) {
                            ThreadUtils.sleepQuietly(3 * 1000L);
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return null;
    }

    private static b.a.b.b.a.c.a_2 updateFile(
        b.a.b.b.a.a_2 driveService,
        String fileId,
        String mimeType,
        String description,
        String title,
        String fileContent
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.updateFile: %s ", description));

        b.a.b.b.a.c.a_2 file = new b.a.b.b.a.c.a_2();
        file.c(description);
        file.a(title);
        file.b(mimeType);

        try {
            b.a.b.a.c.d mediaContent = b.a.b.a.c.d.a("application/json", fileContent);

            return driveService.i().a(fileId, file, mediaContent).d();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void deleteFileWithRetry(Context context, b.a.b.b.a.a_2 driveService,
        b.a.b.b.a.c.a_2 driveFile, int retryCount) throws IOException {
        // The loop ends on the first success. A 404 is rethrown rather than treated as already
        // deleted.
        for (int i = 0; i < retryCount; i++) {
            try {
                deleteFile(driveService, driveFile);

                break;
            } catch (IOException e) {
                Logger.error("Error deleting file: " + driveFile.d() + " Exception: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof b.a.b.a.c.s) {
                        if (!isNotFound(e)) {
                            ThreadUtils.sleepQuietly(3 * 1000L);
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private static void deleteFile(
        b.a.b.b.a.a_2 driveService,
        b.a.b.b.a.c.a_2 driveFile
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.deleteFile: %s", driveFile.g()));

        try {
            driveService.i().a(driveFile.e()).d();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void disconnect(b.a.b.b.a.a_2 driveService) {
        try {
            // Failures are only printed, so callers never see an exception.
            driveService.e().b().c();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasStatusCode(IOException exception, int sc) {
        // b() may be null. In that case the code cannot match and the result is false.
        if (exception instanceof b.a.b.a.b.d.b_2) {
            b.a.b.a.b.d.b_2 googleException = (b.a.b.a.b.d.b_2) exception;
            return googleException.b() != null &&
                googleException.b().d() == sc;
        } else if (exception instanceof b.a.b.a.c.s) {
            b.a.b.a.c.s httpException = (b.a.b.a.c.s) exception;
            return httpException.a() == sc;
        }

        return false;
    }

    /**
     * Accepts any Exception; anything that is not an IOException is false.
     */
    public static boolean isNotFoundError(Exception exception) {
        return exception instanceof IOException && hasStatusCode((IOException) exception, 404);
    }

    public static boolean isServerError(IOException exception) {
        // Matches exactly 500, not other 5xx codes.
        return hasStatusCode(exception, 500);
    }
}
