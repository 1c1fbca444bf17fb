// Stand-in for the framework: makes the slots of chunk lines.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrBlockStyleDefault {

    /** The number of the record. */
    public SsrBlock getIt() {
        return new SsrBlock() {
            @Override
            public String text(DataRow row) {
                return row == null || row.dataSet() == null ? "" : String.valueOf(row.dataSet().recNo());
            }
        };
    }

    /** A checkbox named name whose value the supplier gives for the record being written. */
    public SsrBlock getCheckboxIt(String name, Supplier<String> value) {
        return new SsrBlock() {
            @Override
            public void outputCell(HtmlWriter out, DataRow row) {
                out.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(name),
                        HtmlWriter.escape(value.get()));
            }
        };
    }

    /** A checkbox of that name whose value is the record's field, with the record's number. */
    public SsrBlock getCheckboxIt(String name, String field) {
        return new SsrBlock(null, field) {
            @Override
            public void outputCell(HtmlWriter out, DataRow row) {
                out.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"> %s", HtmlWriter.escape(name),
                        HtmlWriter.escape(row.getString(field)), row.dataSet() == null ? "" : row.dataSet().recNo());
            }
        };
    }

    public SsrBlock getString2(String title, String field) {
        return new SsrBlock(title, field);
    }

    public SsrBlock getRowString2(String title, String field) {
        return new SsrBlock(title, field);
    }

    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock(title, field);
    }

    public SsrBlock getRowNumber(String title, String field) {
        return new SsrBlock(title, field);
    }

    public BooleanBlock getRowBoolean(String title, String field) {
        return new BooleanBlock(title, field);
    }

    public BooleanBlock getBoolean(String title, String field) {
        return new BooleanBlock(title, field);
    }

    /** A link whose address the supplier gives for the record being written. */
    public OperaBlock getOpera(Supplier<String> url) {
        return new OperaBlock(url);
    }

    public static class BooleanBlock extends SsrBlock {
        private String trueText = "是";
        private String falseText = "否";

        public BooleanBlock(String title, String field) {
            super(title, field);
        }

        public BooleanBlock trueText(String trueText) {
            this.trueText = trueText;
            return this;
        }

        public BooleanBlock falseText(String falseText) {
            this.falseText = falseText;
            return this;
        }

        @Override
        public String text(DataRow row) {
            return row != null && row.getBoolean(field) ? trueText : falseText;
        }
    }

    public static class OperaBlock extends SsrBlock {
        private final Supplier<String> url;
        private String text = "内容";

        public OperaBlock(Supplier<String> url) {
            this.url = url;
        }

        public OperaBlock text(String text) {
            this.text = text;
            return this;
        }

        @Override
        public void outputCell(HtmlWriter out, DataRow row) {
            out.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), HtmlWriter.escape(text));
        }
    }
}
