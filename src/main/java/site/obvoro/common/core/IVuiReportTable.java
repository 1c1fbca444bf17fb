package site.obvoro.common.core;

/** A card shown as a table. */
public interface IVuiReportTable extends IVuiReport {
}
