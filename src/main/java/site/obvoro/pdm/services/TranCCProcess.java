/*
 * Moves a sales quotation between the draft (0), confirmed (1) and void (-1) states. It works on
 * the head query at index 0 and the body query at index 1 of the given TBStore. Each transition
 * checks its guard with stopRun, which throws when the condition is true. It then edits and posts
 * the head, stamping the update user and time, and appends a one-year history entry naming the
 * user and document number.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.mis.other.HistoryLevel;

public class TranCCProcess implements TBStatusOperate {
	private final TBStore store;

	public TranCCProcess(TBStore store, IHandle handle) {
		this.store = store;
	}

	@Override
	public void updateTo0() throws DataValidateException {
		MysqlQuery cdsTranH = store.getQuery(0);
		// Undo is refused on a document that is already a draft. The transition also clears Final_
		// so that TranCCSave.modify accepts the document again.
		DataValidateException.stopRun("不可以重复撤销单据！", cdsTranH.getInt("Status_") == 0);
		cdsTranH.edit();
		cdsTranH.setValue("Status_", 0);
		cdsTranH.setValue("Final_", false);
		cdsTranH.setValue("UpdateUser_", store.getUserCode());
		cdsTranH.setValue("UpdateDate_", new Datetime());
		cdsTranH.post();

		String tempStr = String.format("%s 撤销了生效状态的销售报价单 %s",
				store.getSession().getUserName(), cdsTranH.getString("TBNo_"));
		HistoryLevel.Year1.append(store, tempStr);
	}

	@Override
	public void updateTo1() throws DataValidateException {
		MysqlQuery cdsTranH = store.getQuery(0);
		DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
		MysqlQuery cdsTranB = store.getQuery(1);
		// A document with no body rows cannot be confirmed.
		DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());
		cdsTranH.edit();
		cdsTranH.setValue("Status_", 1);
		cdsTranH.setValue("Final_", true);
		cdsTranH.setValue("UpdateUser_", store.getUserCode());
		cdsTranH.setValue("UpdateDate_", new Datetime());
		cdsTranH.post();

		// 检测阶梯报价中是否有重复项
		if (CusQuotationGrade.isOn(store)) {
			// With graded quotations on, each body row is checked against the rows before it. Two
			// rows with the same part, MinNum_ and MaxNum_ stop the confirm. For example, rows It_
			// 1 and 3 both for part P with a range of 10 to 100 raise the error for 3 and 1. The
			// head has already been posted before this check runs.
			DataSet verification = new DataSet();
			cdsTranB.first();
			while (cdsTranB.fetch()) {
				String partCode = cdsTranB.getString("PartCode_");
				double minNum = cdsTranB.getDouble("MinNum_");
				double maxNum = cdsTranB.getDouble("MaxNum_");

				if (verification.locate("PartCode_;MinNum_;MaxNum_",
						new Object[] { partCode, minNum, maxNum })) {
					throw new DataValidateException(
							String.format("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！",
									cdsTranB.getInt("It_"),
									verification.getInt("It_")));
				}

				verification.append().copyRecord(cdsTranB.current());
			}
		}

		String tempStr = String.format("%s 确认了草稿状态的销售报价单 %s",
				store.getSession().getUserName(), cdsTranH.getString("TBNo_"));
		HistoryLevel.Year1.append(store, tempStr);
	}

	@Override
	public void updateTo3() throws DataValidateException {
		MysqlQuery cdsTranH = store.getQuery(0);
		// Only a document that is not Final_ can be voided. Final_ is left unchanged here.
		DataValidateException.stopRun("您不可以直接作废已生效的单据！", cdsTranH.getBoolean("Final_"));
		cdsTranH.edit();
		cdsTranH.setValue("Status_", -1);
		cdsTranH.setValue("UpdateUser_", store.getUserCode());
		cdsTranH.setValue("UpdateDate_", new Datetime());
		cdsTranH.post();

		String tempStr = String.format("%s 作废了草稿状态的销售报价单 %s",
				store.getSession().getUserName(), cdsTranH.getString("TBNo_"));
		HistoryLevel.Year1.append(store, tempStr);
	}
}
