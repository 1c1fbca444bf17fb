package site.obvoro.common.core;

/** A card shown as a pie chart (key and value). */
public interface IVuiReportPie extends IVuiReport {
}
