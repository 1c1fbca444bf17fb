/*
 * Imports Excel rows that pair an online shop name with a product code or a combined-product code,
 * and stores each pairing as a part sync record for that shop. importExcel builds the upload page
 * and declares the three column keys that importExecute later reads from each row. importExecute
 * handles one row at a time: it resolves the shop, then resolves the code to a single product, and
 * finally updates or inserts the sync record keyed by shop code and product code. importBefore and
 * importAfter do nothing, so every row stands on its own with no shared state.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.entity.PartSyncInfoEntity;
import site.obvoro.common.core.entity.S_link_goods_bind_body;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.entity.LinkGoodsBindHeadEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "Pdm", name = "导入线上店铺商品编码", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo2 extends CustomForm implements IimportExcel {

    /**
     * No default page is built here; the entry page for this form is importExcel.
     */
    @Override
    public IPage execute() {
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * 导入excel
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        // The column keys shopName, code and isBindGoods must match the names importExecute reads
        // from each row.
        page.setFuncCode("importExcel");
        page.addColumn("shopName", "店铺名");
        page.addColumn("code", "编码(商品编码/组合编码)");
        page.addColumn("isBindGoods", "组合商品(是/否)");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        ImportResult result = new ImportResult();

        // 空行与title就不过滤了

        // 读取店铺
        LinkShopInfoEntity linkShopInfo = EntityOne
                .open(handle, LinkShopInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("shop_name_", row.getString("shopName").trim())).get();
        // The shop name is trimmed before the lookup, but the failure message shows the untrimmed
        // cell value.
        if (linkShopInfo == null) {
            result.result(false);
            result.message("找不到对应店铺" + row.getString("shopName"));
            return result.fail();
        }
        // The code is held in an AtomicReference because the lambdas below capture it, and for
        // combined goods it is replaced after the lookup; unlike the shop name it is not trimmed.
        AtomicReference<String> partCode = new AtomicReference<>(row.getString("code"));
        // Only the exact text 是 after trimming marks a combined product; any other value,
        // including an empty cell, is treated as a plain product code.
        boolean isBindGoods = "是".equals(row.getString("isBindGoods").trim());

        if (isBindGoods) {// 如果是组合商品
            // 读取绑定商品
            EntityOne<LinkGoodsBindHeadEntity> linkGoodsBindHeadEntity = EntityOne.open(handle
                    , LinkGoodsBindHeadEntity.class, partCode.get());
            // The combined-product head is looked up directly by the code as its key.
            if (linkGoodsBindHeadEntity.isEmpty()) {
                result.result(false);
                result.message(String.format("找不到组合商品编码 %s ", partCode.get()));
                return result.fail();
            }
            EntityMany<S_link_goods_bind_body> bindBodys = EntityMany.open(handle, S_link_goods_bind_body.class, partCode.get());
            // A combined product must have exactly one body line; for example a combination of two
            // different items fails the row instead of picking one.
            if (bindBodys.size() != 1) {
                result.result(false);
                result.message(String.format("该组合商品 %s 下有0种或多种不同商品(暂仅支持组合商品下仅有一种商品的库存推送)", partCode.get()));
                return result.fail();
            }
            // 组合商品只获取第一个商品
            partCode.set(bindBodys.get(0).getItem_code_());

        } else {
            // 读取商品编码
            EntityOne<PartinfoEntity> partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Code_", partCode.get()).eq("Status_", 1));
            // A plain code is accepted only if a product with that Code_ exists and has Status_
            // equal to 1.
            if (partinfoEntity.isEmpty()) {
                result.result(false);
                result.message("找不到商品编码" + partCode.get());
                return result.fail();
            }
        }

        // 查找是否已经有存在的绑定的编码了
        PartSyncInfoEntity shopPartInfoEntity = EntityOne.open(handle, PartSyncInfoEntity.class
                , new String[]{linkShopInfo.getShop_code_(), partCode.get()}).update(entity -> entity.setCode_(partCode.get())
        ).orElseInsert(entity -> {
            // The sync record is keyed by the shop code and the resolved product code; when it
            // already exists only Code_ is rewritten, otherwise both fields are filled on insert.
            entity.setShop_code_(linkShopInfo.getShop_code_());
            entity.setCode_(partCode.get());
        });

        result.result(true);
        result.message("导入成功");
        // tid carries the UID_ of the record that was updated or inserted.
        result.tid(shopPartInfoEntity.getUID_());
        return result.succeed();
    }

    @Override
    public void importAfter(IHandle handle, DataSet excelSet, ImportFileEntity fileInfoEntity, ResultMessage resultMessage) {
    }
}
