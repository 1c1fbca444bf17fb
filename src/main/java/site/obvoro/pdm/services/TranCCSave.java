/*
 * Saves a sales quotation's head and body rows through a TranCCStore. append creates a numbered
 * head with customer and currency inside a transaction and returns the new TBNo_ in the output
 * head. modify opens an existing document, which must be a draft and not final. It updates the
 * head fields the caller sent and inserts or updates body rows matched by It_. Both paths end with
 * store.save, which renumbers and writes the rows.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBSaveOperate;

public class TranCCSave extends CustomService implements TBSaveOperate {
	private final TranCCStore store;

	public TranCCSave(TranCCStore store, CustomService owner) {
		init(owner, true);
		this.store = store;
	}

	@Override
	public boolean append() throws WorkingException, DataValidateException {
		try (Transaction tx = new Transaction(this)) {
			DataRow headIn = dataIn().head();

			String cusCode = headIn.getString("CusCode_");
			DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
			// createHead opens the store on a freshly generated number and appends the head row.
			// The values set here land on that new row before store.save writes it.
			MysqlQuery ds = store.createHead();
			ds.edit();
			ds.setValue("CusCode_", cusCode);
			ds.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
			ds.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
			ds.post();
			store.save();
			dataOut().head().setValue("TBNo_", ds.getString("TBNo_"));
			tx.commit();
			return true;
		}
	}

	@Override
	public boolean modify() throws DataValidateException {
		DataRow headIn = dataIn().head();

		String tbNo = headIn.getString("TBNo_");
		// The store's open throws if the store was already opened. A TranCCSave built on one store
		// can therefore run either append or modify once, not both.
		store.open(tbNo);
		MysqlQuery cdsTranH = store.getQuery(0);
		MysqlQuery cdsTranB = store.getQuery(1);
		DataValidateException.stopRun("只有在草稿单据才可以进行修改保存！",
				cdsTranH.getInt("Status_") != 0);
		DataValidateException.stopRun("调用错误，不能保存已生效的数据！",
				cdsTranH.getBoolean("Final_"));

		cdsTranH.edit();
		// Optional head fields are changed only when sent. EndDate_ is cleared when missing, while
		// Remark_ and ManageNo_ are always overwritten, even with empty input.
		if (headIn.hasValue("TBDate_")) {
			cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
		}
		if (headIn.hasValue("CusCode_")) {
			cdsTranH.setValue("CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.hasValue("CurrencyCode_")) {
			cdsTranH.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
		}
		if (headIn.hasValue("CurrencyRate_")) {
			cdsTranH.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
		}
		if (headIn.hasValue("EndDate_")) {
			cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
		} else {
			cdsTranH.setValue("EndDate_", null);
		}
		cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
		cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
		cdsTranH.setValue("UpdateUser_", this.getUserCode());
		cdsTranH.setValue("UpdateDate_", new Datetime());
		cdsTranH.post();

		// 更新单身
		DataSet dataIn = dataIn();
		// dataIn.size() counts the input body rows.
		DataValidateException.stopRun("单身记录超过1000笔，不允许保存，请您分多张单据保存！",
				dataIn.size() > 1000);

		double currencyRate = cdsTranH.getDouble("CurrencyRate_");
		dataIn.first();
		while (dataIn.fetch()) {
			// Rows are matched by It_. An existing row keeps its part, description and unit fields
			// and only gets new prices and notes. An unmatched row is appended with all its
			// fields. Stored rows missing from the input are left in place.
			if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
				cdsTranB.edit();
			} else {
				cdsTranB.append();
				cdsTranB.setValue("CorpNo_", this.getCorpNo());
				cdsTranB.setValue("TBNo_", tbNo);
				cdsTranB.setValue("It_", dataIn.getInt("It_"));
				cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
				cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
				cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
				cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
				cdsTranB.setValue("BoxUnit_", dataIn.getString("BoxUnit_"));
				cdsTranB.setValue("BoxNum_", dataIn.getDouble("BoxNum_"));
			}

			double exUP = dataIn.getDouble("ExUP_");
			double boxExUP = dataIn.getDouble("BoxExUP_");
			// When OriUP_ is not sent, it is derived as ExUP_ times the head's CurrencyRate_. For
			// example, ExUP_ 10 at rate 7 gives OriUP_ 70. BoxOriUP_ is derived the same way from
			// BoxExUP_.
			cdsTranB.setValue("ExUP_", exUP);
			cdsTranB.setValue("BoxExUP_", boxExUP);

			// 本位币
			if (!dataIn.current().hasValue("OriUP_"))
				cdsTranB.setValue("OriUP_", dataIn.getDouble("ExUP_") * cdsTranH.getDouble("CurrencyRate_"));
			else
				cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));

			if (!dataIn.current().hasValue("BoxOriUP_"))
				cdsTranB.setValue("BoxOriUP_", boxExUP * currencyRate); // 整箱本位币
			else
				cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));

			// Final_ is reset here, but store.save later overwrites it with the head's Final_.
			cdsTranB.setValue("Final_", false);
			cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
			cdsTranB.setValue("DeliveryTime_", dataIn.getString("DeliveryTime_"));

			if (dataIn.current().hasValue("MinNum_")) {
				cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
			}
			if (dataIn.current().hasValue("MaxNum_")) {
				cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
			}

			cdsTranB.post();
		}
		// store.save renumbers the body It_ values and writes the head and body in its own
		// transaction.
		store.save();
		return true;
	}
}
