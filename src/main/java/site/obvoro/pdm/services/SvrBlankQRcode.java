/*
 * Creates and lists lots of blank security codes. appendBody names a new lot from today's date and
 * a sequence number via getMaxLotNo and inserts its TotalSecurity summary with every code counted
 * as unused. In the same transaction it fills Partsecurity with that many codes, handing
 * generation to a registered plugin when one exists. search returns lot summaries capped by
 * maxRecord_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.BlankQRcodeSite;
import site.obvoro.common.core.entity.Partsecurity;
import site.obvoro.common.core.entity.TotalSecurityEntity;

/**
 * 
 * @apiNote 空白二维码
 */
@Component
@LastModified(main = "王明", name = "王明", date = "2024-02-22")
public class SvrBlankQRcode implements IService {
    // 空白二维码查询
    public DataSet search(IHandle handle, DataRow headIn) {
        // maxRecord_ from the head sets the row cap for the returned lots.
        EntityMany<TotalSecurityEntity> many = EntityMany.open(handle, TotalSecurityEntity.class,
                (Consumer<SqlWhere>) where -> {
                    where.sqlText().setMaximum(headIn.getInt("maxRecord_"));
                });
        return many.dataSet().setOk();
    }

    // 空白二维码新增
    @DataValidate(value = "total_num_", name = "总数量")
    public boolean appendBody(IHandle handle, DataRow headIn) throws DataException {
        Optional<SvrBlankQRcode_appendBodyImpl> pluginsOne = PluginsFactory.getPluginsOne(handle,
                SvrBlankQRcode_appendBodyImpl.class);
        // 自动化获取批号
        String lot_no_ = getMaxLotNo(handle);
        int total_num_ = headIn.getInt("total_num_");
        // The lot number is computed before the transaction opens; if a lot with that number
        // already exists, DataQueryException aborts before anything is inserted.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne.open(handle, TotalSecurityEntity.class, lot_no_).isPresentThrow(
                    () -> new DataQueryException("批号：%s 已存在", lot_no_))
                    .orElseInsert(item -> {
                        item.setLot_no_(lot_no_);
                        item.setRemark_(headIn.getString("remark_"));
                        item.setTotal_num_(total_num_);
                        item.setUnused_num_(total_num_);
                        item.setSite_(BlankQRcodeSite.getSite(handle));
                    });
            EntityMany<Partsecurity> many = EntityMany.open(handle, Partsecurity.class, lot_no_);
            // A registered plugin takes over code generation entirely. Otherwise total_num_ codes
            // of 10 random upper-case characters with Status_ 0 are inserted one by one.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().appendBody_attachGenratePartSecurity(handle, many, lot_no_, total_num_);
            } else {
                // 生成随机码
                for (int i = 0; i < total_num_; i++) {
                    many.insert(item -> {
                        item.setLotNo_(lot_no_);
                        item.setSecurityCode_(Utils.getStrRandom(10).toUpperCase());
                        item.setStatus_(0);
                    });
                }
            }
            // Lot summary and codes commit together.
            tx.commit();
        }
        return true;
    }

    // 获取当天的最大批号
    public String getMaxLotNo(IHandle handle) {
        FastDate now = new FastDate();
        MysqlQuery ds2 = new MysqlQuery(handle);
        ds2.add("select max(lot_no_) max from %s", "t_total_security");
        // Only lots this corporation created today count toward the sequence.
        ds2.addWhere().eq("corp_no_", handle.getCorpNo())
                .between("create_time_", now.toDayStart(), now.toDayEnd())
                .build();
        ds2.open();
        String max = ds2.getString("max");
        if (Utils.isEmpty(max)) {
            // A lot number is yyMMdd followed by a three-digit sequence, starting at 001 for the
            // day's first lot.
            return String.format("%s%03d", now.format("yyMMdd"), 1);
        }
        // The sequence is everything after the 6-character date, e.g. a maximum ending in 007
        // gives 008; past 999 the %03d format yields four digits.
        int nextLot = Integer.parseInt(max.substring(6)) + 1;
        return String.format("%s%03d", now.format("yyMMdd"), nextLot);
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrBlankQRcode.class);
    }

    /**
     * Plugin contract: receives the lot's Partsecurity collection, lot number and count, and does
     * the code inserts itself in place of the default loop.
     */
    public interface SvrBlankQRcode_appendBodyImpl extends PluginsImpl {
        void appendBody_attachGenratePartSecurity(IHandle handle, EntityMany<Partsecurity> many, String lot_no_,
                int total_num_);
    }
}
