// Stand-in for the framework: a grid or a form that fields are added to, with the record they show.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;

public interface IFieldOwner {

    DataRow current();
}
