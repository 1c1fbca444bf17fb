// Stand-in for the framework: collects the HTML of a page.
package cn.cerc.ui.core;

public class HtmlWriter extends cn.cerc.mis.core.HtmlWriter {

    public static String escape(Object value) {
        return cn.cerc.mis.core.HtmlWriter.escape(value);
    }
}
