/*
 * Sets up ImageGather for maintaining downstream advertisement images, and each entry point hands
 * off to one ImageGather operation. Before doing so, most entry points write a "source" value into
 * a per-user buffer and build an ordered breadcrumb map. The buffer keys differ: execute and
 * append share "FrmLowerAdvertisement", newExecute, salesAppendUrl and delSalesImageUrl share
 * "FrmLowerAdvertisement.newExecute", and modify uses its own key. As a result, values written
 * here are seen only under the same key. Every ImageGather gets a maximum file number of 10.
 */
package site.obvoro.pdm.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.bo.ImageGather;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "TLink", name = "下游广告设置", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmLowerAdvertisement extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        String ownerPage = "FrmLowerAdvertisement";
        // The buffer is written and closed before ImageGather is created, so "source" is already
        // stored when gather runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), ownerPage)) {
            buff.setValue("source", "pc");
        }
        // LinkedHashMap keeps insertion order, so the breadcrumb entries stay in the order they
        // are put.
        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmLowerAdvertisement", "下游广告");
        // Only this entry point passes 5 as the second argument; every other one passes 10.
        ImageGather gather = new ImageGather(this, 5, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.exec();
    }

    public IPage newExecute() throws Exception {
        String ownerPage = "FrmLowerAdvertisement.newExecute";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), ownerPage)) {
            buff.setValue("source", "pc");
        }
        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmLowerAdvertisement", "下游广告");
        ImageGather gather = new ImageGather(this, 10, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.newExec();
    }

    public IPage append() throws Exception {
        String ownerPage = "FrmLowerAdvertisement";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), ownerPage)) {
            buff.setValue("source", "pc");
        }
        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmLowerAdvertisement", "下游广告");
        ImageGather gather = new ImageGather(this, 10, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.append();
    }

    public IPage modify() throws Exception {
        String ownerPage = "FrmLowerAdvertisement.modify";
        // uid is stored only when the request carries it, so a null leaves any uid already in this
        // buffer unchanged.
        String uid = this.getRequest().getParameter("uid");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), ownerPage)) {
            buff.setValue("source", "pc");
            if (uid != null)
                buff.setValue("uid", uid);
        }
        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmLowerAdvertisement", "下游广告");
        ImageGather gather = new ImageGather(this, 10, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.modify();
    }

    // 商城广告追加图片
    public IPage salesAppendUrl() throws Exception {
        // Unlike the other entry points it writes nothing to the buffer and uses whatever the
        // newExecute key already holds. Its breadcrumb has a third entry for the newExecute page.
        String ownerPage = "FrmLowerAdvertisement.newExecute";

        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmLowerAdvertisement", "下游广告");
        menuPath.put("FrmLowerAdvertisement.newExecute", "商城广告维护");
        ImageGather gather = new ImageGather(this, 10, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.salesAppendUrl();
    }

    // 删除广告图片
    public IPage delSalesImageUrl() {
        String ownerPage = "FrmLowerAdvertisement.newExecute";
        // source is taken from the request and written as is, null included, instead of the fixed
        // "pc" used elsewhere.
        String source = this.getRequest().getParameter("source");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), ownerPage)) {
            buff.setValue("source", source);
        }
        Map<String, String> menuPath = new LinkedHashMap<String, String>();
        menuPath.put("TLink", "互联平台");
        // This breadcrumb leaves out the FrmLowerAdvertisement entry and goes straight to the
        // salesAppendUrl page.
        menuPath.put("FrmLowerAdvertisement.salesAppendUrl", "促销图片维护");
        ImageGather gather = new ImageGather(this, 10, menuPath, ownerPage);
        gather.setMaxFileNumber(10);
        return gather.delSalesImageUrl();
    }

    /**
     * Passes dispatch by funcId to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
