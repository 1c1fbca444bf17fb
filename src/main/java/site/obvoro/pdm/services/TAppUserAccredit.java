/*
 * Stores and lists which object codes a user may access, for the current corporation. Append reads
 * the user code from the input head and one object code per input row. The code "0000" stands for
 * all objects. Append syncs the stored grants to that list and clears the user's cached grants.
 * Download returns the user's grants with object names, first adding a "0000" grant when the user
 * has none.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserAccreditEntity;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.WorkingException;

/**
 * Prototype scope makes the container build a fresh service object for each lookup, so the
 * dataIn/dataOut state of one call is not shared.
 */
@Scope("prototype")
@Component
public class TAppUserAccredit extends CustomService {

    /**
     * 批量保存
     *
     * @throws WorkingException
     */
    public boolean Append() throws WorkingException {
        // Every delete and insert below runs in this transaction. Commit only happens on the two
        // return paths, so any exception ends the method before commit.
        try (Transaction tx = new Transaction(this)) {
            String userCode = dataIn().head().getString("UserCode_");
            if ("".equals(userCode))
                throw new WorkingException("用户代码不允许为空！");
            // The first pass only looks for the "0000" row.
            dataIn().first();
            while (!dataIn().eof()) {
                if (dataIn().getString("ObjCode_").equals("0000")) {
                    // Without a head "Tag" field, a "0000" row wipes all the user's grants and
                    // returns at once, so no other input row is stored. With "Tag", only grants
                    // other than "0000" are deleted and the loop goes on.
                    if (!dataIn().head().exists("Tag")) //全选时删除所有权限
                    {
                        EntityMany.open(this, UserAccreditEntity.class, userCode)
                                .deleteAll();
                        UserAccreditVirautl.delCache(this, userCode);
                        tx.commit();
                        return true;
                    } else //全选时则将其他勾选删除
                        EntityMany.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                            where.eq("UserCode_", userCode)
                                    .neq("ObjCode_", dataIn().getString("ObjCode_"));
                        }).deleteAll();
                }
                dataIn().next();
            }
            // sl collects each submitted object code so that the final deleteIf can drop stored
            // grants the caller did not send.
            TStringList sl = new TStringList();
            dataIn().first();
            while (!dataIn().eof()) {
                String objCode = dataIn().getString("ObjCode_");
                // orElseInsert leaves an existing user/object grant as it is and inserts a row
                // only when the pair is missing.
                EntityOne.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                            where.eq("UserCode_", userCode)
                                    .eq("ObjCode_", objCode);
                        }).orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setUserCode_(userCode);
                    item.setObjCode_(objCode);
                });
                sl.add(dataIn().getString("ObjCode_"));
                dataIn().next();
            }
            // For example, if A, B and C are stored and the input rows are A and D, then D is
            // inserted and B and C are deleted, leaving A and D.
            EntityMany.open(this, UserAccreditEntity.class, userCode)
                    .deleteIf(item -> {
                        return sl.indexOf(item.getObjCode_()) == -1;
                    });
            // The cache is cleared after all writes so later reads rebuild it from the new rows.
            UserAccreditVirautl.delCache(this, userCode);
            tx.commit();
            return true;
        }
    }

    /**
     * 下载指定用户代码的权限
     *
     * @throws WorkingException
     */
    public boolean Download() throws WorkingException {
        String UserCode = dataIn().head().getString("UserCode_");
        if ("".equals(UserCode))
            throw new WorkingException("用户代码不允许为空！");
        BuildQuery query = new BuildQuery(this);

        // byField restricts the rows to this corporation and user. The left join keeps grants
        // whose code has no ObjType row, so their ObjName_ comes back empty.
        query.byField("ua.CorpNo_", getCorpNo());
        query.byField("ua.UserCode_", UserCode);
        query.add("select ua.UserCode_,ua.ObjCode_,ot.Name_ as ObjName_ ");
        query.add("from %s ua ", "UserAccredit");
        query.add("left join %s ot on ua.CorpNo_=ot.CorpNo_ and " +
                "ua.ObjCode_=ot.Code_", "ObjType");
        query.open();

        // 如果没数据就默认插入所有对象
        if (query.dataSet().eof() && !dataIn().head().exists("Tag")) {
            // Filtering on UID_ = 0 gives an empty set that serves only as an insert target. This
            // seeds a single "0000" grant when the user has none and the head has no "Tag".
            EntityMany.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("UID_", 0);
                    }).insert(item -> {
                item.setCorpNo_(getCorpNo());
                item.setUserCode_(UserCode);
                item.setObjCode_("0000");
            });
            // The query is reopened with the same SQL text so the newly inserted grant appears in
            // the result.
            query.open().attach(query.getCommandText()); // 重新查询
        }

        query.dataSet().first();
        while (!query.dataSet().eof()) {
            dataOut().append().current().copyValues(query.dataSet().current());
            // The "0000" row always gets the fixed all-objects label, whatever the join returned.
            if (dataOut().getString("ObjCode_").equals("0000"))
                dataOut().setValue("ObjName_", "所有对象");
            query.dataSet().next();
        }
        return true;
    }
}
