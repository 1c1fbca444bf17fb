/*
 * Maintains component master data: headers in part_assembly_h keyed by code, and body rows keyed
 * by code plus part code, with part description and spec taken from PartinfoEntity. search lists
 * headers, and download returns one header with its body rows. appendHead and importExcel create
 * headers, and they fall back to getCode for a day-based code when the input has none. modify,
 * appendBody, deleteBody and importExcel change body rows, while copy clones a header and its body
 * under a part code. Body writes in modify, appendBody, importExcel and copy run inside a
 * Transaction that commits only after every row passes, so a DataQueryException thrown in the loop
 * skips the commit.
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
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.PartAssemblyBEntity;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 组件基础资料服务
 *
 */
@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-08")
public class SvrPartAssembly implements IService {

    /**
     * Each filter is applied only when its field has a value. start_date_ also reads end_date_, so
     * callers sending a start date must send an end date too. search_text_ matches code_ or name_
     * as one grouped OR.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        Set<PartAssemblyHEntity> many = EntityQuery.findMany(handle,
                PartAssemblyHEntity.class, where -> {
                    if (headIn.hasValue("start_date_")) {
                        // 相当于 between and
                        where.between("create_time_", headIn.getDatetime("start_date_").toDayStart(),
                                headIn.getDatetime("end_date_").toDayEnd());
                    }
                    if (headIn.hasValue("enable_")) {
                        // 相当于 等于
                        where.eq("enable_", headIn.getBoolean("enable_"));
                    }
                    if (headIn.hasValue("search_text_")) {
                        where.AND().or().like("code_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                                .like("name_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
                    }
                });
        DataSet dataSet = new DataSet();
        // Runs one body query per header, so the cost grows with the number of headers matched.
        for (PartAssemblyHEntity entity : many) {
            dataSet.createDataRow().loadFromEntity(entity);
            // 物料
            String material = EntityQuery.findMany(handle, PartAssemblyBEntity.class, entity.getCode_()).stream()
                    .map(PartAssemblyBEntity::getDesc_).collect(Collectors.joining(","));
            // material joins the body descriptions, for example "Screw" and "Nut" give
            // "Screw,Nut". A header without body rows gets an empty string.
            dataSet.setValue("material", material);
        }
        // The entities come back as a Set with no guaranteed order, so the rows are sorted by
        // code_ only after they are all built.
        dataSet.setSort("code_");
        return dataSet.setOk();
    }

    /**
     * The name check runs before the code check, so a duplicate name is reported even when the
     * code is also taken. New headers start disabled, and the caller gets the code, generated or
     * given, back in the head.
     */
    @DataValidate(value = "name_", name = "组件名称")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // 获取组件编码
        String code;
        if (headIn.hasValue("code_")) {
            code = headIn.getString("code_");
        } else {
            code = getCode(handle);
        }
        String name = headIn.getString("name_");
        EntityOne.open(handle, PartAssemblyHEntity.class, (SqlWhere where) -> {
            where.eq("name_", name);
        }).isPresentThrow(() -> new DataQueryException("组件名称 %s 已存在", name));
        // orElseInsert runs only after isPresentThrow has shown that the code is unused.
        EntityOne.open(handle, PartAssemblyHEntity.class, code).isPresentThrow(() -> new DataQueryException("组件编码 %s 已存在", code))
                .orElseInsert(entity -> {
                    entity.setCode_(code);
                    entity.setName_(headIn.getString("name_"));
                    entity.setType_(PartAssemblyHEntity.PartAssemblyHTypeEnum.组件);
                    entity.setEnable_(false);
                    entity.setRemark_(headIn.getString("remark_"));
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("code_", code);
        return dataOut.setOk();
    }

    /**
     * Finds the largest 9-character code created today for this corp that starts with today's
     * yyMMdd and adds one. For example, a max of "<yyMMdd>007" gives substring(6) = "007", so 7,
     * and returns "<yyMMdd>008". No match gives "<yyMMdd>001".
     */
    private String getCode(IHandle handle) {
        FastDate date = new FastDate();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(code_) as max from %s", "part_assembly_h");
        query.addWhere().eq("corp_no_", handle.getCorpNo())
                .between("create_time_", date.toDayStart(), date.toDayEnd()).like("code_", date.format("yyMMdd"), SqlWhere.LinkOptionEnum.Right)
                .eq("length(code_)", 9).build();
        query.open();
        var maxCode = query.getString("max");
        if (Utils.isEmpty(maxCode)) {
            return String.format("%s001", date.format("yyMMdd"));
        }
        int maxNo = Integer.parseInt(maxCode.substring(6));
        return String.format("%s%03d", date.format("yyMMdd"), maxNo + 1);
    }

    /**
     * Throws when the header is missing. Create and update user codes are turned into names
     * through UserList for the head and for each body row.
     */
    @DataValidate(value = "code_", name = "组件编码")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String code = headIn.getString("code_");
        // 打开单头
        Optional<PartAssemblyHEntity> headOption = EntityQuery.findOne(handle,
                PartAssemblyHEntity.class, code);
        if (headOption.isEmpty()) {
            throw new DataQueryException("找不到组件编码：%s", code);
        }
        PartAssemblyHEntity head = headOption.get();
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(head);
        dataOut.head().setValue("create_name_", UserList.getName(head.getCreate_user_()));
        dataOut.head().setValue("update_name_", UserList.getName(head.getUpdate_user_()));
        // 打开明细
        Set<PartAssemblyBEntity> bodySet = EntityQuery.findMany(handle,
                PartAssemblyBEntity.class, code);
        // Loads the part info in one batch before the loop, so each body row is matched in memory.
        // A row whose part is not found gets no BomLevel_ value.
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (PartAssemblyBEntity entity : bodySet) {
            dataOut.createDataRow().loadFromEntity(entity);
            String partCode = entity.getPart_code_();
            partList.get(partCode).ifPresent(partinfo -> {
                dataOut.setValue("BomLevel_", partinfo.getBomLevel_());
            });
            dataOut.setValue("create_name_", UserList.getName(entity.getCreate_user_()));
            dataOut.setValue("update_name_", UserList.getName(entity.getUpdate_user_()));
        }
        // Rows are sorted by create_time_ so that lines appear in the order they were added.
        dataOut.setSort("create_time_");
        return dataOut.setOk();
    }

    /**
     * The head update is posted before the Transaction is opened, so it is not part of the body
     * transaction that follows.
     */
    @DataValidate(value = "code_", name = "组件编码")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");
        EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class,
                        code)
                .isEmptyThrow(() -> new DataQueryException("找不到组件编码：%s", code));
        String name = headIn.getString("name_");
        // The duplicate-name query runs only when the name changed, so saving a header with its
        // own name does not collide with itself.
        if (!name.equals(head.get().getName_())) {
            EntityOne.open(handle, PartAssemblyHEntity.class, (SqlWhere where) -> {
                where.eq("name_", name);
            }).isPresentThrow(() -> new DataQueryException("组件名称 %s 已存在", name));
        }
        head.update(entity -> {
            entity.setName_(headIn.getString("name_"));
            entity.setEnable_(headIn.getBoolean("enable_"));
            entity.setRemark_(headIn.getString("remark_"));
        });

        // Body rows in dataIn can only update existing lines, matched by part_code_. An unknown
        // part code throws and skips the commit. Existing lines that are absent from dataIn are
        // left as they are.
        try (Transaction tx = new Transaction(handle)) {
            var many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            var map = many.map(PartAssemblyBEntity::getPart_code_);
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("part_code_");
                if (map.containsKey(partCode)) {
                    var entity = map.get(partCode);
                    entity.setAss_num_(dataIn.getDouble("ass_num_"));
                    entity.setRemark_(dataIn.getString("remark_"));
                    entity.setSelect_(dataIn.getBoolean("select_"));
                    many.post(entity);
                }else{
                    throw new DataQueryException("找不到商品编号：%s", partCode);
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Adds body lines for parts that are not yet in the component. Each new line copies desc_ and
     * spec_ from the part info and starts with ass_num_ = 1.
     */
    @DataValidate(value = "code_", name = "组件编码")
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");
        // 打开明细
        var many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
        try (Transaction tx = new Transaction(handle)) {
            // The map is taken from the lines that existed before this call, and a part code
            // already there aborts the whole batch.
            var map = many.map(PartAssemblyBEntity::getPart_code_);
            var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("part_code_");
                if (map.containsKey(partCode)) {
                    throw new DataQueryException("商品编号 %s 已存在", partCode);
                }
                // 获取商品信息
                partList.get(partCode).ifPresent(partinfo -> {
                    PartAssemblyBEntity entity = new PartAssemblyBEntity();
                    entity.setCode_(code);
                    entity.setPart_code_(partCode);
                    entity.setDesc_(partinfo.getDesc_());
                    entity.setSpec_(partinfo.getSpec_());
                    entity.setAss_num_(1);
                    many.post(entity);
                });
            }
            tx.commit();
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "code_", name = "组件编码"),
            @DataValidate(value = "part_code_", name = "商品编码")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        EntityOne.open(handle, PartAssemblyBEntity.class, headIn.getString("code_"), headIn.getString("part_code_"))
                .delete();
        return true;
    }

    /**
     * Imports one spreadsheet row per call: it resolves or creates the header, then adds one body
     * line.
     */
    @DataValidate(value = "name1_", name = "组件品名")
    public DataSet importExcel(IHandle handle, DataRow headIn) throws DataException {
        // Trims the name, then removes all line breaks, even inside the text. For example, name1
        // "Bolt\r\n" and name2 "M8" give "Bolt,M8", and an empty name2 gives "Bolt".
        String name1 = headIn.getString("name1_").trim().replaceAll("\\r\\n", "")
                .replaceAll("\\r", "")
                .replaceAll("\\n", "");
        String name2 = headIn.getString("name2_").trim().replaceAll("\\r\\n", "")
                .replaceAll("\\r", "")
                .replaceAll("\\n", "");
        String name = Utils.isEmpty(name2) ? name1 : String.format("%s,%s", name1, name2);
        // 获取组件编码
        String code;
        if (headIn.hasValue("code_")) {
            code = headIn.getString("code_");
        } else {
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, (SqlWhere where) -> {
                where.eq("name_", name);
            });
            if (head.isPresent()) {
                code = head.get().getCode_();
            } else {
                code = getCode(handle);
            }
        }

        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 单头
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, code);
            if (head.isEmpty()) {
                // Only an explicit code can clash with an existing name, because without code_ the
                // name lookup above has already reused that header's code.
                if (headIn.hasValue("code_")) {
                    EntityOne<PartAssemblyHEntity> nameHead = EntityOne.open(handle, PartAssemblyHEntity.class, (SqlWhere where) -> {
                        where.eq("name_", name);
                    });
                    if(nameHead.isPresent() && !code.equals(nameHead.get().getCode_())){
                        throw new DataQueryException("组件名称 %s 已存在", name);
                    }
                }
                // Imported headers are created enabled, unlike appendHead.
                head.orElseInsert(entity -> {
                    entity.setCode_(code);
                    entity.setName_(name);
                    entity.setType_(PartAssemblyHEntity.PartAssemblyHTypeEnum.组件);
                    entity.setEnable_(true);
                });
            }
            // 明细
            var many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            var map = many.map(PartAssemblyBEntity::getPart_code_);
            var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            PartAssemblyBEntity entity = new PartAssemblyBEntity();
            String partCode = headIn.getString("part_code_");
            // A part already in the component, or one missing from the part info, throws before
            // commit. A header inserted earlier in this call is then not committed either.
            if (map.containsKey(partCode)) {
                throw new DataQueryException("商品编号 %s 已存在", partCode);
            }
            // 获取商品信息
            Optional<PartinfoEntity> optional = partList.get(partCode);
            if (optional.isEmpty()) {
                throw new DataQueryException("商品 %s 不存在", partCode);
            }
            PartinfoEntity partEntity = optional.get();
            entity.setCode_(code);
            entity.setPart_code_(partCode);
            entity.setDesc_(partEntity.getDesc_());
            entity.setSpec_(partEntity.getSpec_());
            entity.setAss_num_(headIn.getDouble("ass_num_"));
            entity.setRemark_(headIn.getString("remark_"));
            many.post(entity);
            // UID_ is read after post so the caller gets the identifier of the new line.
            dataOut.head().setValue("UID_", entity.getUID_());
            tx.commit();
        }
        return dataOut.setOk();
    }

    // 复用
    @DataValidates({
            @DataValidate(value = "code_", name = "组件编码"),
            @DataValidate(value = "part_code_", name = "商品编号")
    })
    public DataSet copy(IHandle handle, DataRow headIn) throws DataException, PartNotFindException {
        // 原单据编码
        String code = headIn.getString("code_");
        String partCode = headIn.getString("part_code_");
        try (Transaction tx = new Transaction(handle)) {
            // 打开单头
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class,
                            code)
                    .isEmptyThrow(() -> new DataQueryException("找不到组件编码：%s", code));
            var headEntity = head.get();
            // 单据复用
            var newHeadEntity = new PartAssemblyHEntity();
            // 获取商品信息
            var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            newHeadEntity.setCode_(partCode);
            // 找到品名
            PartinfoEntity partInfo = partList.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
            String spec = partInfo.getSpec_();
            String desc = partInfo.getDesc_();
            String name = Utils.isEmpty(spec) ? desc : String.join(",", desc, spec);
            // 校验 name_ 或 code_ 是否已存在
            EntityMany<PartAssemblyHEntity> many = EntityMany.open(handle, PartAssemblyHEntity.class, (SqlWhere where) -> {
                where.AND().or().eq("name_", name).eq("code_", partCode);
            });
            if (many.isPresent()) {
                throw new DataQueryException("已存在重复的料品组件：%s", many.stream().findFirst().get().getCode_());
            }
            newHeadEntity.setName_(name);
            newHeadEntity.setEnable_(false);
            // The copy takes type_ and remark_ from the source but always starts disabled.
            newHeadEntity.setType_(headEntity.getType_());
            newHeadEntity.setRemark_(headEntity.getRemark_());
            // insert into
            head.post(newHeadEntity);
            var body = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            List<PartAssemblyBEntity> list = new ArrayList<>();
            // Each source line becomes a new entity under partCode with the same part, quantity,
            // selection flag and remark. All of them are inserted in one batch before commit.
            for (PartAssemblyBEntity entity : body) {
                PartAssemblyBEntity newEntity = body.newEntity();
                newEntity.setCode_(partCode);
                newEntity.setDesc_(entity.getDesc_());
                newEntity.setSpec_(entity.getSpec_());
                newEntity.setSelect_(entity.isSelect_());
                newEntity.setRemark_(entity.getRemark_());
                newEntity.setPart_code_(entity.getPart_code_());
                newEntity.setAss_num_(entity.getAss_num_());
                list.add(newEntity);
            }
            body.insert(list);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("code_", partCode);
        return dataOut.setOk();
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode. None of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPartAssembly.class);
    }
}
