// Stand-in for the framework: what part of a moment a date item of a search form takes.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime, Date, YearMonth, Time
}
