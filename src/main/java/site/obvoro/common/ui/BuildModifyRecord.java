package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The page that edits one line (it) of the document kept in the buffer of "Form.modify": the line's
 * fields as a form; on save (opera) the posted fields go into the line and the whole document to the
 * modify service, and the browser goes back to the document with the result.
 */
public abstract class BuildModifyRecord {

    public void initScript(UIComponent document, UIFormVertical form) {
    }

    public abstract void initFields(UIFormVertical form, DataRow record);

    public void beforePost(DataSet dataIn) {
    }

    public void initRight(UIToolbar toolbar) {
    }

    public IPage build(UICustomPage jspPage, IForm form, String formId, String serviceDownload, String serviceModify) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String it = jspPage.getValue(buff, "it");
            ServiceSign download = new ServiceSign(serviceDownload).callLocal(form, DataRow.of("TBNo_", tbNo));
            if (download.isFail()) {
                jspPage.setMessage(download.message());
                return jspPage;
            }
            DataSet dataIn = download.dataOut();
            if (!dataIn.locate("It_", it)) {
                jspPage.setMessage(String.format("找不到序号为 %s 的记录", it));
                return jspPage;
            }
            DataRow record = dataIn.current();
            record.setValue("Status_", dataIn.head().getInt("Status_"));
            UIFormVertical edit = jspPage.createForm();
            edit.setAction(formId + ".modifyBody");
            edit.setRecord(record);
            initFields(edit, record);
            initScript(jspPage.getContent(), edit);
            initRight(jspPage.getToolBar(form));
            if (edit.readAll() != null) {
                beforePost(dataIn);
                ServiceSign modify = new ServiceSign(serviceModify).callLocal(form, dataIn);
                buff.setValue("msg", modify.isOk() ? "保存成功！" : modify.message());
                return new RedirectPage(form, formId + ".modify");
            }
            if (dataIn.head().getInt("Status_") == 0)
                jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", edit.getId()));
            return jspPage;
        }
    }
}
