// Stand-in for the framework: the records of a DataSet shown a page at a time (request "pageno"),
// each made into an item of a class.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.grid.DataGrid;

public class MutiGrid<T> {
    private final DataSet dataSet;
    private final DataGrid.Pages pages = new DataGrid.Pages().setPageSize(20);
    private final List<T> list = new ArrayList<>();

    public MutiGrid(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataGrid.Pages getPages() {
        return pages;
    }

    public List<T> getList() {
        return list;
    }

    /**
     * Makes an item of the class for each record of the page the request asks for, filled by the
     * mapper; gives the number of items. With all, the pages before it are taken too.
     */
    public int map(HttpServletRequest request, Class<T> clazz, BiConsumer<Object, DataRow> mapper, boolean all) {
        list.clear();
        int pageNo = 1;
        try {
            pageNo = Math.max(1, Integer.parseInt(request.getParameter("pageno")));
        } catch (NumberFormatException e) {
            // the first page
        }
        int from = all ? 0 : (pageNo - 1) * pages.getPageSize();
        int to = Math.min(dataSet.size(), pageNo * pages.getPageSize());
        for (int i = from; i < to; i++) {
            try {
                var constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                T item = constructor.newInstance();
                mapper.accept(item, dataSet.records().get(i));
                list.add(item);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return list.size();
    }
}
