// Stand-in for the maker's native libtermius PtyOptions (not obtainable): terminal type and size
// of the pseudo-terminal a shell or telnet session asks for.
package com.valmenex.termius.libtermius;

public class PtyOptions {
    private final String mTermType;
    private final int mCols;
    private final int mRows;

    public PtyOptions(String termType, int cols, int rows) {
        mTermType = termType;
        mCols = cols;
        mRows = rows;
    }

    public String getTermType() {
        return mTermType;
    }

    public int getCols() {
        return mCols;
    }

    public int getRows() {
        return mRows;
    }
}
