/*
 * Gathers service signs, one public static final ServiceSign per method, in nested holders that
 * are each named after one service; every sign is built from a single text of the form
 * "Holder.method". Callers pick a sign as PdmServices.SvrPartSpec.search, so a method name shared
 * by several holders, such as search or download, still gives distinct signs. The holders share no
 * state and need no call order. Because ServiceSign objects are not compile-time constants, a
 * holder's signs are created when that holder class is first used. Three TAppBOM fields have texts
 * that name another service.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the product-data services that the module calls, one holder a service. */
public class PdmServices {

    /**
     * This is the holder's only sign. The text is the only argument ServiceSign receives, so
     * renaming the field changes nothing a call sends, while editing the text changes the service
     * or method addressed.
     */
    public static class ApiCusPart {
        public static final ServiceSign appendPart_CusBySync = new ServiceSign("ApiCusPart.appendPart_CusBySync");
    }

    /**
     * All four texts start with ApiPartInfo. getDownloadCusCount and getUnDownloadCusCount differ
     * only by "Un", and since both are plain ServiceSign fields, the compiler cannot catch a
     * caller that takes one for the other.
     */
    public static class ApiPartInfo {
        public static final ServiceSign getDownloadCusCount = new ServiceSign("ApiPartInfo.getDownloadCusCount");
        public static final ServiceSign getSupPart = new ServiceSign("ApiPartInfo.getSupPart");
        public static final ServiceSign getUnDownloadCusCount = new ServiceSign("ApiPartInfo.getUnDownloadCusCount");
        public static final ServiceSign openSinglePart = new ServiceSign("ApiPartInfo.openSinglePart");
    }

    /**
     * The search sign here and the search sign of SvrAssemblyChange are separate objects whose
     * texts differ only in the service part; the enclosing holder is what keeps the two apart in
     * calling code.
     */
    public static class SvrAllianceVipManage {
        public static final ServiceSign search = new ServiceSign("SvrAllianceVipManage.search");
        public static final ServiceSign searchVipDetail = new ServiceSign("SvrAllianceVipManage.searchVipDetail");
    }

    /**
     * The nine signs are listed in ASCII order of field name, which puts updateFlowHB before
     * update_status because F sorts below the underscore. A new sign keeps that order and needs
     * the SvrAssemblyChange prefix in its text.
     */
    public static class SvrAssemblyChange {
        public static final ServiceSign append = new ServiceSign("SvrAssemblyChange.append");
        public static final ServiceSign appendMeterial = new ServiceSign("SvrAssemblyChange.appendMeterial");
        public static final ServiceSign deleteBody = new ServiceSign("SvrAssemblyChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrAssemblyChange.download");
        public static final ServiceSign save = new ServiceSign("SvrAssemblyChange.save");
        public static final ServiceSign search = new ServiceSign("SvrAssemblyChange.search");
        public static final ServiceSign searchMeterial = new ServiceSign("SvrAssemblyChange.searchMeterial");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrAssemblyChange.updateFlowHB");
        public static final ServiceSign update_status = new ServiceSign("SvrAssemblyChange.update_status");
    }

    /**
     * download here and download in SvrSearchSerialNumber are different texts. serialNumber and
     * cancelSerialNumber are also separate texts, so each one addresses its own method of this
     * service.
     */
    public static class SvrBatchNumber {
        public static final ServiceSign append = new ServiceSign("SvrBatchNumber.append");
        public static final ServiceSign cancelSerialNumber = new ServiceSign("SvrBatchNumber.cancelSerialNumber");
        public static final ServiceSign delete = new ServiceSign("SvrBatchNumber.delete");
        public static final ServiceSign download = new ServiceSign("SvrBatchNumber.download");
        public static final ServiceSign scanDetail = new ServiceSign("SvrBatchNumber.scanDetail");
        public static final ServiceSign serialNumber = new ServiceSign("SvrBatchNumber.serialNumber");
    }

    /**
     * The service part of both texts repeats the holder name with its mixed-case QRcode. Renaming
     * the class alone leaves the texts, and so the addresses, as they are.
     */
    public static class SvrBlankQRcode {
        public static final ServiceSign appendBody = new ServiceSign("SvrBlankQRcode.appendBody");
        public static final ServiceSign search = new ServiceSign("SvrBlankQRcode.search");
    }

    /**
     * Pairs such as download and downloadCodeClass, or modify and modifyCodeClass, are separate
     * texts. getSortData and importMaterial also appear under SvrPartSpec and TAppBOM, and each
     * holder gives them its own service prefix.
     */
    public static class SvrCodeClass {
        public static final ServiceSign append = new ServiceSign("SvrCodeClass.append");
        public static final ServiceSign delete = new ServiceSign("SvrCodeClass.delete");
        public static final ServiceSign download = new ServiceSign("SvrCodeClass.download");
        public static final ServiceSign downloadCodeClass = new ServiceSign("SvrCodeClass.downloadCodeClass");
        public static final ServiceSign getSortData = new ServiceSign("SvrCodeClass.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("SvrCodeClass.importMaterial");
        public static final ServiceSign modify = new ServiceSign("SvrCodeClass.modify");
        public static final ServiceSign modifyCodeClass = new ServiceSign("SvrCodeClass.modifyCodeClass");
        public static final ServiceSign search = new ServiceSign("SvrCodeClass.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCodeClass.updateFinal");
    }

    public static class SvrFieldDictionary {
        public static final ServiceSign modify = new ServiceSign("SvrFieldDictionary.modify");
    }

    /**
     * The four method names append, download, modify and search recur in SvrPartShopChannel and
     * SvrUnitDictionary, each with that holder's own prefix in the text.
     */
    public static class SvrMaterialReplace {
        public static final ServiceSign append = new ServiceSign("SvrMaterialReplace.append");
        public static final ServiceSign download = new ServiceSign("SvrMaterialReplace.download");
        public static final ServiceSign modify = new ServiceSign("SvrMaterialReplace.modify");
        public static final ServiceSign search = new ServiceSign("SvrMaterialReplace.search");
    }

    /**
     * appendHead, appendBody and deleteBody are separate methods of this one service. importExcel
     * also appears under SvrPartAttr, with that holder's prefix.
     */
    public static class SvrPartAssembly {
        public static final ServiceSign appendBody = new ServiceSign("SvrPartAssembly.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrPartAssembly.appendHead");
        public static final ServiceSign copy = new ServiceSign("SvrPartAssembly.copy");
        public static final ServiceSign deleteBody = new ServiceSign("SvrPartAssembly.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrPartAssembly.download");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartAssembly.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrPartAssembly.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartAssembly.search");
    }

    /**
     * save appears here and under SvrAssemblyChange, SvrPartDayTarget, SvrPartPeriodTarget,
     * SvrSetPartPoint and SvrStudentFileManage, each time with a different service prefix.
     */
    public static class SvrPartAttr {
        public static final ServiceSign getPartAttrData = new ServiceSign("SvrPartAttr.getPartAttrData");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartAttr.importExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartAttr.save");
        public static final ServiceSign search = new ServiceSign("SvrPartAttr.search");
    }

    /**
     * Of the ten signs, five are import signs, and each has a text of its own. importBatchExcel is
     * also a method name under SvrPartPeriodTarget, where its text carries that service's prefix.
     */
    public static class SvrPartDayTarget {
        public static final ServiceSign append = new ServiceSign("SvrPartDayTarget.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartDayTarget.delete");
        public static final ServiceSign importBackDetailExcel = new ServiceSign("SvrPartDayTarget.importBackDetailExcel");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrPartDayTarget.importBatchExcel");
        public static final ServiceSign importCWExcel = new ServiceSign("SvrPartDayTarget.importCWExcel");
        public static final ServiceSign importPartSkuExcel = new ServiceSign("SvrPartDayTarget.importPartSkuExcel");
        public static final ServiceSign importStockDetailExcel = new ServiceSign("SvrPartDayTarget.importStockDetailExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartDayTarget.save");
        public static final ServiceSign search = new ServiceSign("SvrPartDayTarget.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartDayTarget.searchPart");
    }

    /**
     * The field list shares append, delete, importBatchExcel, save, search and searchPart with
     * SvrPartDayTarget, adds updateFnl, and lacks that holder's other four imports, so code cannot
     * switch between the two holders by name alone.
     */
    public static class SvrPartPeriodTarget {
        public static final ServiceSign append = new ServiceSign("SvrPartPeriodTarget.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartPeriodTarget.delete");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrPartPeriodTarget.importBatchExcel");
        public static final ServiceSign save = new ServiceSign("SvrPartPeriodTarget.save");
        public static final ServiceSign search = new ServiceSign("SvrPartPeriodTarget.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartPeriodTarget.searchPart");
        public static final ServiceSign updateFnl = new ServiceSign("SvrPartPeriodTarget.updateFnl");
    }

    /**
     * append and appendBody, and delete and deleteBody, are separate texts. updateLastNo and
     * saveOption appear in no other holder here.
     */
    public static class SvrPartPrinciple {
        public static final ServiceSign append = new ServiceSign("SvrPartPrinciple.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrPartPrinciple.appendBody");
        public static final ServiceSign delete = new ServiceSign("SvrPartPrinciple.delete");
        public static final ServiceSign deleteBody = new ServiceSign("SvrPartPrinciple.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrPartPrinciple.download");
        public static final ServiceSign modify = new ServiceSign("SvrPartPrinciple.modify");
        public static final ServiceSign saveOption = new ServiceSign("SvrPartPrinciple.saveOption");
        public static final ServiceSign search = new ServiceSign("SvrPartPrinciple.search");
        public static final ServiceSign updateLastNo = new ServiceSign("SvrPartPrinciple.updateLastNo");
    }

    /**
     * search and searchByLotNo are separate texts, so a caller that switches between them changes
     * the remote method it reaches.
     */
    public static class SvrPartSecurity {
        public static final ServiceSign appendHistory = new ServiceSign("SvrPartSecurity.appendHistory");
        public static final ServiceSign delete = new ServiceSign("SvrPartSecurity.delete");
        public static final ServiceSign detail = new ServiceSign("SvrPartSecurity.detail");
        public static final ServiceSign search = new ServiceSign("SvrPartSecurity.search");
        public static final ServiceSign searchByLotNo = new ServiceSign("SvrPartSecurity.searchByLotNo");
    }

    public static class SvrPartShopChannel {
        public static final ServiceSign append = new ServiceSign("SvrPartShopChannel.append");
        public static final ServiceSign download = new ServiceSign("SvrPartShopChannel.download");
        public static final ServiceSign modify = new ServiceSign("SvrPartShopChannel.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartShopChannel.search");
    }

    /**
     * download and downloadList, and modify and modifyList, are pairs of separate texts within one
     * service.
     */
    public static class SvrPartSpec {
        public static final ServiceSign append = new ServiceSign("SvrPartSpec.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartSpec.delete");
        public static final ServiceSign download = new ServiceSign("SvrPartSpec.download");
        public static final ServiceSign downloadList = new ServiceSign("SvrPartSpec.downloadList");
        public static final ServiceSign getSortData = new ServiceSign("SvrPartSpec.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("SvrPartSpec.importMaterial");
        public static final ServiceSign modify = new ServiceSign("SvrPartSpec.modify");
        public static final ServiceSign modifyList = new ServiceSign("SvrPartSpec.modifyList");
        public static final ServiceSign search = new ServiceSign("SvrPartSpec.search");
    }

    public static class SvrPartSyncInfo {
        public static final ServiceSign search = new ServiceSign("SvrPartSyncInfo.search");
    }

    public static class SvrProcessDetail {
        public static final ServiceSign download = new ServiceSign("SvrProcessDetail.download");
        public static final ServiceSign modify = new ServiceSign("SvrProcessDetail.modify");
    }

    public static class SvrSearchSerialNumber {
        public static final ServiceSign download = new ServiceSign("SvrSearchSerialNumber.download");
    }

    public static class SvrSetPartBind {
        public static final ServiceSign bind = new ServiceSign("SvrSetPartBind.bind");
        public static final ServiceSign cancel = new ServiceSign("SvrSetPartBind.cancel");
        public static final ServiceSign download = new ServiceSign("SvrSetPartBind.download");
        public static final ServiceSign search = new ServiceSign("SvrSetPartBind.search");
    }

    public static class SvrSetPartPoint {
        public static final ServiceSign delete = new ServiceSign("SvrSetPartPoint.delete");
        public static final ServiceSign download = new ServiceSign("SvrSetPartPoint.download");
        public static final ServiceSign save = new ServiceSign("SvrSetPartPoint.save");
    }

    /**
     * The sales signs salesAppendUrl, salesSearch and delSalesImageUrl sit beside plain append,
     * search and delete as separate texts. In ASCII order of field name, delSalesImageUrl comes
     * before delete because S sorts below e.
     */
    public static class SvrImage {
        public static final ServiceSign append = new ServiceSign("SvrImage.append");
        public static final ServiceSign delSalesImageUrl = new ServiceSign("SvrImage.delSalesImageUrl");
        public static final ServiceSign delete = new ServiceSign("SvrImage.delete");
        public static final ServiceSign download = new ServiceSign("SvrImage.download");
        public static final ServiceSign modify = new ServiceSign("SvrImage.modify");
        public static final ServiceSign salesAppendUrl = new ServiceSign("SvrImage.salesAppendUrl");
        public static final ServiceSign salesSearch = new ServiceSign("SvrImage.salesSearch");
        public static final ServiceSign search = new ServiceSign("SvrImage.search");
    }

    /**
     * updateFinal also appears under SvrCodeClass; the two signs differ in their service prefix
     * only.
     */
    public static class SvrStudentFileManage {
        public static final ServiceSign download = new ServiceSign("SvrStudentFileManage.download");
        public static final ServiceSign save = new ServiceSign("SvrStudentFileManage.save");
        public static final ServiceSign search = new ServiceSign("SvrStudentFileManage.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrStudentFileManage.updateFinal");
    }

    /**
     * There are eleven signs. updateFlowHB also appears under SvrAssemblyChange, while
     * updateStatus here differs in form from the update_status of SvrAssemblyChange and TAppBOM,
     * so callers must use each holder's own field.
     */
    public static class SvrTranCO {
        public static final ServiceSign batchUpdateObj = new ServiceSign("SvrTranCO.batchUpdateObj");
        public static final ServiceSign clearObj = new ServiceSign("SvrTranCO.clearObj");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranCO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranCO.download");
        public static final ServiceSign exportExcel = new ServiceSign("SvrTranCO.exportExcel");
        public static final ServiceSign modify = new ServiceSign("SvrTranCO.modify");
        public static final ServiceSign saveBody = new ServiceSign("SvrTranCO.saveBody");
        public static final ServiceSign saveHead = new ServiceSign("SvrTranCO.saveHead");
        public static final ServiceSign search = new ServiceSign("SvrTranCO.search");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranCO.updateFlowHB");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCO.updateStatus");
    }

    public static class SvrUnitDictionary {
        public static final ServiceSign append = new ServiceSign("SvrUnitDictionary.append");
        public static final ServiceSign download = new ServiceSign("SvrUnitDictionary.download");
        public static final ServiceSign modify = new ServiceSign("SvrUnitDictionary.modify");
        public static final ServiceSign search = new ServiceSign("SvrUnitDictionary.search");
    }

    /**
     * updateDisable here and Update_Disable in TAppBOM have texts of different form, each matching
     * its own field.
     */
    public static class SvrWorkStep {
        public static final ServiceSign append = new ServiceSign("SvrWorkStep.append");
        public static final ServiceSign download = new ServiceSign("SvrWorkStep.download");
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
        public static final ServiceSign modify = new ServiceSign("SvrWorkStep.modify");
        public static final ServiceSign search = new ServiceSign("SvrWorkStep.search");
        public static final ServiceSign updateDisable = new ServiceSign("SvrWorkStep.updateDisable");
    }

    /**
     * The 46 signs are listed in ASCII order of field name, so every capitalised name comes before
     * the lowercase ones. Each field name copies the method part of its text, case and underscores
     * included, except for batchUpdateUnit, compareToBOM and removeAssembly.
     */
    public static class TAppBOM {
        public static final ServiceSign AppendBOM = new ServiceSign("TAppBOM.AppendBOM");
        public static final ServiceSign AppendBOMH_B = new ServiceSign("TAppBOM.AppendBOMH_B");
        public static final ServiceSign AppendBOMProcess = new ServiceSign("TAppBOM.AppendBOMProcess");
        public static final ServiceSign DeleteBOMPartList = new ServiceSign("TAppBOM.DeleteBOMPartList");
        public static final ServiceSign DeleteBOMProc = new ServiceSign("TAppBOM.DeleteBOMProc");
        /**
         * DownLoadBOMH_L2 has a capital L in Load, where DownloadBOMH_B and DownloadBOMH_L1 do
         * not; each field matches its own text, so callers must use the exact case.
         */
        public static final ServiceSign DownLoadBOMH_L2 = new ServiceSign("TAppBOM.DownLoadBOMH_L2");
        public static final ServiceSign DownloadBOMH_B = new ServiceSign("TAppBOM.DownloadBOMH_B");
        public static final ServiceSign DownloadBOMH_L1 = new ServiceSign("TAppBOM.DownloadBOMH_L1");
        public static final ServiceSign DownloadBOMProcess = new ServiceSign("TAppBOM.DownloadBOMProcess");
        public static final ServiceSign GetBOMBDetail = new ServiceSign("TAppBOM.GetBOMBDetail");
        public static final ServiceSign GetIt = new ServiceSign("TAppBOM.GetIt");
        public static final ServiceSign ModifyBOMH_B = new ServiceSign("TAppBOM.ModifyBOMH_B");
        /**
         * ModifyBOMH_L1 and the later modifyBOMHL1 are two signs whose texts differ in the case of
         * the first letter and in the underscore.
         */
        public static final ServiceSign ModifyBOMH_L1 = new ServiceSign("TAppBOM.ModifyBOMH_L1");
        public static final ServiceSign ModifyBOMH_L1_body = new ServiceSign("TAppBOM.ModifyBOMH_L1_body");
        public static final ServiceSign ModifyBOMH_L2 = new ServiceSign("TAppBOM.ModifyBOMH_L2");
        public static final ServiceSign ModifyBOMH_L2_body = new ServiceSign("TAppBOM.ModifyBOMH_L2_body");
        public static final ServiceSign ModifyBOMProcess = new ServiceSign("TAppBOM.ModifyBOMProcess");
        public static final ServiceSign SearchBOM = new ServiceSign("TAppBOM.SearchBOM");
        public static final ServiceSign SearchBOMProcess = new ServiceSign("TAppBOM.SearchBOMProcess");
        public static final ServiceSign Update_Disable = new ServiceSign("TAppBOM.Update_Disable");
        public static final ServiceSign appendFormula = new ServiceSign("TAppBOM.appendFormula");
        public static final ServiceSign batchAppendBOMPart = new ServiceSign("TAppBOM.batchAppendBOMPart");
        public static final ServiceSign batchAppendBOMProc = new ServiceSign("TAppBOM.batchAppendBOMProc");
        public static final ServiceSign batchDownloadBOMH_L1 = new ServiceSign("TAppBOM.batchDownloadBOMH_L1");
        public static final ServiceSign batchImportBom = new ServiceSign("TAppBOM.batchImportBom");
        public static final ServiceSign batchModifyBOMH_L1 = new ServiceSign("TAppBOM.batchModifyBOMH_L1");
        /**
         * The text names SvrBOMBatchUpdateUnit and its execute method, not TAppBOM, so a call made
         * through TAppBOM.batchUpdateUnit goes to that service. Moving or renaming the field keeps
         * this target.
         */
        public static final ServiceSign batchUpdateUnit = new ServiceSign("SvrBOMBatchUpdateUnit.execute");
        /**
         * Like batchUpdateUnit, this sign's text points at SvrBOMCompareToBOM.execute; the field
         * name only decides where callers find it.
         */
        public static final ServiceSign compareToBOM = new ServiceSign("SvrBOMCompareToBOM.execute");
        public static final ServiceSign deleteFormula = new ServiceSign("TAppBOM.deleteFormula");
        public static final ServiceSign getProcUp = new ServiceSign("TAppBOM.getProcUp");
        public static final ServiceSign getSortData = new ServiceSign("TAppBOM.getSortData");
        public static final ServiceSign importMaterial = new ServiceSign("TAppBOM.importMaterial");
        public static final ServiceSign modifyBOMHL1 = new ServiceSign("TAppBOM.modifyBOMHL1");
        public static final ServiceSign modifyBOMHL1List = new ServiceSign("TAppBOM.modifyBOMHL1List");
        public static final ServiceSign modifyFormula = new ServiceSign("TAppBOM.modifyFormula");
        public static final ServiceSign multipleBOM = new ServiceSign("TAppBOM.multipleBOM");
        /**
         * The text points at SvrBomRemoveAssembly.execute and writes Bom where the two signs above
         * write BOM; it is passed exactly as written.
         */
        public static final ServiceSign removeAssembly = new ServiceSign("SvrBomRemoveAssembly.execute");
        public static final ServiceSign searchAppendBOMB = new ServiceSign("TAppBOM.searchAppendBOMB");
        public static final ServiceSign searchBOMHL1 = new ServiceSign("TAppBOM.searchBOMHL1");
        public static final ServiceSign searchBOMHL1Lsit = new ServiceSign("TAppBOM.searchBOMHL1Lsit");
        public static final ServiceSign searchMaterialCal = new ServiceSign("TAppBOM.searchMaterialCal");
        public static final ServiceSign searchMaterials = new ServiceSign("TAppBOM.searchMaterials");
        public static final ServiceSign searchNoBOM = new ServiceSign("TAppBOM.searchNoBOM");
        public static final ServiceSign searchNoBOMByNotFinishOD = new ServiceSign("TAppBOM.searchNoBOMByNotFinishOD");
        public static final ServiceSign searchSupUnDownloadBOM = new ServiceSign("TAppBOM.searchSupUnDownloadBOM");
        public static final ServiceSign update_status = new ServiceSign("TAppBOM.update_status");
    }

    /**
     * Download has a capital D in both the field and the text, where holders such as SvrPartSpec
     * use download.
     */
    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }

    public static class TAppPartBrand {
        public static final ServiceSign UpdateBrand = new ServiceSign("TAppPartBrand.UpdateBrand");
    }

    public static class TAppPartCatalog {
        public static final ServiceSign getShoppingDetail = new ServiceSign("TAppPartCatalog.getShoppingDetail");
        public static final ServiceSign modify = new ServiceSign("TAppPartCatalog.modify");
    }

    /**
     * UpdatePartClass starts with a capital letter while updateLowerShelf, updatePartSales and
     * updatePartSalesIt do not; each field matches its own text.
     */
    public static class TAppPartClass {
        public static final ServiceSign UpdatePartClass = new ServiceSign("TAppPartClass.UpdatePartClass");
        public static final ServiceSign searchPartSales = new ServiceSign("TAppPartClass.searchPartSales");
        public static final ServiceSign updateLowerShelf = new ServiceSign("TAppPartClass.updateLowerShelf");
        public static final ServiceSign updatePartSales = new ServiceSign("TAppPartClass.updatePartSales");
        public static final ServiceSign updatePartSalesIt = new ServiceSign("TAppPartClass.updatePartSalesIt");
    }

    /**
     * DuplicateProduct, checkDuplicateStatus and download_DuplicateProduct are three separate
     * texts. The services TAppPartInfo_mrpDetail and TAppPartInfo_searchMRP have their own holders
     * below and are not members of this one.
     */
    public static class TAppPartInfo {
        public static final ServiceSign AppendFromSup = new ServiceSign("TAppPartInfo.AppendFromSup");
        public static final ServiceSign DuplicateProduct = new ServiceSign("TAppPartInfo.DuplicateProduct");
        public static final ServiceSign GetPartInfoDetail = new ServiceSign("TAppPartInfo.GetPartInfoDetail");
        public static final ServiceSign UpdateFileNum = new ServiceSign("TAppPartInfo.UpdateFileNum");
        public static final ServiceSign checkDuplicateStatus = new ServiceSign("TAppPartInfo.checkDuplicateStatus");
        public static final ServiceSign download_DuplicateProduct = new ServiceSign("TAppPartInfo.download_DuplicateProduct");
        public static final ServiceSign download_PartInfo = new ServiceSign("TAppPartInfo.download_PartInfo");
        public static final ServiceSign getOrdInfo = new ServiceSign("TAppPartInfo.getOrdInfo");
        public static final ServiceSign getPurInfo = new ServiceSign("TAppPartInfo.getPurInfo");
    }

    /**
     * The holder is named after the service TAppPartInfo_mrpDetail, and its one sign addresses
     * that service's execute method; callers write PdmServices.TAppPartInfo_mrpDetail.execute.
     */
    public static class TAppPartInfo_mrpDetail {
        public static final ServiceSign execute = new ServiceSign("TAppPartInfo_mrpDetail.execute");
    }

    /**
     * This holder has the same shape as the one above, and its one sign addresses
     * TAppPartInfo_searchMRP.execute.
     */
    public static class TAppPartInfo_searchMRP {
        public static final ServiceSign execute = new ServiceSign("TAppPartInfo_searchMRP.execute");
    }

    /**
     * download_PartInfo also appears under TAppPartInfo; the two signs differ only in their
     * service prefix.
     */
    public static class TAppPartModel {
        public static final ServiceSign append = new ServiceSign("TAppPartModel.append");
        public static final ServiceSign append_PartInfoModel = new ServiceSign("TAppPartModel.append_PartInfoModel");
        public static final ServiceSign delete = new ServiceSign("TAppPartModel.delete");
        public static final ServiceSign download = new ServiceSign("TAppPartModel.download");
        public static final ServiceSign downloadModel = new ServiceSign("TAppPartModel.downloadModel");
        public static final ServiceSign download_PartInfo = new ServiceSign("TAppPartModel.download_PartInfo");
        public static final ServiceSign modify = new ServiceSign("TAppPartModel.modify");
        public static final ServiceSign modify_PartInfoModel = new ServiceSign("TAppPartModel.modify_PartInfoModel");
    }

    public static class TAppPartSupply {
        public static final ServiceSign Search_PartSupply = new ServiceSign("TAppPartSupply.Search_PartSupply");
        public static final ServiceSign Search_PartSupplyBDetail = new ServiceSign("TAppPartSupply.Search_PartSupplyBDetail");
        public static final ServiceSign download = new ServiceSign("TAppPartSupply.download");
        public static final ServiceSign modify = new ServiceSign("TAppPartSupply.modify");
        public static final ServiceSign searchQuotePartDetail = new ServiceSign("TAppPartSupply.searchQuotePartDetail");
        public static final ServiceSign searchQuotePartSum = new ServiceSign("TAppPartSupply.searchQuotePartSum");
    }

    public static class TAppPriceChange {
        public static final ServiceSign download = new ServiceSign("TAppPriceChange.download");
    }

    public static class TAppRptBomDetail {
        public static final ServiceSign GetBOMReportDetail = new ServiceSign("TAppRptBomDetail.GetBOMReportDetail");
    }

    public static class TAppSCMSupBrand {
        public static final ServiceSign Download = new ServiceSign("TAppSCMSupBrand.Download");
    }

    /**
     * Both signs carry the TAppTaskBOM prefix and are separate from any sign of the TAppBOM
     * holder.
     */
    public static class TAppTaskBOM {
        public static final ServiceSign repairPartInfoBomLevel = new ServiceSign("TAppTaskBOM.repairPartInfoBomLevel");
        public static final ServiceSign syncSupBOM = new ServiceSign("TAppTaskBOM.syncSupBOM");
    }

    /**
     * GetDetailData is capitalised beside lowercase neighbours, and search and searchTranB are
     * separate texts.
     */
    public static class TAppTranCC {
        public static final ServiceSign GetDetailData = new ServiceSign("TAppTranCC.GetDetailData");
        public static final ServiceSign append = new ServiceSign("TAppTranCC.append");
        public static final ServiceSign delete = new ServiceSign("TAppTranCC.delete");
        public static final ServiceSign download = new ServiceSign("TAppTranCC.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranCC.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranCC.search");
        public static final ServiceSign searchTranB = new ServiceSign("TAppTranCC.searchTranB");
    }

    /**
     * Append, Download, Modify and Search are capitalised here, unlike the lowercase append,
     * download, modify and search of holders such as SvrMaterialReplace, while searchPartDetail is
     * lowercase; each field keeps the case of its text.
     */
    public static class TAppTranSP {
        public static final ServiceSign Append = new ServiceSign("TAppTranSP.Append");
        public static final ServiceSign Download = new ServiceSign("TAppTranSP.Download");
        public static final ServiceSign GetSPDetail = new ServiceSign("TAppTranSP.GetSPDetail");
        public static final ServiceSign GetSPPart = new ServiceSign("TAppTranSP.GetSPPart");
        public static final ServiceSign Modify = new ServiceSign("TAppTranSP.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppTranSP.Search");
        public static final ServiceSign searchPartDetail = new ServiceSign("TAppTranSP.searchPartDetail");
    }
}
