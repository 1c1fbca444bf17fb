package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Chunk items of the program's own: a titled item whose text the supplier gives for the record being written. */
public class SsrChunkStyleCommon {

    /** The part's code, name and spec (Desc_, Spec_ of the record). */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String codeField) {
        return new DescSpecBlock("品名规格", codeField, codeField);
    }

    /** The part's code (codeField) with its name and spec, titled and named as given. */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String title, String field, String codeField) {
        return new DescSpecBlock(title, field, codeField);
    }

    /** A part's code, then its name and spec: Desc_ and Spec_ of the record, or the text of descField when set. */
    public static class DescSpecBlock extends SsrBlock {
        private final String codeField;
        private String descField;
        private String specField;

        public DescSpecBlock(String title, String field, String codeField) {
            super(title, field);
            this.codeField = codeField;
        }

        /** The field of the record that holds the name and spec as one text. */
        public DescSpecBlock descField(String descField) {
            this.descField = descField;
            return this;
        }

        /** The field of the spec, shown after the name of descField. */
        public DescSpecBlock specField(String specField) {
            this.specField = specField;
            return this;
        }

        @Override
        public String text(DataRow row) {
            if (descField != null) {
                String spec = specField == null ? "" : row.getString(specField);
                return row.getString(codeField) + " " + row.getString(descField) + (spec.isEmpty() ? "" : " " + spec);
            }
            String spec = row.getString("Spec_");
            return row.getString(codeField) + " " + row.getString("Desc_") + (spec.isEmpty() ? "" : " " + spec);
        }
    }

    /** An item shown only for records whose field holds a value. */
    public SsrBlock getVisibleString(String title, String field) {
        return new SsrBlock(title, field) {
            @Override
            public void outputCell(HtmlWriter out, DataRow row) {
                if (row != null && row.hasValue(field))
                    super.outputCell(out, row);
            }
        };
    }

    public SsrBlock getCustomRowString(String title, String field, Supplier<String> text) {
        return new SsrBlock(title, field) {
            @Override
            public String text(DataRow row) {
                return text.get();
            }
        };
    }

    /** An item whose HTML the supplier writes for the record being written. */
    public SsrBlock getCustomString(String title, String field, Supplier<String> builder) {
        return new SsrBlock(title, field) {
            @Override
            public void outputCell(HtmlWriter out, DataRow row) {
                out.print("<span>");
                if (title != null && !title.isEmpty())
                    out.print("%s: ", HtmlWriter.escape(title));
                out.print("%s</span>", builder.get());
            }
        };
    }

    /** An item without its title, whose HTML the supplier writes for the record being written. */
    public SsrBlock getCustomHideTitle(String title, String field, Supplier<String> builder) {
        return getCustomString("", field, builder);
    }

    /** The document number as a link (the supplier gives its address), with the document's status (statusField). */
    public SsrBlock getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrBlock(title, field) {
            @Override
            public void outputCell(HtmlWriter out, DataRow row) {
                int status = row.getInt(statusField);
                String text = status == 1 ? "已生效" : status == -1 || status == 3 ? "已作废" : status == 2 ? "审核中" : "草稿";
                out.print("<span><a href=\"%s\">%s</a> %s</span>", HtmlWriter.escape(url.get()),
                        HtmlWriter.escape(row.getString(field)), text);
            }
        };
    }

    public PartClassField getPartClassField() {
        return new PartClassField();
    }

    /** The category of a part: Class1_, Class2_ and Class3_ joined by "-". */
    public static class PartClassField {

        public SsrBlock row() {
            return new SsrBlock("类别", "Class1_") {
                @Override
                public String text(DataRow row) {
                    StringBuilder sb = new StringBuilder(row.getString("Class1_"));
                    for (String field : new String[] { "Class2_", "Class3_" })
                        if (!row.getString(field).isEmpty())
                            sb.append("-").append(row.getString(field));
                    return sb.toString();
                }
            };
        }
    }
}
