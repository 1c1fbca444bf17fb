/*
 * Manages combination goods, each made of a head row in s_link_goods_bind_head and item rows in
 * s_link_goods_bind_body, and exposes operations to list, create, read, change, export, import and
 * delete them. Each public method reads its parameters from dataIn() (the head, or the rows for
 * save and import) and writes results into dataOut(). Each SQL query built here filters on the
 * caller's corp number, so one corp never reads or changes another's combinations. Changes that
 * touch several rows run inside a Transaction and reach commit only after every step has
 * succeeded.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.LinkGoodsBindHeadEntity;

@Description("组合商品")
@Component
@Scope("prototype")
public class SvrGoodsBind extends CustomService {

    /**
     * Lists head rows for the current corp, narrowed by the optional date range, row limit and
     * search text, and appends the matches to dataOut().
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s", "s_link_goods_bind_head");
        f.byField("corp_no_", getCorpNo());

        // When TBDate_From is given, TBDate_To is read as well. The upper bound is moved one day
        // later so a range ending on day D still matches rows dated at any time during D.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("app_date_", headIn.getFastDate("TBDate_From").getDate(),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1).getDate());
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against both the combination code and its name.
            f.byLink(new String[]{"bind_sn_", "bind_name_"}, headIn.getString("SearchText_"));
        }
        f.open();

        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    //主表新增
    public boolean append() throws DataValidateException, WorkingException {
        // Requires code, name and weight in the head before anything is written.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        DataValidateException.stopRun("组合商品名称不允许为空", !headIn.hasValue("bind_name_"));
        String bind_name = headIn.getString("bind_name_");

        DataValidateException.stopRun("组合商品重量不允许为空", !headIn.hasValue("bind_weight_"));
        double bind_weight = headIn.getDouble("bind_weight_");

        //先查后增
        EntityOne.open(this, LinkGoodsBindHeadEntity.class, bind_sn)
                .isPresentThrow(() -> new WorkingException(bind_name))//是否存在
                .orElseInsert(item -> {
                    item.setCorp_no_(getCorpNo());
                    item.setBind_sn_(bind_sn);
                    item.setBind_name_(bind_name);
                    item.setBind_weight_(bind_weight);
                });

        //对外传变量
        dataOut().head().setValue("bind_sn_", bind_sn);
        return true;
    }

    //主从表查询
    public boolean download() throws DataValidateException {
        // Returns one combination: its head row copied into the output head, and its item rows
        // appended as the dataset body.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        //主表
        MysqlQuery cdsHead = new MysqlQuery(this);
        cdsHead.add("select * from %s", "s_link_goods_bind_head");
        cdsHead.add("where corp_no_='%s'", getCorpNo());
        cdsHead.add("and bind_sn_='%s'", bind_sn);
        cdsHead.open();
        // Stops when the code has no head row in this corp, so no empty body is returned for an
        // unknown code.
        DataValidateException.stopRun("当前组合商品货号不存在", cdsHead.eof());
        dataOut().head().copyValues(cdsHead.current());

        //从表
        MysqlQuery cdsBody = new MysqlQuery(this);
        // The inner join with PartInfo adds each item's Desc_ and Spec_. Item rows whose code has
        // no matching PartInfo entry for the corp are left out of the result.
        cdsBody.add("select b.*,p.Desc_,p.Spec_ from %s b", "s_link_goods_bind_body");
        cdsBody.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.item_code_", "PartInfo");
        cdsBody.add("where b.corp_no_='%s'", getCorpNo());
        cdsBody.add("and b.bind_sn_='%s'", bind_sn);
        cdsBody.open();
        //添加到ds最后
        dataOut().appendDataSet(cdsBody);
        return true;
    }

    //导出
    public boolean getDataExport() {
        // Builds a flat export with one row per item, each joined to its head and to PartInfo. The
        // item's ListUP_ price is returned under the name item_price_.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select h.bind_sn_,h.bind_name_,h.bind_weight_,h.app_date_,");
        f.add("b.item_code_,b.is_gift_,b.item_quantity_,");
        f.add("pi.Desc_,pi.Spec_,pi.ListUP_ as item_price_");
        f.add("from %s h", "s_link_goods_bind_head");
        f.add("inner join %s b on h.corp_no_=b.corp_no_ and h.bind_sn_=b.bind_sn_", "s_link_goods_bind_body");
        f.add("inner join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.item_code_", "PartInfo");
        f.byField("h.corp_no_", getCorpNo());
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.bind_sn_", "h.bind_name_"}, headIn.getString("SearchText_"));
        }
        // Sorting by code keeps all items of one combination next to each other, which the
        // blanking loop below relies on.
        f.setOrderText("order by h.bind_sn_ desc");
        f.openReadonly();

        String old_bind_sn = "";
        //写入导出表中
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        //导出前更改显示值
        while (dataOut.fetch()) {
            //品牌名称
            dataOut.setValue("bind_brand_", getCorpNo() + "-组合");
            //货号
            dataOut.setValue("bind_sn_", dataOut.getString("bind_sn_").trim());
            dataOut.setValue("bind_name_", dataOut.getString("bind_name_").trim());
            //商品编号
            dataOut.setValue("item_code_", dataOut.getString("item_code_").trim());
            // The trimmed code is kept before it may be blanked, so old_bind_sn always holds the
            // real code of the previous row.
            String bind_sn = dataOut.getString("bind_sn_");
            // Only the first row of each combination keeps its code, name and brand. For codes A,
            // A, B the second A row gets empty values, so the export reads as one group per
            // combination.
            if (old_bind_sn.equals(dataOut.getString("bind_sn_"))) {
                dataOut.setValue("bind_sn_", "");
                dataOut.setValue("bind_name_", "");
                dataOut.setValue("bind_brand_", "");
            }
            old_bind_sn = bind_sn;
        }
        return true;
    }

    //主表修改
    public boolean modify() throws DataValidateException, WorkingException {
        // Updates only the name and weight of an existing head. The code itself is only used to
        // find the row.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品名称不允许为空", !headIn.hasValue("bind_name_"));
        String bind_name = headIn.getString("bind_name_");

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        DataValidateException.stopRun("组合商品重量不允许为空", !headIn.hasValue("bind_weight_"));
        double bind_weight = headIn.getDouble("bind_weight_");


        //先查后修改
        EntityOne.open(this, LinkGoodsBindHeadEntity.class, bind_sn)
                .isEmptyThrow(() -> new WorkingException("当前组合商品货号不存在"))
                .update(item -> {
                    item.setBind_name_(bind_name);
                    item.setBind_weight_(bind_weight);
                });

        return true;
    }

    //记录表保存
    public boolean save() throws DataValidateException {
        // Updates the quantity and gift flag of existing item rows, one input row at a time. It
        // never inserts rows.
        DataSet dataIn = dataIn();
        // An empty input is rejected before the transaction opens.
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());

        //开启事务
        try (Transaction tx = new Transaction(this)) {
            //行修改
            while (dataIn.fetch()) {
                //货号
                String bind_sn = dataIn.getString("bind_sn_");
                // Each row needs a code and an item code, and a quantity of at least 1. A row with
                // quantity 0 stops the whole save.
                DataValidateException.stopRun("bind_sn_ 不允许为空", Utils.isEmpty(bind_sn));
                //商品编号
                String item_code = dataIn.getString("item_code_");
                DataValidateException.stopRun("item_code_ 不允许为空", Utils.isEmpty(item_code));
                //商品数量
                int item_quantity = dataIn.getInt("item_quantity_");
                DataValidateException.stopRun("商品数量不允许小于1", item_quantity < 1);
                //是否赠品
                boolean is_gift = dataIn.getBoolean("is_gift_");

                //在明细表查询数据是否存在
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s", "s_link_goods_bind_body");
                cdsTmp.add("where corp_no_='%s'", getCorpNo());
                cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
                cdsTmp.open();
                //如果存在就修改
                DataValidateException.stopRun("当前组合商品货号不存在", cdsTmp.eof());

                //修改商品数量和是否赠品
                cdsTmp.edit();
                cdsTmp.setValue("item_quantity_", item_quantity);
                cdsTmp.setValue("is_gift_", is_gift);
                cdsTmp.setValue("update_user_", getUserCode());
                cdsTmp.setValue("update_date_", new Datetime());
                cdsTmp.post();
            }
            // Commit is reached only after every row passes its checks. An exception on any row
            // leaves the transaction uncommitted.
            tx.commit();
        }
        return true;
    }

    //从表添加
    public boolean drop() throws DataValidateException {
        // Adds one item row for a code and item code, with quantity 1, not a gift, and the current
        // user and time as creator and last editor.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        DataValidateException.stopRun("商品编号不允许为空", !headIn.hasValue("item_code_"));
        String item_code = headIn.getString("item_code_");

        //在明细表查询数据是否存在
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "s_link_goods_bind_body");
        cdsTmp.add("where corp_no_='%s'", getCorpNo());
        cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
        cdsTmp.open();
        //已存在则报错
        DataValidateException.stopRun("当前组合商品货号已存在", !cdsTmp.eof());

        //如果不存在就添加默认信息
        cdsTmp.append();
        cdsTmp.setValue("corp_no_", getCorpNo());
        cdsTmp.setValue("bind_sn_", bind_sn);
        cdsTmp.setValue("item_code_", item_code);
        cdsTmp.setValue("item_quantity_", 1);
        cdsTmp.setValue("is_gift_", false);

        cdsTmp.setValue("app_user_", getUserCode());
        cdsTmp.setValue("app_date_", new Datetime());
        cdsTmp.setValue("update_user_", getUserCode());
        cdsTmp.setValue("update_date_", new Datetime());
        cdsTmp.post();
        return true;
    }

    //从表删除
    public boolean delete() throws DataValidateException {
        // Removes the single item row matching the combination code and item code, and fails if
        // there is none.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        DataValidateException.stopRun("商品编号不允许为空", !headIn.hasValue("item_code_"));
        String item_code = headIn.getString("item_code_");


        //在明细表查询数据是否已存在
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "s_link_goods_bind_body");
        cdsTmp.add("where corp_no_='%s'", getCorpNo());
        cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
        cdsTmp.open();
        //如果存在就删除
        DataValidateException.stopRun("当前组合商品货号不存在", cdsTmp.eof());

        cdsTmp.delete();
        return true;
    }

    //主从表删除
    public boolean deleteBind() throws DataValidateException, WorkingException {
        // Deletes a whole combination: first all of its item rows, then its head row, inside one
        // transaction.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        try (Transaction tx = new Transaction(this)) {
            //从表
            MysqlQuery dsBody = new MysqlQuery(this);
            dsBody.add("select * from %s", "s_link_goods_bind_body");
            dsBody.add("where corp_no_='%s' and bind_sn_='%s'", getCorpNo(), bind_sn);
            dsBody.open();
            while (dsBody.fetch()) {
                dsBody.delete();
            }

            //主表
            MysqlQuery dsHead = new MysqlQuery(this);
            dsHead.add("select * from %s", "s_link_goods_bind_head");
            dsHead.add("where corp_no_='%s' and bind_sn_='%s'", getCorpNo(), bind_sn);
            dsHead.open();
            // A missing head throws before commit, so the item deletions made just above are not
            // committed either.
            if (dsHead.eof()) {
                throw new WorkingException("组合商品不存在，无法删除");
            } else {
                dsHead.delete();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Creates or updates a combination from imported data. The head fields come from the dataset
     * head and the items from its rows, all in one transaction.
     */
    public boolean importRecordByExcel() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("组合商品货号不允许为空", !headIn.hasValue("bind_sn_"));
        DataValidateException.stopRun("组合商品名称不允许为空", !headIn.hasValue("bind_name_"));
        String bindSn = headIn.getString("bind_sn_");

        try (Transaction tx = new Transaction(this)) {
            // 组合不存在就新增，存在就更新名称、重量
            MysqlQuery head = new MysqlQuery(this);
            head.add("select * from %s", "s_link_goods_bind_head");
            head.add("where corp_no_='%s'", getCorpNo());
            head.add("and bind_sn_='%s'", bindSn);
            head.open();
            // An existing head is edited in place. A new head also gets corp, code and creator
            // fields, which an existing row keeps unchanged.
            if (!head.eof()) {
                head.edit();
            } else {
                head.append();
                head.setValue("corp_no_", getCorpNo());
                head.setValue("bind_sn_", bindSn);
                head.setValue("app_user_", getUserCode());
                head.setValue("app_date_", new Datetime());
            }
            head.setValue("bind_name_", headIn.getString("bind_name_"));
            head.setValue("bind_weight_", headIn.getDouble("bind_weight_"));
            head.setValue("update_user_", getUserCode());
            head.setValue("update_date_", new Datetime());
            head.post();

            // 明细按 item_code_ 合并追加/更新
            MysqlQuery body = new MysqlQuery(this);
            // Loads every existing item row of the combination once, so each imported row can be
            // matched in memory with locate instead of another query.
            body.add("select * from %s", "s_link_goods_bind_body");
            body.add("where corp_no_='%s'", getCorpNo());
            body.add("and bind_sn_='%s'", bindSn);
            body.open();
            dataIn.first();
            while (dataIn.fetch()) {
                String itemCode = dataIn.getString("item_code_");
                // 校验商品编号在 PartInfo 中是否存在
                if (!existInPartInfo(itemCode)) {
                    throw new WorkingException(String.format("商品编号 %s 在系统中不存在，请确认！", itemCode));
                }
                // Matches an existing row by item code and overwrites its quantity and gift flag,
                // or appends a new row. A code repeated in the input updates the row its earlier
                // occurrence handled, so the later values remain.
                if (body.locate("item_code_", itemCode)) {
                    body.edit();
                } else {
                    body.append();
                    body.setValue("corp_no_", getCorpNo());
                    body.setValue("bind_sn_", bindSn);
                    body.setValue("item_code_", itemCode);
                    body.setValue("app_user_", getUserCode());
                    body.setValue("app_date_", new Datetime());
                }
                body.setValue("item_quantity_", dataIn.getInt("item_quantity_"));
                body.setValue("is_gift_", dataIn.getBoolean("is_gift_"));
                body.setValue("update_user_", getUserCode());
                body.setValue("update_date_", new Datetime());
                body.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Returns true when PartInfo holds at least one row for the current corp with this part code.
     */
    private boolean existInPartInfo(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and Code_='%s'", partCode);
        ds.open();
        return !ds.eof();
    }
}
