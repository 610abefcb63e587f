/*
 * Wraps Google Drive calls that list, download, create, update and delete files in the app-data
 * folder, and classifies failures by HTTP status. Each public operation calls a private worker up
 * to retryCount times. It pauses three seconds between attempts, but only after an
 * HttpResponseException; other IOExceptions are rethrown at once. The status helpers all go
 * through hasStatusCode, and the retry loops use isNotFound to stop early on some operations.
 * setRootUrl and disconnect cover building the Drive service and shutting down its transport.
 */
package net.dalbetro.android.mydiary.sync.drive;

import android.content.Context;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalbetro.android.util.ThreadUtils;
import net.dalbetro.android.util.Logger;

public final class DriveUtils {
    /**
     * True only when the exception carries HTTP 404. The download, update and delete loops use
     * this to throw at once instead of retrying.
     */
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
        // 429 is the HTTP "Too Many Requests" status; HttpURLConnection has no constant for it, so
        // the literal is used.
        return hasStatusCode(error, 429);
    }

    /**
     * With retryCount 3, a failure on attempt 0 or 1 that is an HTTP error other than 404 sleeps 3
     * s and tries again, and a failure on attempt 2 is thrown. A 404 or a non-HTTP IOException is
     * thrown on the attempt where it happens. If retryCount is 0 or less, no request is made and
     * "" is returned.
     */
    public static String downloadFile(
        Context context,
        Drive driveService,
        File driveFile,
        int retryCount
    ) throws IOException {
        for (int i = 0; i < retryCount; i++) {
            try {
                return downloadFileContent(driveService, driveFile);
            } catch (IOException e) {
                Logger.error("Error downloading file: " + driveFile.getDescription() + " Exception: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof HttpResponseException) {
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

    /**
     * Reads the whole media body into memory, then turns it into a String with
     * ByteArrayOutputStream.toString(), which uses the platform default charset.
     */
    private static String downloadFileContent(Drive driveService, File driveFile)
        throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.downloadFile: %s ", driveFile.getName()));

        // A null or empty getId() gives "" without any request.
        if (driveFile.getId() == null || driveFile.getId().length() <= 0) {
            return "";
        }

        // try-with-resources closes the in-memory stream on both paths; the error is printed and
        // rethrown so the retry loop can decide.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            driveService.files().get(driveFile.getId()).executeMediaAndDownloadTo(outputStream);

            return outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unlike downloadFile, this retries every HTTP error, 404 included; only non-HTTP IOExceptions
     * end the loop early. A retryCount of 0 or less returns null without a request.
     */
    public static List<File> listFiles(
        Context context,
        Drive driveService,
        String query,
        int retryCount
    ) throws IOException {
        for (int i = 0; i < retryCount; i++) {
            try {
                return listAppDataFiles(driveService, query);
            } catch (IOException e) {
                Logger.error("Error listing files: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof HttpResponseException) {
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

    /**
     * Lists only the appDataFolder space, filtered by the caller's Drive query string. The fields
     * mask means the returned File objects carry only description, id, modifiedTime and name. Each
     * page asks for up to 1000 entries.
     */
    private static List<File> listAppDataFiles(Drive driveService, String query)
        throws IOException {
        List<File> fileList = new ArrayList<>();

        Drive.Files.List fileListRequest = driveService.files().list();
        fileListRequest.setSpaces("appDataFolder");
        fileListRequest.setQ(query);
        fileListRequest.setFields("nextPageToken,files(description,id,modifiedTime,name)");
        fileListRequest.setPageSize(1000);

        try {
            // Follow the page tokens until every page has been read
            do {
                FileList page = fileListRequest.execute();
                fileList.addAll(page.getFiles());
                // The next token is copied into the same request; a null or empty token ends the
                // loop after the last page.
                fileListRequest.setPageToken(page.getNextPageToken());
            } while (fileListRequest.getPageToken() != null && fileListRequest.getPageToken().length() > 0);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return fileList;
    }

    /**
     * Creates the file as application/json through the same retry path as insertFileWithRetry.
     */
    public static File createJsonFile(
        Context context,
        Drive driveService,
        String fileName,
        String description,
        String fileContent,
        int retryCount
    ) throws IOException {
        return insertFileWithRetry(
            context, driveService, "application/json", fileName, description, fileContent, retryCount);
    }

    /**
     * Retries on any HTTP error, 404 included, with a 3 s pause, and throws other IOExceptions at
     * once. retryCount is an Integer and is unboxed in the loop test, so null throws
     * NullPointerException. A value of 0 or less returns null.
     */
    public static File insertFileWithRetry(
        Context context,
        Drive driveService,
        String mimeType,
        String fileName,
        String description,
        String fileContent,
        Integer retryCount
    ) throws IOException {

        for (int i = 0; i < retryCount; i++) {
            try {
                return createFile(driveService, mimeType, fileName, description, fileContent);
            } catch (IOException e) {
                Logger.error("Error inserting file: " + description + ", Excpeption: "  + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof HttpResponseException) {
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

    /**
     * Builds metadata with name, description and MIME type, and sets the parent to appDataFolder,
     * which places the new file in the app-data folder. Metadata and content are sent in one
     * create request, and the created File from the server is returned.
     */
    private static File createFile(
        Drive driveService,
        String mimeType,
        String fileName,
        String description,
        String fileContent
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.createFile: %s, %s", fileName, description));

        File file = new File();
        file.setName(fileName);
        file.setDescription(description);
        file.setMimeType(mimeType);
        file.setParents(Collections.singletonList("appDataFolder"));

        try {
            ByteArrayContent mediaContent = ByteArrayContent.fromString("application/json", fileContent);

            return driveService.files().create(file, mediaContent).execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * True only for HTTP 400, by the same rules as the other status checks.
     */
    public static boolean isBadRequest(IOException error) {
        return hasStatusCode(error, HttpURLConnection.HTTP_BAD_REQUEST);
    }

    /**
     * JSON counterpart of updateFileWithRetry for an existing file id.
     */
    public static File updateJsonFile(
        Context context,
        Drive driveService,
        String driveFileId,
        String fileName,
        String description,
        String fileContent,
        int retryCount
    ) throws IOException {
        return updateFileWithRetry(context, driveService, driveFileId, "application/json",
            fileName, description, fileContent, retryCount);
    }

    /**
     * Same retry rule as downloadFile: a 404 is thrown at once, other HTTP errors are retried
     * after 3 s, and non-HTTP errors are thrown. A retryCount of 0 or less returns null.
     */
    public static File updateFileWithRetry(
        Context context,
        Drive driveService,
        String driveFileId,
        String mimeType,
        String fileName,
        String description,
        String fileContent,
        int retryCount
    ) throws IOException {
        for (int i = 0; i < retryCount; i++) {
            try {
                return updateFile(driveService,
                    driveFileId, mimeType, fileName, description, fileContent);
            } catch (IOException e) {
                Logger.error("Error updating file: " + description);

                if (i < retryCount - 1) {
                    if (e instanceof HttpResponseException) {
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

    /**
     * The metadata object holds only name, description and MIME type, so other metadata of the
     * existing file, such as its parents, is not sent. The file id selects the target, and its
     * content is replaced by fileContent.
     */
    private static File updateFile(
        Drive driveService,
        String fileId,
        String mimeType,
        String fileName,
        String description,
        String fileContent
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.updateFile: %s ", fileName));

        File file = new File();
        file.setName(fileName);
        file.setDescription(description);
        file.setMimeType(mimeType);

        try {
            ByteArrayContent mediaContent = ByteArrayContent.fromString("application/json", fileContent);

            return driveService.files().update(fileId, file, mediaContent).execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A successful delete breaks out of the loop. A 404 is rethrown rather than treated as done,
     * so callers that want "already gone" must check isNotFound themselves. A retryCount of 0 or
     * less sends no request.
     */
    public static void deleteFileWithRetry(Context context, Drive driveService,
        File driveFile, int retryCount) throws IOException {
        for (int i = 0; i < retryCount; i++) {
            try {
                deleteFile(driveService, driveFile);

                break;
            } catch (IOException e) {
                Logger.error("Error deleting file: " + driveFile.getDescription() + " Exception: " + e.toString());

                if (i < retryCount - 1) {
                    if (e instanceof HttpResponseException) {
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
        Drive driveService,
        File driveFile
    ) throws IOException {
        Logger.debug(String.format("GoogleDriveUtils.deleteFile: %s", driveFile.getName()));

        try {
            driveService.files().delete(driveFile.getId()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The Drive address comes from the setting mydiary.drive.url when it is given (e.g. a Drive
     * server on this machine); otherwise the library's own address is kept.
     */
    public static Drive.Builder setRootUrl(Drive.Builder builder) {
        String rootUrl = System.getProperty("mydiary.drive.url");
        if (rootUrl != null && rootUrl.length() > 0) {
            builder.setRootUrl(rootUrl);
        }
        return builder;
    }

    /**
     * Shuts down the HTTP transport behind this Drive instance's request factory. An IOException
     * from the shutdown is only printed, never thrown.
     */
    public static void disconnect(Drive driveService) {
        try {
            driveService.getRequestFactory().getTransport().shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * GoogleJsonResponseException is tested first because it is itself an HttpResponseException;
     * for it, the code comes from the parsed JSON error details. Plain HTTP errors use the
     * response status, and any other IOException gives false.
     */
    private static boolean hasStatusCode(IOException exception, int statusCode) {
        // getDetails() may be null. In that case the code cannot match and the result is false.
        if (exception instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException googleException = (GoogleJsonResponseException) exception;
            return googleException.getDetails() != null &&
                googleException.getDetails().getCode() == statusCode;
        } else if (exception instanceof HttpResponseException) {
            HttpResponseException httpException = (HttpResponseException) exception;
            return httpException.getStatusCode() == statusCode;
        }

        return false;
    }

    /**
     * Takes any Exception; a non-IOException such as a RuntimeException always gives false.
     */
    public static boolean isNotFoundError(Exception exception) {
        return exception instanceof IOException && hasStatusCode((IOException) exception, HttpURLConnection.HTTP_NOT_FOUND);
    }

    /**
     * Matches HTTP 500 only; for example, a 503 response gives false here.
     */
    public static boolean isServerError(IOException exception) {
        return hasStatusCode(exception, HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
}
