package common.base.app.data.sftp.entries;

import common.base.app.data.sftp.sorting.SortType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sorting of listings and the local side of uploads. */
public final class FileSystemEntryUtils {

    private FileSystemEntryUtils() {
    }

    /**
     * The parent link ".." first (none at the root "/"), then folders, then files, each group in
     * the given order; names compare case-insensitively, sizes and dates largest/newest first.
     */
    public static void sortEntries(List<FileSystemEntry> entries, String path, final SortType sortType) {
        FileSystemEntry parent = null;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if ("..".equals(entries.get(i).getName())) {
                parent = entries.remove(i);
            }
        }
        Collections.sort(entries, new Comparator<FileSystemEntry>() {
            @Override
            public int compare(FileSystemEntry a, FileSystemEntry b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                int result = 0;
                if (sortType == SortType.Size) {
                    result = Long.compare(b.getSize(), a.getSize());
                } else if (sortType == SortType.Date) {
                    result = Long.compare(b.getModified(), a.getModified());
                }
                return result != 0 ? result : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        if (parent != null && !"/".equals(path)) {
            entries.add(0, parent);
        }
    }

    /** The total size on the device of the chosen entries of a local folder, folders counted with their contents. */
    public static long calculatePutSize(String path, List<FileSystemEntry> entries) {
        long total = 0;
        for (FileSystemEntry entry : entries) {
            total += size(new File(path, entry.getName()));
        }
        return total;
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /**
     * Every file and folder under the chosen entries of a local folder, breadth first so that a
     * folder comes before its contents; names relative to that folder ("docs", "docs/a.txt").
     */
    public static List<FileSystemEntry> prepareListForUpload(String path, List<FileSystemEntry> entries) {
        List<FileSystemEntry> result = new ArrayList<>();
        List<FileSystemEntry> level = new ArrayList<>(entries);
        while (!level.isEmpty()) {
            List<FileSystemEntry> next = new ArrayList<>();
            for (FileSystemEntry entry : level) {
                File file = new File(path, entry.getName());
                result.add(new FileSystemEntry(entry.getName(), entry.getLsLine(), file.isDirectory() ? 0 : file.length(),
                        file.isDirectory(), entry.getPermissions()));
                File[] children = file.isDirectory() ? file.listFiles() : null;
                if (children != null) {
                    for (File child : children) {
                        next.add(new FileSystemEntry(entry.getName() + "/" + child.getName(), "",
                                child.isDirectory() ? 0 : child.length(), child.isDirectory(), 0));
                    }
                }
            }
            level = next;
        }
        return result;
    }
}
