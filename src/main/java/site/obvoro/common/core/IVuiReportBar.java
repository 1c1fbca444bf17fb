package site.obvoro.common.core;

/** A card shown as a bar chart (key_ and value_). */
public interface IVuiReportBar extends IVuiReport {
}
