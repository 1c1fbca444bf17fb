// Stand-in for the framework: the phone layout of a DataSet, one card per record made of lines (blocks).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet;
    private boolean strict = true;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"chunk\">");
        if (dataSet != null) {
            int recNo = dataSet.recNo();
            dataSet.first();
            while (!dataSet.eof()) {
                html.print("<div class=\"card\">");
                for (UIComponent child : this)
                    if (child instanceof VuiBlock block)
                        block.outputRow(html, dataSet.current());
                html.println("</div>");
                dataSet.next();
            }
            dataSet.setRecNo(recNo);
        }
        html.println("</div>");
    }
}
