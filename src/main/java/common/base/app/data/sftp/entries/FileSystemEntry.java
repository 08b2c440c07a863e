package common.base.app.data.sftp.entries;

import com.valmenex.termius.libtermius.sftp.DirEntry;

import java.util.List;

/**
 * One file or folder of a file panel (remote, local or S3). Its name is its path relative to the
 * folder being listed or scanned ("docs/a.txt" for a file found below "docs").
 */
public class FileSystemEntry {

    private String mName;
    private final String mLsLine;
    private final long mSize;
    private final boolean mIsDirectory;
    private final int mPermissions;
    private long mModified;

    public FileSystemEntry(String name, String lsLine, long size, boolean isDirectory, int permissions) {
        mName = name;
        mLsLine = lsLine;
        mSize = size;
        mIsDirectory = isDirectory;
        mPermissions = permissions;
    }

    public static FileSystemEntry fromDirEntry(DirEntry dirEntry) {
        FileSystemEntry entry = new FileSystemEntry(dirEntry.getName(), dirEntry.getLongName(),
                dirEntry.getAttributes().getSize(), dirEntry.getAttributes().isDirectory(),
                dirEntry.getAttributes().getPermissions());
        entry.mModified = dirEntry.getAttributes().getMtime() * 1000L;
        return entry;
    }

    /** Adds the listed entries, all but the "." link. */
    public static void fillEntries(List<DirEntry> dirEntries, List<FileSystemEntry> entries) {
        for (DirEntry dirEntry : dirEntries) {
            if (!".".equals(dirEntry.getName())) {
                entries.add(fromDirEntry(dirEntry));
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mName;
    }

    public void setPath(String path) {
        mName = path;
    }

    public String getLsLine() {
        return mLsLine;
    }

    public long getSize() {
        return mSize;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public boolean isFolder() {
        return mIsDirectory;
    }

    public int getPermissions() {
        return mPermissions;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long modified) {
        mModified = modified;
    }
}
