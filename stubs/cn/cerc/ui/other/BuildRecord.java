// Stand-in for the framework: fills an object of the caller from a record.
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;

public interface BuildRecord {

    void build(Object obj, DataRow row);
}
