/*
 * Maintains unit precision entries, each holding a unit, its number of decimal places, an enabled
 * flag and a remark. execute builds a buffered search form, calls SvrUnitDictionary.search and
 * renders the rows as block chunks on phones or as a grid elsewhere, with each row linking to
 * modify by unit_. modify loads one unit through download, shows it in a form, and on submit saves
 * through the modify service, then redirects to itself. append shows an empty form and saves
 * through the append service. Success messages pass through per-user memory buffers as one-time
 * text that is shown once and then cleared.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "it", name = "数量单位精确度维护", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "李大伟", date = "2024-04-02")
public class FrmUnitDictionary extends CustomForm {

    @Override
    public IPage execute() {
        var page = new UICustomPage(this);
        // Search criteria are attached to this buffer, so they are available on later visits to
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUnitDictionary")) {
            var search = new VuiForm(page.getContent());
            search.buffer(buff);
            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // On phones the extra search fields start hidden, on other clients they are
            // selectable. The template id gets a "_pc" suffix there, for example
            // "FrmUnitDictionary_execute_search_pc", so the two layouts keep separate saved
            // configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search" + "_pc");
            }
            // 单位
            search.addBlock(style.getString("单位", "unit_")).display(display);
            // 启用否
            search.addBlock(style.getString("启用否", "enable_").toMap("1", "已启用").toMap("0", "未启用")).display(display);
            // 加载保存的配置
            search.loadConfig(this);
            // The request values are read into the search row before it is sent to the service, so
            // the query uses the criteria the user just submitted.
            search.readAll(getRequest(), "opera", "search");
            var svr = PdmServices.SvrUnitDictionary.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }

            var dataOut = svr.dataOut();
            // Phones get stacked blocks per record; other clients get a form-wrapped grid with the
            // same fields plus an operation column.
            if (page.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                var block1 = new VuiBlock310101(chunk);
                // 序号
                block1.slot0(chunkStyle.getIt());
                // 操作
                block1.slot2(chunkStyle.getOpera(() -> {
                    // This supplier reads dataOut's current row when it is called, so it relies on
                    // the chunk moving dataOut to each record as it renders. Otherwise every link
                    // would carry the same unit.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmUnitDictionary.modify");
                    url.putParam("unit_", dataOut.getString("unit_"));
                    return url.getUrl();
                }).text("修改"));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单位", "unit_"));
                block2.slot1(chunkStyle.getString2("小数保留位数", "decimal_reserve_"));
                block2.slot2(chunkStyle.getBoolean("启用否", "enable_").trueText("已启用").falseText("未启用"));

                var block3 = new VuiBlock1101(chunk);
                // 备注
                block3.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                var formGrid = new UIForm(page.getContent());
                formGrid.setId("formGrid");
                var grid = page.createGrid(formGrid, dataOut);
                // 序号
                new ItField(grid);
                // 单位
                new StringField(grid, "单位", "unit_", 4);
                // 数量单位精确度
                new StringField(grid, "小数保留位数", "decimal_reserve_", 4);
                // 启用否
                var col3 = new BooleanField(grid, "启用否", "enable_", 4);
                col3.setBooleanText("已启用", "未启用");
                // 备注
                new StringField(grid, "备注", "remark_", 4);
                // 操作
                var operaField = new OperaField(grid, "操作", 2);
                operaField.setValue("修改");
                operaField.setShortName("");
                operaField.createUrl((record, url) -> {
                    url.setSite("FrmUnitDictionary.modify")
                            .putParam("unit_", record.getString("unit_"));
                });
            }

            // 显示业务消息
            String msg = page.getValue(buff, "msg");
            // A message left by an earlier action is shown once here and then cleared.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 右下角工具栏
            var footer = page.getFooter();
            // Adding is a separate page; the button opens append.
            footer.addButton("增加", "FrmUnitDictionary.append");
        }
        return page;
    }

    public IPage modify() {
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("查看单位字典详情");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUnitDictionary")) {
            // The redirect after saving carries no unit_ parameter, so reloading the same unit
            // depends on the value held under this buffer key.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUnitDictionary.modify")) {
                String unit = page.getValue(buff, "unit_");
                if (Utils.isEmpty(unit)) {
                    return page.setMessage("单位不允许为空");
                }
                var svr = PdmServices.SvrUnitDictionary.download.callLocal(this, DataRow.of(
                        "unit_", unit));
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                }

                var current = svr.dataOut().current();
                var form = page.createForm();
                form.setRecord(current);
                // 单位
                new StringField(form, "单位", "unit_").setReadonly(true);
                // 小数保留位数
                var fdDecimal = new StringField(form, "小数保留位数", "decimal_reserve_");
                // The pattern accepts digits only: "2" and "0" pass, while "-1" and "1.5" are
                // rejected.
                fdDecimal.setPattern("^\\d+$").setPlaceholder("请输入正整数");
                // 启用否
                new BooleanField(form, "启用否", "enable_");
                // 备注
                new StringField(form, "备注", "remark_");

                // 右下角工具栏
                var footer = page.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));
                // readAll returns a non-empty value only when the form was submitted. On a plain
                // visit the form simply shows the downloaded record.
                String submit = form.readAll();
                if (!Utils.isEmpty(submit)) {
                    // 更新数据库
                    var saveSvr = PdmServices.SvrUnitDictionary.modify.callLocal(this, form.current());
                    if (saveSvr.isFail()) {
                        return page.setMessage(saveSvr.dataOut().message());
                    }

                    buff.setValue("msg", "修改成功");
                    // Redirecting after the save means a browser refresh does not resubmit it, and
                    // the "修改成功" message is shown on the reloaded page.
                    return new RedirectPage(this, "FrmUnitDictionary.modify");
                }

                // 显示业务消息
                String msg = page.getValue(buff, "msg");
                // The one-time message is displayed and then cleared.
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    // 新增一个单位精确度
    public IPage append() {
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("新增单位字典");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmUnitDictionary.append")) {
            var form = page.createForm();
            // 单位
            new StringField(form, "单位", "unit_").setShowStar(true).setRequired(true);
            // 小数保留位数
            var fdDecimal = new StringField(form, "小数保留位数", "decimal_reserve_");
            // Unit and decimal places are both required, and the decimal field uses the same
            // digits-only pattern as in modify.
            fdDecimal.setShowStar(true).setRequired(true);
            fdDecimal.setPattern("^\\d+$").setPlaceholder("请输入正整数");
            // 启用否
            new BooleanField(form, "启用否", "enable_");
            // 备注
            new StringField(form, "备注", "remark_");

            // 右下角工具栏
            var footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", form.getId()));
            // Nothing is saved on a plain visit. Only a submit, detected by a non-empty readAll
            // result, triggers the append service.
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                var current = form.current();
                // 更新数据库
                var svr = PdmServices.SvrUnitDictionary.append.callLocal(this, current);
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                } else {
                    // For example, adding unit kg stores "单位 kg 新增成功".
                    buff.setValue("msg", String.format("单位 %s 新增成功", current.getString("unit_")));
                }

                // 显示业务消息
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
            return page;
        }
    }

    /**
     * Function dispatch is left to the base class default.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
