/*
 * Shows a searchable list of processes and turns each row into a link back to a target page that
 * carries the chosen process code. A per-user memory buffer supplies the page title, the link
 * target and a pending message. The search form's values, with Disable_ forced to false, go to the
 * local SearchBOMProcess service. The result is sorted and drawn as stacked blocks on phones or as
 * a grid on other clients. All buffer reads happen inside try-with-resources, so the buffer is
 * closed on every return path.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "选择制程", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-27")
public class SelectProcess extends CustomForm {
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.add("actionForm", "SelectProcess");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("制程基本资料选择");

        // The buffer key is the user code plus the form name, so each user has separate
        // selectTitle, selectTarget and msg values; this form only writes msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "SelectProcess"})) {
            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("SelectProcess");
            // 查询输入框
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setPlaceholder("请输入查询条件");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll must run before headIn copies search.current(), or the service would get no
            // search values.
            search.readAll();

            DataRow headIn = new DataRow();
            // Disable_ is set before copyValues, so a Disable_ value in the search row would
            // overwrite this default.
            headIn.setValue("Disable_", false);
            headIn.copyValues(search.current());
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            // On a failed service call the page shows only the service message with no list; the
            // buffer is still closed by the try block.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Rows are ordered by Disable_ first and then by It_ within each Disable_ group.
            dataOut.setSort(new String[]{"Disable_", "It_"});

            // 根据终端类型展示页面
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString2("制程名称", "Name_"));
                // The supplier reads Code_ from dataOut's current record, not from a passed row,
                // so each link depends on dataOut's cursor being on the row being drawn.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(buff.getString("selectTarget"));
                    url.putParam("procCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text("选择"));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowNumber("加工单价", "ProcUP_"));
                block1.slot1(chunkStyle.getRowNumber("制费单价", "MakeUP_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // Each row's fields are drawn as grid columns; the trailing numbers are column
                // widths.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");

                // 选择按钮
                OperaField opera = new OperaField(grid);
                opera.setValue("选择");
                // Unlike the phone branch, the URL callback gets the row being drawn as record, so
                // Code_ comes from that row directly.
                opera.createUrl((record, url) -> {
                    url.setSite(buff.getString("selectTarget"));
                    url.putParam("procCode", record.getString("Code_"));
                });

                new StringField(grid, "制程名称", "Name_", 6);
                new DoubleField(grid, "加工单价", "ProcUP_", 4);
                new DoubleField(grid, "制费单价", "MakeUP_", 4);
                new StringField(grid, "备注", "Remark_", 12);
            }

            // The message is shown once and then cleared in the buffer, so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // No function ids are handled here; every call goes to the default dispatch.
        return super.callDefault(funcId);
    }
}
