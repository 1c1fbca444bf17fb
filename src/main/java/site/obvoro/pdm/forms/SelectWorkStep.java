/*
 * Shows a searchable list of production work steps, filtered by an optional process chosen from a
 * drop-down. The process options come from SvrWorkStep.getProcess through getProcessList, which
 * must succeed before the search runs. The search values, with Disable_ forced to false, go to
 * SvrWorkStep.search. Each result row links to the buffer's selectTarget with both the process and
 * step codes. Phones get the same grid columns regrouped into three lines per row.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "选择生产工序", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class SelectWorkStep extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine("选择生产工序");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "SelectWorkStep"})) {
            // 60 * 60 * 24 * 3 = 259200, the number of seconds in three days.
            buff.setExpires(60 * 60 * 24 * 3L);
            // On load the page clears nearby hidden fields and puts focus on the SearchText_ box.
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_');");
            });
            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            OptionField fdProName = new OptionField(search, "制程选择", "ProcCode_");
            // The empty code goes in first as the "all" option, so with nothing chosen ProcCode_
            // is empty.
            fdProName.put("", "全部");

            // A LinkedHashMap keeps options in the order the service returns them; a repeated code
            // keeps its first position but takes the later name.
            Map<String, String> items = new LinkedHashMap<>();
            getProcessList(items);
            for (String code : items.keySet())
                fdProName.put(code, items.get(code));

            // 查询
            StringField fdStepName = new StringField(search, "查询条件", "SearchText_");
            fdStepName.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // Disable_ is set after copyValues here, so it is always false whatever the search row
            // holds.
            headIn.setValue("Disable_", false);
            ServiceSign svr = PdmServices.SvrWorkStep.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            OperaField opera = new OperaField(grid);
            opera.setValue("选择");
            // The link passes both procCode and stepCode, taken from the row being drawn.
            opera.createUrl((record, url) -> {
                url.setSite(buff.getString("selectTarget"));
                url.putParam("procCode", record.getString("ProcCode_"));
                url.putParam("stepCode", record.getString("StepCode_"));
            });

            StringField col1 = new StringField(grid, "制程", "ProName_", 4);
            // The short name is blanked for the process column.
            col1.setShortName("");
            StringField col2 = new StringField(grid, "工序", "StepName_", 4);
            DoubleField col3 = new DoubleField(grid, "报价", "StepWage_", 4);
            StringField col4 = new StringField(grid, "备注", "Remark_", 8);

            // On phones the columns are regrouped into three lines; other clients keep the
            // declared column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * If the service fails, the WorkingException leaves execute before any search is made, and the
     * enclosing try still closes the buffer.
     */
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail()) throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();
        // fetch moves through every returned row, adding each Code_ as an option key with Name_ as
        // its label.
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
