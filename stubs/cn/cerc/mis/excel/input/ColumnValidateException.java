// Stand-in for the framework: a cell of an imported sheet that breaks its column's rule.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(int row, int col, String message) {
        super(message);
        this.row = row;
        this.col = col;
    }

    /** The line of the record, the first record being 1. */
    public int getRow() {
        return row;
    }

    /** The column, the first being 0. */
    public int getCol() {
        return col;
    }
}
