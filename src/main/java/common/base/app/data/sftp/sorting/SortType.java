package common.base.app.data.sftp.sorting;

/** The order of a file panel's listing; folders always come first. */
public enum SortType {
    Name,
    Size,
    Date
}
