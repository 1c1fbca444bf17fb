package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The barcode prefixes (the company part of the codes) a company uses, by kind. */
public class TAppProductBarcode {

    /** Keeps the prefix (first 7 characters) of a barcode of the kind: 0 product, 1 inner, 2 outer box. */
    public static void AppendBarcodePrefix(IHandle handle, String barcode, int type) {
        if (barcode == null || barcode.length() < 8)
            return;
        String prefix = barcode.substring(0, 7);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_barcode_prefix");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("prefix_", prefix).eq("type_", type).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("prefix_", prefix);
            query.setValue("type_", type);
            query.post();
        }
    }
}
