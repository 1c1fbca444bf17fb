/*
 * Gathers the ServiceSign of each stock service the module calls, grouped in nested holder classes
 * so a call reads as holder, then sign, as in StockServices.TAppPartStock.download.callLocal(...)
 * on the product picker page. Each sign is built once, when its holder class loads, from a text
 * made of a service name, a dot and a method name. In SvrMarque's holder each text matches a
 * method of the SvrMarque service class, so renaming such a method means changing the text here
 * too.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the stock services that the module calls, one holder a service. */
public class StockServices {

    /**
     * Every text here names a public method of SvrMarque that takes (IHandle, DataRow) and returns
     * a DataSet; appendMarque, modifyMarque and deleteMarque change model attributes, while
     * updateOption gathers them back from the subitems.
     */
    public static class SvrMarque {
        public static final ServiceSign appendMarque = new ServiceSign("SvrMarque.appendMarque");
        public static final ServiceSign deleteMarque = new ServiceSign("SvrMarque.deleteMarque");
        public static final ServiceSign getSubItem = new ServiceSign("SvrMarque.getSubItem");
        public static final ServiceSign modifyMarque = new ServiceSign("SvrMarque.modifyMarque");
        public static final ServiceSign searchPartCode = new ServiceSign("SvrMarque.searchPartCode");
        public static final ServiceSign updateClassifyToMarque = new ServiceSign("SvrMarque.updateClassifyToMarque");
        public static final ServiceSign updateMarque = new ServiceSign("SvrMarque.updateMarque");
        public static final ServiceSign updateOption = new ServiceSign("SvrMarque.updateOption");
    }

    /**
     * Here each sign points to a separate class with an execute method, not to one class with
     * several methods, so the holder name does not appear in the text.
     */
    public static class SvrPartCategory {
        public static final ServiceSign append = new ServiceSign("SvrPartCategoryAppend.execute");
        public static final ServiceSign download = new ServiceSign("SvrPartCategoryDownload.execute");
        public static final ServiceSign modify = new ServiceSign("SvrPartCategoryModify.execute");
        public static final ServiceSign search = new ServiceSign("SvrPartCategorySearch.execute");
    }

    /**
     * Holders with a single sign, like this one, still get their own nested class so each service
     * keeps one place to grow.
     */
    public static class SvrPartPackingStock {
        public static final ServiceSign getGroups = new ServiceSign("SvrPartPackingStock.getGroups");
    }

    public static class SvrPartReplace {
        public static final ServiceSign append = new ServiceSign("SvrPartReplace.append");
        public static final ServiceSign download = new ServiceSign("SvrPartReplace.download");
        public static final ServiceSign importExcel = new ServiceSign("SvrPartReplace.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrPartReplace.modify");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
    }

    public static class SvrTaskPartPackingStock {
        public static final ServiceSign importSaleDetailExcel = new ServiceSign("SvrTaskPartPackingStock.importSaleDetailExcel");
    }

    public static class TAppCalStock {
        public static final ServiceSign calStock = new ServiceSign("TAppCalStock.calStock");
    }

    /**
     * Field names follow the target method's own spelling, hence Append beside lower-case names
     * such as delete; keep that spelling when adding a sign, since the text, not the field name,
     * names the method.
     */
    public static class TAppPartStock {
        public static final ServiceSign Append = new ServiceSign("TAppPartStock.Append");
        public static final ServiceSign SearchPart = new ServiceSign("TAppPartStock.SearchPart");
        public static final ServiceSign SearchPartArea = new ServiceSign("TAppPartStock.SearchPartArea");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign Update_Price = new ServiceSign("TAppPartStock.Update_Price");
        public static final ServiceSign Update_Used = new ServiceSign("TAppPartStock.Update_Used");
        public static final ServiceSign checkSyncPart = new ServiceSign("TAppPartStock.checkSyncPart");
        /**
         * This sign sits under TAppPartStock but its text targets SvrClearPartImage.execute, so
         * the holder a sign lives in does not decide which service runs.
         */
        public static final ServiceSign clearUnusedPartImage = new ServiceSign("SvrClearPartImage.execute");
        public static final ServiceSign delete = new ServiceSign("TAppPartStock.delete");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign download_PartInfoForBrand = new ServiceSign("TAppPartStock.download_PartInfoForBrand");
        public static final ServiceSign modify = new ServiceSign("TAppPartStock.modify");
        public static final ServiceSign printBarCodePDF = new ServiceSign("TAppPartStock.printBarCodePDF");
        public static final ServiceSign searchPartImageTOSS = new ServiceSign("TAppPartStock.searchPartImageTOSS");
        public static final ServiceSign updateAttribute = new ServiceSign("TAppPartStock.updateAttribute");
        public static final ServiceSign updatePartDefaultCW = new ServiceSign("TAppPartStock.updatePartDefaultCW");
    }

    public static class TAppStockBalance {
        public static final ServiceSign Search = new ServiceSign("TAppStockBalance.Search");
    }

    public static class TAppStockCW {
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
    }

    public static class TAppStockCWT {
        public static final ServiceSign DeletePartCodeCompare = new ServiceSign("TAppStockCWT.DeletePartCodeCompare");
        public static final ServiceSign ModifyPartCodeCompare = new ServiceSign("TAppStockCWT.ModifyPartCodeCompare");
    }

    public static class TAppTaskPartStock {
        public static final ServiceSign calMrpNum = new ServiceSign("TAppTaskPartStock.calMrpNum");
    }
}
