/*
 * Maintains material substitution records, where a source part on a document number may be swapped
 * for a replacement part, and resolves which replacements apply to an order line. append, modify
 * and download create, edit and read single records, each located by the three keys or by UID_.
 * search and searchReplacePart build result sets and fill in part descriptions and stock from
 * batch caches of part info and stock. The part keys are checked in append and modify, which
 * reject equal source and replacement codes and duplicate key triples.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.MaterialReplaceEntity;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceEntity;

@Component
@LastModified(name = "王明", date = "2024-03-20")
public class SvrMaterialReplace implements IService {

  /**
   * Lists every substitution on one document, with description, spec and unit for both parts;
   * fields stay unset when a part code has no entry in the part cache.
   */
  @DataValidate(value = "tb_no_", name = "单据编号")
  public DataSet search(IHandle handle, DataRow headIn) {
    String tbNo = headIn.getString("tb_no_");

    Set<MaterialReplaceEntity> set = EntityQuery.findMany(handle, MaterialReplaceEntity.class, tbNo);
    BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
    DataSet dataOut = new DataSet();
    for (MaterialReplaceEntity entity : set) {
      // setValue writes to the current row, so the lookups below must follow this row creation to
      // land on it.
      dataOut.createDataRow().loadFromEntity(entity);
      partList.get(entity.getPart_code_()).ifPresent(item -> {
        dataOut.setValue("Desc_", item.getDesc_());
        dataOut.setValue("Spec_", item.getSpec_());
        dataOut.setValue("Unit_", item.getUnit_());
      });
      partList.get(entity.getRepart_code_()).ifPresent(item -> {
        dataOut.setValue("ReDesc_", item.getDesc_());
        dataOut.setValue("ReSpec_", item.getSpec_());
        dataOut.setValue("ReUnit_", item.getUnit_());
      });
    }
    // Rows are ordered by source part code, so substitutions for the same material come out
    // together.
    dataOut.setSort("part_code_");
    return dataOut.setOk();
  }

  /**
   * Inserts a new substitution, enabled by default, and returns its generated UID_ in the head.
   */
  @DataValidates({
      @DataValidate(value = "tb_no_", name = "单据编号"),
      @DataValidate(value = "part_code_", name = "材料料号"),
      @DataValidate(value = "repart_code_", name = "替换材料料号")
  })
  public DataSet append(IHandle handle, DataRow headIn) throws DataException {
    String tbNo = headIn.getString("tb_no_");
    String partCode = headIn.getString("part_code_");
    String rePartCode = headIn.getString("repart_code_");

    // A part cannot replace itself, so equal codes are refused before any database access.
    if (partCode.equals(rePartCode)) {
      throw new DataValidateException("材料料号和替换材料料号不能相同");
    }

    // The tb_no_, part_code_ and repart_code_ triple is the lookup key: an existing match throws,
    // and otherwise the consumer fills in a new row that is inserted.
    MaterialReplaceEntity entity = EntityOne.open(handle, MaterialReplaceEntity.class, tbNo, partCode, rePartCode)
        .isPresentThrow(() -> new DataQueryException("该记录已经存在"))
        .orElseInsert(item -> {
          item.setTb_no_(tbNo);
          item.setPart_code_(partCode);
          item.setRepart_code_(rePartCode);
          item.setRemark_(headIn.getString("remark_"));
          item.setEnable_(true);
        });

    DataSet dataOut = new DataSet();
    dataOut.head().setValue("UID_", entity.getUID_());
    return dataOut.setOk();
  }

  /**
   * Loads one record by UID_ into the head and adds display names for both parts and for the
   * creating and updating users.
   */
  @DataValidate(value = "UID_", name = "UID_")
  public DataSet download(IHandle handle, DataRow headIn) throws DataException {
    MaterialReplaceEntity entity = EntityOne.open(handle, MaterialReplaceEntity.class, (Consumer<SqlWhere>) where -> {
      where.eq("UID_", headIn.getString("UID_"));
    }).isEmptyThrow(() -> new DataQueryException("找不到该记录")).get();

    DataSet dataOut = new DataSet();
    dataOut.head().loadFromEntity(entity);
    BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);

    // The name is the description alone when spec is empty, otherwise description and spec joined
    // by a comma, e.g. desc "Bolt" and spec "M6" give "Bolt,M6"; a part missing from the cache
    // leaves the field unset.
    partList.get(entity.getPart_code_()).ifPresent(item -> {
      if (Utils.isEmpty(item.getSpec_())) {
        dataOut.head().setValue("part_name_", item.getDesc_());
      } else {
        dataOut.head().setValue("part_name_", String.join(",", item.getDesc_(), item.getSpec_()));
      }
    });

    partList.get(entity.getRepart_code_()).ifPresent(item -> {
      if (Utils.isEmpty(item.getSpec_())) {
        dataOut.head().setValue("repart_name_", item.getDesc_());
      } else {
        dataOut.head().setValue("repart_name_", String.join(",", item.getDesc_(), item.getSpec_()));
      }
    }
    );
    dataOut.head().setValue("create_name_", UserList.getName(entity.getCreate_user_()));
    dataOut.head().setValue("update_name_", UserList.getName(entity.getUpdate_user_()));

    return dataOut.setOk();
  }

  /**
   * Edits the record found by UID_ and returns true once the update has run; the caller must send
   * enable_, since it is overwritten from input.
   */
  @DataValidates({
      @DataValidate(value = "UID_", name = "UID_"),
      @DataValidate(value = "tb_no_", name = "单据编号"),
      @DataValidate(value = "part_code_", name = "材料料号"),
      @DataValidate(value = "repart_code_", name = "替换材料料号")
  })
  public boolean modify(IHandle handle, DataRow headIn) throws DataException {
    String tbNo = headIn.getString("tb_no_");
    String partCode = headIn.getString("part_code_");
    String rePartCode = headIn.getString("repart_code_");
    String uid = headIn.getString("UID_");

    if (partCode.equals(rePartCode)) {
      throw new DataValidateException("材料料号和替换材料料号不能相同");
    }

    EntityOne<MaterialReplaceEntity> head = EntityOne.open(handle, MaterialReplaceEntity.class,
            (Consumer<SqlWhere>) where -> where.eq("UID_", uid))
        .isEmptyThrow(() -> new DataQueryException("找不到该记录"));

    MaterialReplaceEntity entity = head.get();
    // The duplicate lookup runs only when either part code changes, so saving a record with the
    // same codes does not find itself as a duplicate.
    if (!partCode.equals(entity.getPart_code_()) || !rePartCode.equals(entity.getRepart_code_())) {
      EntityOne.open(handle, MaterialReplaceEntity.class, tbNo, partCode, rePartCode)
          .isPresentThrow(() -> new DataQueryException("已经存在相同的记录，禁止保存"));
    }

    // tb_no_ from input is used only by the duplicate lookup above; this update does not write it.
    head.update(item -> {
      item.setPart_code_(partCode);
      item.setRepart_code_(rePartCode);
      item.setRemark_(headIn.getString("remark_"));
      item.setEnable_(headIn.getBoolean("enable_"));
    });
    return true;
  }


  /**
   * Returns candidate replacements for one part on an order line, merging the general replacement
   * table with document-specific substitutions found through the BOM of the order's parts.
   */
  @DataValidates({
      @DataValidate(value = "PartCode_", name = "商品编号"),
      @DataValidate(value = "OrdNo_", name = "订单编号"),
      @DataValidate(value = "OrdIt_", name = "订单序")
  })
  public DataSet searchReplacePart(IHandle handle, DataRow headIn) throws DataException {
    // OrdIt_ arrives as a string and is compared with "0" below, so "00" would take the
    // single-line branch.
    String partCode = headIn.getString("PartCode_");
    String ordNo = headIn.getString("OrdNo_");
    String ordIt = headIn.getString("OrdIt_");

    // 查找出所有替代品信息
    Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class,
        where -> where.eq("PartCode_", partCode)
            .eq("Disable_", true));

    DataSet dataOut = new DataSet();

    BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
    BatchCache<Partstock> stockList = EntityQuery.findBatch(handle, Partstock.class);
    // Each entry adds one row keyed by RePartCode_, with part details and current stock when
    // cached.
    for (PartreplaceEntity entity : replaceSet) {
      dataOut.append();
      dataOut.setValue("RePartCode_", entity.getRePartCode_());
      partList.get(entity.getRePartCode_()).ifPresent(item -> {
        dataOut.setValue("Desc_", item.getDesc_());
        dataOut.setValue("Spec_", item.getSpec_());
        dataOut.setValue("Unit_", item.getUnit_());
        dataOut.setValue("Class1_", item.getClass1_());
        dataOut.setValue("Class2_", item.getClass2_());
        dataOut.setValue("Class3_", item.getClass3_());
        dataOut.setValue("Brand_", item.getBrand_());
      });
      stockList.get(entity.getRePartCode_()).ifPresent(item -> {
        dataOut.setValue("Stock_", item.getStock_());
      });
    }

    //如果订单序为0，则查主料号bom中需要的替代料，不为0则查询对应的子料bom中需要的替代料
    Optional<Ordh> optional = EntityQuery.findOne(handle, Ordh.class, ordNo);
    if (optional.isEmpty()) {
      throw new DataQueryException("找不到订单编号：%s", ordNo);
    }
    Ordh ordh = optional.get();
    List<String> tbNoList = new ArrayList<>();

    if (ordIt.equals("0")) {
      //查出订单中的子料号
      Set<Ordb> ordbSet = EntityQuery.findMany(handle, Ordb.class, ordNo);
      for (Ordb entity : ordbSet) {
        DataSet cdsBOM = Ordh.getBOML1(handle, ordh.getCusCode_(), entity.getPartCode_());
        if (cdsBOM.eof()) {
          continue;
        }
        tbNoList.add(cdsBOM.getString("TBNo_"));
      }
    } else {
      // A line that does not exist adds nothing, so the method then returns only the general
      // replacements.
      EntityQuery.findOne(handle, Ordb.class, ordNo, ordIt).ifPresent(item -> {
        DataSet cdsBom = Ordh.getBOML1(handle, ordh.getCusCode_(), item.getPartCode_());
        if (!cdsBom.eof()) {
          tbNoList.add(cdsBom.getString("TBNo_"));
        }
      });
    }

    // With no document numbers, the substitution query is skipped entirely rather than run with an
    // empty IN list.
    if (!Utils.isEmpty(tbNoList)) {
      Set<MaterialReplaceEntity> materialSet = EntityQuery.findMany(handle, MaterialReplaceEntity.class,
          where -> where.in("tb_no_", tbNoList).eq("part_code_", partCode).eq("enable_", true));
      for (MaterialReplaceEntity entity : materialSet) {
        // Codes already present are skipped, e.g. general replacements B and C plus substitutions
        // C and D give rows B, C, D, with C listed once.
        if (!dataOut.locate("RePartCode_", entity.getRepart_code_())) {
          dataOut.append().setValue("RePartCode_", entity.getRepart_code_());
          partList.get(entity.getRepart_code_()).ifPresent(item -> {
            dataOut.setValue("Desc_", item.getDesc_());
            dataOut.setValue("Spec_", item.getSpec_());
            dataOut.setValue("Unit_", item.getUnit_());
            dataOut.setValue("Class1_", item.getClass1_());
            dataOut.setValue("Class2_", item.getClass2_());
            dataOut.setValue("Class3_", item.getClass3_());
            dataOut.setValue("Brand_", item.getBrand_());
          });
          stockList.get(entity.getRepart_code_()).ifPresent(item -> {
            dataOut.setValue("Stock_", item.getStock_());
          });
        }
      }
    }

    return dataOut.setOk();
  }

  /**
   * Passes this class to ServiceSign.buildSourceCode; request handling does not go through it.
   */
  public static void main(String[] args) {
    ServiceSign.buildSourceCode(SvrMaterialReplace.class);
  }
}
