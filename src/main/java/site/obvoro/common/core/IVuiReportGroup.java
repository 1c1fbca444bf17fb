package site.obvoro.common.core;

/** A card shown as a group of figures, one a record. */
public interface IVuiReportGroup extends IVuiReport {
}
