/*
 * Keeps debug request-log entries as JSON files in a "requestLogs" folder under the app cache
 * directory. The static initializer makes sure that folder exists when the class loads. saveEntry
 * writes each entry and then trims old files, while loadEntries reads every file back. Both sort
 * by file modification time with the newest first.
 */
package flipboard.io;

import flipboard.app.FlipboardApplication;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.RequestLogEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RequestLogManager {
    /**
     * Sorts newer files first; equal times compare as equal.
     */
    private static final Comparator<File> byModifiedDesc = new Comparator<File>() {
        @Override
        public final int compare(File file, File file2) {
            if (file.lastModified() > file2.lastModified()) {
                return -1;
            }
            return file.lastModified() < file2.lastModified() ? 1 : 0;
        }
    };
    private static final File logDirectory = new File(FlipboardApplication.instance.getCacheDir(), "requestLogs");

    public static synchronized void saveEntry(RequestLogEntry requestLogEntry) {
        // Names combine the request start time and the save time in milliseconds, so two entries
        // collide only if both times match.
        String fileName = requestLogEntry.startTimeUTC + "-" + System.currentTimeMillis() + ".json";
        File file = new File(logDirectory, fileName);
        // Any existing file with that name is removed before writing.
        file.delete();
        JsonSerializationWrapper.writeJson(requestLogEntry, file);
        File[] listFiles = logDirectory.listFiles();
        if (listFiles != null) {
            List files = Arrays.asList(listFiles);
            Collections.sort(files, byModifiedDesc);
            if (files.size() > 20) {
                // Deletes from the last index down to index 21, so the 21 newest files remain; for
                // example, 25 files lose indices 24 to 21.
                for (int index = files.size() - 1; index > 20; index--) {
                    ((File) files.get(index)).delete();
                }
            }
        }
    }

    public static List<RequestLogEntry> loadEntries() {
        File[] listFiles = logDirectory.listFiles();
        if (listFiles == null) {
            return Collections.emptyList();
        }
        List files = Arrays.asList(listFiles);
        Collections.sort(files, byModifiedDesc);
        int size = files.size();
        ArrayList entries = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            // Entries come back in the sorted order, newest first, one per file.
            entries.add(JsonSerializationWrapper.readJson((File) files.get(i), RequestLogEntry.class));
        }
        return entries;
    }

    static {
        if (logDirectory.isFile()) {
            logDirectory.delete();
        }
        logDirectory.mkdirs();
    }
}
