/*
 * Holds one sales quotation as two queries: the head from OrdSupplyH and its body rows from
 * OrdSupplyB. They are registered head first, and TranCCSave and TranCCProcess read them as query
 * 0 and query 1. open may run only once per instance, and createHead uses it to start a new
 * document. save checks the customer, writes the head, renumbers the body rows and writes them.
 * The two getters hand out the save and status helpers bound to this store.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

@Description("销售报价单")
@Component
@Scope("prototype")
public class TranCCStore extends TBStore {
	//单头
	private MysqlQuery cdsTranH;
	//单身
	private MysqlQuery cdsTranB;

	@Override
	public int open(String tbNo) {
		if (cdsTranH != null)
			throw new RuntimeException("不允许打开多次！");
		cdsTranH = new MysqlQuery(this);
		// Both queries use batch save, and save() writes their posted rows later.
		cdsTranH.setBatchSave(true);
		cdsTranH.add("select * from %s ", "OrdSupplyH");
		cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
		cdsTranH.open();
		// New head rows default to type CC, today's date, the draft status, Final_ false, and the
		// current user as creator.
		cdsTranH.onAppend(ds -> {
			ds.setValue("CorpNo_", this.getCorpNo());
			ds.setValue("TB_", TBType.CC.name());
			ds.setValue("TBDate_", new FastDate());
			ds.setValue("Status_", 0);
			ds.setValue("Final_", false);
			ds.setValue("AppUser_", this.getUserCode());
			ds.setValue("AppDate_", new Datetime());
			ds.setValue("UpdateUser_", this.getUserCode());
			ds.setValue("UpdateDate_", new Datetime());
		});
		// Every post on the head re-stamps the update user and time.
		cdsTranH.onBeforePost(ds -> {
			ds.setValue("UpdateUser_", this.getUserCode());
			ds.setValue("UpdateDate_", new Datetime());
		});
		cdsTranB = new MysqlQuery(this);
		cdsTranB.setBatchSave(true);
		cdsTranB.add("select * from %s ", "OrdSupplyB");
		cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
		cdsTranB.open();
		addQuery(cdsTranH).addQuery(cdsTranB);
		// The return value is the number of head rows; 0 means no document has that number.
		return cdsTranH.size();
	}

	// 转义单引号与反斜杠，防止拼接到 SQL 字符串中
	private static String escapeSql(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 建立单头的新记录
	 *
	 * @throws WorkingException
	 */
	public MysqlQuery createHead() throws WorkingException {
		// 先自动创建单号
		String tbNo = BuildTBNo.CreateOfTB(this, TBType.CC);
		// A nonzero count means the generated number already belongs to an existing document.
		if (this.open(tbNo) != 0)
			throw new WorkingException("自动创建单号失败!");

		cdsTranH.append();
		cdsTranH.setValue("TBNo_", tbNo);
		return cdsTranH;
	}

	@Override
	public void save() throws DataValidateException {
		try (Transaction tx = new Transaction(this)) {
			// 数据检测
			String cusCode = cdsTranH.getString("CusCode_");
			if ("".equals(cusCode))
				DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));

			// 修改主表
			cdsTranH.save();

			// 修改次表的序号
			cdsTranB.first();
			// It_ is set to the record number, so after saving the body rows run 1 to n in dataset
			// order. Each row also takes the head's Final_ value.
			while (cdsTranB.fetch()) {
				cdsTranB.edit();
				cdsTranB.setValue("It_", cdsTranB.recNo());
				cdsTranB.setValue("Final_", cdsTranH.getBoolean("Final_"));
				cdsTranB.post();
			}

			cdsTranB.save();
			tx.commit();
		}
	}

	@Override
	public TBSaveOperate getSaveOperate(CustomService owner) {
		return new TranCCSave(this, owner);
	}

	@Override
	public TBStatusOperate getStatusOperate() {
		return new TranCCProcess(this, this);
	}
}
