package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Chunk items of the program's own: a titled item whose text the supplier gives for the record being written. */
public class SsrChunkStyleCommon {

    public SsrBlock getCustomRowString(String title, String field, Supplier<String> text) {
        return new SsrBlock(title, field) {
            @Override
            public String text(DataRow row) {
                return text.get();
            }
        };
    }
}
