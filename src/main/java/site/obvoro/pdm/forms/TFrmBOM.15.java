package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetUrl;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "张伟", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 保存工序L3信息
    public IPage saveProcessData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // The JSON head carries It_ and UpdatePartLevel_; its rows carry it_, name_, ori_up_ and
        // remark_.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // This buffer key is shared with deleteBodyProcessDetail and appendProcessDetail; the bill
        // number and process code come from it, not from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage("单号不能为空");
                // Errors are written straight to the response and null is returned, while success
                // goes out through JsonPage.
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 下载BOM表头信息
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this,
                DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // "it" is the item number held when the modify page was opened; "It_" in the submitted
            // head is the number the user wants now.
            int it = buff.getInt("it"), newIt = dataSet.head().getInt("It_");
            // 输入的项次信息不能小于等于0,并且不能重复
            if (newIt <= 0) {
                rm.setMessage("单序不能小于等于0");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // Keeping the same item number is allowed; the duplicate check only applies when the
            // number is changed to one another row already uses.
            if (it != newIt && dataOut.locate("It_", newIt)) {
                rm.setMessage("此单序已存在，无法保存！");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 根据下载到的数据修改相关字段
            if (dataOut.locate("It_", it)) {
                dataOut.copyRecord(dataSet.head());
            }
            // This flag is not among the copied header fields, so it is set on the header row
            // explicitly before ModifyBOMH_L2.
            dataOut.head().setValue("UpdatePartLevel_",
                dataSet.head().getBoolean("UpdatePartLevel_"));
            //调用TAppBOM的方法保存BOM表头信息
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 下载工序L3的信息
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_",
                        buff.getString("procCode")));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut2 = svr.dataOut();

            // Only these three columns are copied, so it_, tb_no_ and proc_code_ of each stored
            // row keep their stored values.
            String[] fields = new String[]{"name_", "ori_up_", "remark_"};
            // Every submitted detail row must match an existing it_. One unmatched row stops the
            // save before SvrProcessDetail.modify runs. The BOM header modified above stays saved.
            while (dataSet.fetch()) {
                if (dataOut2.locate("it_", dataSet.getInt("it_"))) {
                    dataOut2.copyRecord(dataSet.current(), fields);
                } else {
                    rm.setMessage(
                        String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
            }
            ServiceSign svr3 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut2);
            if (svr3.isFail()) {
                rm.setMessage(svr3.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            rm.setMessage("保存成功");
            rm.setResult(true);
            rm.setData("reload");
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage deleteBodyProcessDetail() throws IOException {
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff =
                 new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // An unknown or missing "it" deletes nothing, yet modify still runs and success is
            // still reported.
            if (dataOut.locate("it_", it)) {
                dataOut.delete();
            }

            ServiceSign svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            rm.setMessage("删除成功");
            rm.setResult(true);
            rm.setData("reload");
            // Success is printed directly, so null is returned instead of a page.
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage appendProcessDetail() {
        try (MemoryBuffer buff =
                 new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // The message travels in the buffer so the redirected page can show it; failures
                // and success all land on the same page.
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.append();
            dataOut.setValue("tb_no_", tbNo);
            dataOut.setValue("proc_code_", procCode);
            // The new row is numbered by its position after append(). For example, with three rows
            // loaded it becomes 4.
            dataOut.setValue("it_", dataOut.recNo());
            dataOut.setValue("name_", "");
            dataOut.setValue("ori_up_", 0);
            dataOut.setValue("remark_", "");
            ServiceSign svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
            buff.setValue("msg", "添加成功");
            return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
        }
    }

    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    public interface TFrmBOM_executeImpl extends PluginsImpl {
        void execute_addFooter(UIFooter footer);

        AbstractField execute_getCheckBox(DataGrid grid);

        void execute_addSheetUrl(IHandle handle, UISheetUrl sheetUrl);

        void execute_addSearchColumn(VuiForm vuiForm, SsrFormStyleDefault formStyle);

        void execute_getCheckBox_phone(DataSet dataSet, VuiBlock2101 block,
            SsrBlockStyleDefault blockStyle);
    }

    public interface TFrmBOM_modifyImpl extends PluginsImpl {
        void modify_addSheetUrl(IHandle handle, UISheetUrl sheetUrl);
    }

    public interface TFrmBOM_downloadBOMHL1Impl extends PluginsImpl {
        void downloadBOMHL1_afterChangeGrid(DataGrid grid);
    }

    public interface TFrmBOM_batchImportBomImpl extends PluginsImpl {
        IPage batchImportBom_getPage(TFrmBOM form);

        void batchImportBom_addCol(ImportExcel excel);
    }

}
