package site.obvoro.common.core.excel;

/** The outcome of importing one row of a sheet: whether it was taken, the message, the record made. */
public class ImportResult {
    private boolean result;
    private String message = "";
    private long tid;

    public static ImportResult succeed(long tid, String message) {
        return new ImportResult().result(true).message(message).tid(tid);
    }

    public static ImportResult fail(String message) {
        return new ImportResult().result(false).message(message);
    }

    public ImportResult result(boolean result) {
        this.result = result;
        return this;
    }

    public ImportResult message(String message) {
        this.message = message;
        return this;
    }

    public ImportResult tid(long tid) {
        this.tid = tid;
        return this;
    }

    /** The row failed. */
    public ImportResult fail() {
        this.result = false;
        return this;
    }

    /** The row was taken. */
    public ImportResult succeed() {
        this.result = true;
        return this;
    }

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public long getTid() {
        return tid;
    }
}
