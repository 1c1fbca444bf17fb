/*
 * Maintains coding principles for part categories: one head row in codeprincipleh per corporation
 * and Code_, plus body rows in codeprincipleb that describe the segments of a part code. Each
 * public method reads its parameters from the head of dataIn (and from its rows where body data is
 * sent), limits every query to the session's corporation, and writes results to dataOut. append
 * creates only the head, while body rows are written by modify, appendBody and deleteBody. modify
 * checks the rule and segment sizes against the head's CodeLen_ inside one transaction.
 * updateLastNo and saveOption adjust head defaults, the class's last part number and the selected
 * spec option.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.entity.CodeclassEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * Prototype scope gives each lookup a fresh instance, so the dataIn and dataOut of one call are
 * not shared with another.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-07")
public class SvrPartPrinciple extends CustomService {

    // 查询类别设定
    public boolean search() {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        // The corporation filter is always applied, and each optional filter below is added only
        // when its input field has a value, so an empty head lists every principle of the
        // corporation.
        f.byField("CorpNo_", this.getCorpNo());
        // 类别代码
        if (headIn.hasValue("ClassCode_")) {
            f.byField("ClassCode_", headIn.getString("ClassCode_"));
        }
        // 代码
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        // 名称
        if (headIn.hasValue("Name_")) {
            // Name_ and SearchText_ go through byLink instead of byField, and SearchText_ is
            // matched against four columns at once.
            f.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        }
        //文字查詢
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Name_", "Code_", "Rule_", "ClassCode_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "codeprincipleh");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

  // 根據Code_查询表头及身档
    public boolean download() throws DataValidateException {
        var headIn = dataIn().head();
        String Code_ = headIn.getString("Code_"); 
        // stopRun throws with the message when its condition is true, so an empty Code_ ends the
        // call before any query runs.
        DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));
        // 查询头档 codeprincipleh
    
        var dsH = new MysqlQuery(this);
        dsH.add("select h.*,c.LastNo_ from %s h", "codeprincipleh");
        // Because this is an inner join, a head whose ClassCode_ has no codeclass row is not
        // returned and is reported as missing, and LastNo_ is taken from the class.
        dsH.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.ClassCode_=c.Code_", "codeclass");
        dsH.add("where h.CorpNo_='%s' and h.Code_='%s'", this.getCorpNo(), escapeSql(Code_));
        dsH.open();
        if(dsH.eof()){
          throw new DataValidateException(String.format("类别代码 %s 不存在！", Code_));  
        }
        // The output head gets every head column, then two display names resolved from the user
        // codes.
        this.dataOut().head().copyValues(dsH.current());
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", UserList.getName(appUser));
           //查询身档  codeprincipleb
        var dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "codeprincipleb");
        dsB.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(Code_));
        dsB.open();
        // Body rows become the output's rows, and the head data stays in the output head.
        this.dataOut().appendDataSet(dsB);  
           return true;
    }

        public boolean append() throws DataValidateException {
            var headIn = dataIn().head();
            
            String Code_ = headIn.getString("Code_"); 
            // Only these five fields are required; Name_, CodeDesc_ and the unit fields may be
            // empty.
            DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));
            String ClassCode_ = headIn.getString("ClassCode_"); 
            DataValidateException.stopRun("大类代码不允许为空！", "".equals(ClassCode_));
            String Rule_ = headIn.getString("Rule_"); 
            DataValidateException.stopRun("编码规则不允许为空！", "".equals(Rule_));
            String Brand_ = headIn.getString("Brand_"); 
            DataValidateException.stopRun("品牌不允许为空！", "".equals(Brand_));
            String Class1_ = headIn.getString("Class1_"); 
            DataValidateException.stopRun("大类不允许为空！", "".equals(Class1_));

          var ds = new MysqlQuery(this);
          ds.add("select * from %s", "codeprincipleh");
          ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code_));
          ds.open();
          // A second head with the same Code_ in the same corporation is rejected.
          if (!ds.eof()) {
              throw new DataValidateException(String.format("类别代码 %s 已存在，请重新输入！", Code_));
          }
          // Only the head row is inserted here, and no body rows are written. CodeLen_ and
          // FlowLen_ are set only in this method, so later length checks in modify use the values
          // stored here.
          ds.append();
          ds.setValue("CorpNo_", this.getCorpNo());
          ds.setValue("ClassCode_", ClassCode_);
          ds.setValue("Code_", Code_);
          ds.setValue("Name_", headIn.getString("Name_"));
          ds.setValue("Rule_", Rule_);
          ds.setValue("CodeDesc_", headIn.getString("CodeDesc_"));
          ds.setValue("CWCode_", headIn.getString("CWCode_"));
          ds.setValue("Brand_", Brand_);
          ds.setValue("Class1_", Class1_);
          ds.setValue("Class2_", headIn.getString("Class2_"));
          ds.setValue("Class3_", headIn.getString("Class3_"));
          ds.setValue("Unit_", headIn.getString("Unit_"));
          ds.setValue("Unit1_", headIn.getString("Unit1_"));
          ds.setValue("Rate1_", headIn.getDouble("Rate1_"));
          ds.setValue("PartSource_", headIn.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));
          ds.setValue("CodeLen_", headIn.getInt("CodeLen_"));
          ds.setValue("FlowLen_", headIn.getInt("FlowLen_"));
          ds.setValue("UpdateUser_", this.getUserCode());
          ds.setValue("UpdateDate_", new Datetime());
          ds.setValue("AppUser_", this.getUserCode());
          ds.setValue("AppDate_", new Datetime());
          ds.post();
          
        // The new Code_ is returned in the output head.
        this.dataOut().head().setValue("Code_", Code_);
          return true;
    }

          public boolean modify() throws DataValidateException {
            var headIn = dataIn().head();
            var dataIn = dataIn();
            String Code_ = headIn.getString("Code_"); 
            DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));
            
            // The head update, the deletion of old body rows and the rewrite all share this
            // transaction, and commit is reached only when every check below passes.
            try(Transaction tx = new Transaction(this)) {
                // 開始更新表頭
              var dsH = new MysqlQuery(this);
              dsH.add("select * from %s", "codeprincipleh");
              dsH.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code_));
              dsH.open();
              if(dsH.eof()){
                throw new DataValidateException(String.format("类别代码 %s 不存在！", Code_));  
              }
              // The fields set next are overwritten from the input whether or not they were sent.
              dsH.edit();
              dsH.setValue("Name_", headIn.getString("Name_"));
              dsH.setValue("CodeDesc_", headIn.getString("CodeDesc_"));
              dsH.setValue("Unit_", headIn.getString("Unit_"));
              dsH.setValue("Unit1_", headIn.getString("Unit1_"));
              dsH.setValue("Rate1_", headIn.getDouble("Rate1_"));
              
              if (headIn.hasValue("Rule_")) {// 编码规则的累计数不能大于总码长
                String Rule_ = headIn.getString("Rule_");
                // Each character that is a single digit or '-' counts toward the length; a digit
                // adds its value and '-' adds 1, while any other character adds nothing. For
                // example, "3-2-4" gives 3+1+2+1+4 = 11.
                Pattern pattern = Pattern.compile("^[-\\d]$");
                int totalLen = 0;
                for (int i = 0; i < Rule_.length(); i++) {
                    String str = Rule_.substring(i, i + 1);
                    if (pattern.matcher(str).matches()) {
                        if ("-".equals(str)) {
                            totalLen += 1;
                        } else {
                            totalLen += Integer.parseInt(str);
                        }
                    }
                }
                // The total is compared with the stored CodeLen_, because modify never changes
                // CodeLen_.
                if (totalLen > dsH.getInt("CodeLen_")) {
                    throw new DataValidateException(String.format("设置的编码长度为 %s，超过总编码长度 %s，请检查！",
                            totalLen, dsH.getInt("CodeLen_")));
                }
                dsH.setValue("Rule_", headIn.getString("Rule_"));
              }
             
              // Brand_ and Class1_ were required at append, so they are replaced only when a value
              // is supplied.
              if (headIn.hasValue("Brand_")) {
                dsH.setValue("Brand_", headIn.getString("Brand_"));
              }
              if (headIn.hasValue("Class1_")) {
                dsH.setValue("Class1_", headIn.getString("Class1_"));
              }

              dsH.setValue("Class2_", headIn.getString("Class2_"));
              dsH.setValue("Class3_", headIn.getString("Class3_"));
              dsH.setValue("CWCode_", headIn.getString("CWCode_"));
              dsH.setValue("PartSource_", headIn.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));
              dsH.setValue("UpdateUser_", this.getUserCode());
              dsH.setValue("UpdateDate_", new Datetime());
              dsH.post();
               // 開始更新身檔
              var dsB = new MysqlQuery(this);
              dsB.add("select * from %s", "codeprincipleb");
              dsB.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code_));
              dsB.open();
              // Every existing body row is deleted, and the body is rebuilt from the input rows.
              while (dsB.fetch()) {
                  dsB.delete();
              }
              // total sums the Size_ of rows flagged IsPartCode_ and feeds both the flag rule and
              // the final length check.
              dataIn.first();
              int total = 0;
              dsB.first();
            
              while (dataIn.fetch()) {
                // Types 2 and 3 skip the spec code checks. locate only sees rows already appended
                // in this loop, so a repeated SpecCode_ is caught at its second occurrence.
                if(dataIn.getInt("Type_") != 2 && dataIn.getInt("Type_") != 3){
                  if(dsB.locate("SpecCode_",dataIn.getString("SpecCode_"))){
                    throw new DataValidateException(String.format("序 %s 类型为[规格]的规格类码不允许重复！", dataIn.getInt("It_"))); 
                  }
                }
              dsB.append();
              dsB.setValue("CorpNo_", this.getCorpNo());
              dsB.setValue("Code_", Code_);
              dsB.setValue("It_", dataIn.getInt("It_"));
              
              dsB.setValue("Type_", dataIn.getInt("Type_"));
              if(dataIn.getInt("Type_") != 2 && dataIn.getInt("Type_") != 3){
                if("".equals(dataIn.getString("SpecCode_"))){
                    throw new DataValidateException(String.format("序 %s 类型为[规格]的规格类码不允许为空！", dataIn.getInt("It_")));
                }
              }
              
              dsB.setValue("SpecCode_", dataIn.getString("SpecCode_"));
              dsB.setValue("SpecName_", dataIn.getString("SpecName_"));

              // For type 0 rows, Size_ must equal the CodeLen_ of that spec in partspech; an
              // unknown spec yields 0, so only a Size_ of 0 passes.
              if(dataIn.getInt("Type_") == 0){
                int len = this.getSpecCodeLen(dataIn.getString("SpecCode_"));
                if(len != dataIn.getInt("Size_")){
                  throw new DataValidateException("您修改的规格长度与规格定义中的长度不符！");
                }
              }
              dsB.setValue("Size_", dataIn.getInt("Size_"));
              dsB.setValue("SpecNameIt_", dataIn.getInt("SpecNameIt_"));
              
              // Once total reaches CodeLen_, later rows lose the flag. For example, with CodeLen_
              // 8 and flagged sizes 4, 4, 2: the totals become 4 and then 8, and the third row is
              // stored with IsPartCode_ false.
              if(total != dsH.getInt("CodeLen_") && dataIn.getBoolean("IsPartCode_")){
                dsB.setValue("IsPartCode_", dataIn.getBoolean("IsPartCode_"));
              }
              else{
                dsB.setValue("IsPartCode_", false);
              }
             
              
              dsB.setValue("IsDescName_", dataIn.getBoolean("IsDescName_"));
              dsB.setValue("IsSpecName_", dataIn.getBoolean("IsSpecName_"));
              dsB.post();

              // The flag is read back from the posted row, so rows forced to false do not add to
              // total.
              if(dsB.getBoolean("IsPartCode_")){
                total = total + dsB.getInt("Size_");
              }
            }
            // When no body rows were written the dataset is empty and this check is skipped;
            // otherwise the flagged sizes must add up exactly to CodeLen_.
            if((!dsB.eof()) && (total != dsH.getInt("CodeLen_"))){
            throw new DataValidateException(String.format("编码长度最大为 %s，您现在设置的编码长度为 %s，不允许保存！", dsH.getInt("CodeLen_"), total));
          }
           tx.commit();
        }  
      return true;
    }

            public boolean deleteBody() throws DataValidateException {
              var headIn = dataIn().head();
              var dataIn = dataIn();
              String Code_ = headIn.getString("Code_"); 
              DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));

              // Rows are matched by It_ against the input rows and deleted.
              var dsB = new MysqlQuery(this);
              dsB.add("select * from %s", "codeprincipleb");
              dsB.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code_));
              dsB.open();
              dataIn.first();
              while (dsB.fetch()) {
                  if(dataIn.locate("It_", dsB.getInt("It_"))){
                      dsB.delete();
                  }
              }
              // 重新编排序号
              dsB.first();
              while(dsB.fetch()){
                dsB.edit();
                dsB.setValue("It_",dsB.recNo());
                dsB.post();
              }
           return true;
      }

      public boolean appendBody() throws DataValidateException{
        var headIn = dataIn().head();
        var dataIn = dataIn();
        String Code_ = headIn.getString("Code_"); 
        DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));
        // 查询身档
        var dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "codeprincipleb");
        dsB.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code_));
        dsB.open();
  
        dataIn.first();
        while(dataIn.fetch()){
          dsB.append();
          // All fields, including Code_, It_ and Type_, are copied from the input row as given,
          // without the checks that modify applies; only CorpNo_ is forced to the session's
          // corporation.
          dsB.copyRecord(dataIn.current());
          dsB.setValue("CorpNo_", this.getCorpNo());
          dsB.post();
        }
      return true;
    }

        /**
         * Body rows are deleted first, then the same query object is cleared and reused for the
         * head.
         */
        public boolean delete() throws DataValidateException {
      var headIn = dataIn().head();
      String Code_ = headIn.getString("Code_"); 
      DataValidateException.stopRun("类别代码不允许为空！", "".equals(Code_));

      //删除身档
      var ds = new MysqlQuery(this);
      ds.add("select * from %s", "codeprincipleb");
      ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(), escapeSql(Code_));
      ds.open();
      while (ds.fetch()) {
        ds.delete();
      }
      //删除表头
      ds.clear();
      ds.add("select * from %s", "codeprincipleh");
      ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(), escapeSql(Code_));
      ds.open();
    
    // The missing-head check runs after the body query, and only the head row is deleted here.
    if (ds.eof()) {
      throw new DataValidateException(String.format("类别代码 %s 不存在！", Code_)); 
    }
      ds.delete();
    return true;  
    }

        public boolean updateLastNo() throws DataValidateException{
      DataRow headIn = dataIn().head();
      String ClassCode_ = headIn.getString("ClassCode_"); 
      DataValidateException.stopRun("大类代码不允许为空！", "".equals(ClassCode_));

      String partCode = headIn.getString("PartCode_"); 
      // PartCode_ is the value recorded as the class's last number when the conditions below hold.
      DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

      var ds = new MysqlQuery(this);
      ds.add("select * from %s", "codeprincipleh");
      ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(), escapeSql(headIn.getString("Code_")));
      ds.open();
      // The head is optional here; when it exists, its default brand, classes and units are
      // overwritten from the input, even with empty values.
      if(!ds.eof()){
          ds.edit();
          ds.setValue("Brand_", headIn.getString("Brand_"));
          ds.setValue("Class1_", headIn.getString("Class1_"));
          ds.setValue("Class2_", headIn.getString("Class2_"));
          ds.setValue("Class3_", headIn.getString("Class3_"));
          ds.setValue("Unit_", headIn.getString("Unit_"));
          ds.setValue("Unit1_", headIn.getString("Unit1_"));
          ds.setValue("Rate1_", headIn.getDouble("Rate1_"));
          ds.post();
      }
      // The codeclass row keyed by ClassCode_ must exist, or the call throws after any head update
      // above has been posted.
      EntityOne.open(this, CodeclassEntity.class, ClassCode_)
      .isEmptyThrow(() -> new DataValidateException(String.format("大类代码%s不存在！", ClassCode_)))//如果没有找到当前资料，会进入
      .update(item -> {
          // 编码规则含流水码时，记录最后使用的商品编号
          if (!ds.eof()&&ds.getString("Rule_").contains("C") &&item.getFlowLen_().intValue()>0 ) 
              {
                  item.setTextClassifyLastNo_(partCode);
              }
          });
          return true; 
  }

  public boolean saveOption() throws DataValidateException{
      DataRow headIn = dataIn().head();
          String code = headIn.getString("Code_"); 
          String specCode = headIn.getString("SpecCode_"); 
          String categoryCode = headIn.getString("CategoryCode_"); 
          String class3 = headIn.getString("Class3_"); 
          String brand = headIn.getString("Brand_"); 
         
          // Every partspec body row for Code_ is first marked unselected, so at most one row ends
          // up selected.
          var ds = new MysqlQuery(this);
          ds.add("select * from %s", "partspecb");
          ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(), escapeSql(code));
          ds.open();
          while(ds.fetch()){
          ds.edit();
          ds.setValue("IsSelect_", false);
          ds.post();
          }
          if(!"".equals(specCode)){
          ds.first();
          // locate stops at the first matching SpecCode_, so only that row is marked selected.
          if(ds.locate("SpecCode_", specCode)){
          ds.edit();
          ds.setValue("IsSelect_", true);
          ds.post();
          }
          }

          // The head is keyed by CategoryCode_, not Code_, and it is required only when Brand_ or
          // Class3_ is supplied; each of them is written only if non-empty.
          if(!Utils.isEmpty(brand) || !Utils.isEmpty(class3)){
          var dsH = new MysqlQuery(this);
          dsH.add("select * from %s", "codeprincipleh");
          dsH.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(categoryCode));
          dsH.open();
          if(dsH.eof()){
              throw new DataValidateException(String.format("类别代码 %s 不存在！", categoryCode));  
          }
          dsH.edit();
          if(!Utils.isEmpty(brand)){
              dsH.setValue("Brand_",brand);
          }
          if(!Utils.isEmpty(class3)){
              dsH.setValue("Class3_",class3);
          }
          dsH.post();
      }
          return true;
  }
  
  /**
   * Returns the spec's CodeLen_ from partspech, or 0 when no spec with that code exists for the
   * corporation.
   */
  private int getSpecCodeLen(String Code){
    var ds = new MysqlQuery(this);
    ds.add("select * from %s", "partspech");
    ds.add("where CorpNo_='%s' and Code_='%s'",this.getCorpNo(),escapeSql(Code));
    ds.open();
    return ds.eof() ? 0 : ds.getInt("CodeLen_");
  }

  /**
   * Backslashes and single quotes are doubled so the value stays inside the quoted SQL literal,
   * and null becomes an empty string. For example, O'Neil becomes O''Neil.
   */
  private static String escapeSql(String value) {
    return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
  }

}
