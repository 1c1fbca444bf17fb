/*
 * Finds the supplier's company from SupCode_. For each brand in the body, it walks the part links
 * that LinkPartCopy.linked gives. For each link it copies the supplier part's images onto the
 * linked own part through TAppSyncPartImage.copyImages, then writes the image count into that
 * part's FileNum_.
 */
package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.pdm.bo.LinkPartCopy;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Takes the images of the parts taken from an upstream supplier onto my parts. */
@Description("同步上游图片")
@Component
@Scope("prototype")
public class TAppSyncSupImage implements IService {

    /** For the brands of the body (Brand_) of the supplier SupCode_: the images and their count (FileNum_). */
    public DataSet execute(IHandle handle, DataSet dataIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), dataIn.head().getString("SupCode_"));
        int total = 0;
        // One query object serves every part; clear() before each add drops the previous SQL so
        // the statements do not pile up.
        MysqlQuery part = new MysqlQuery(handle);
        for (DataRow row : dataIn.records()) {
            for (DataRow link : LinkPartCopy.linked(handle, supCorpNo, row.getString("Brand_"))) {
                int size = TAppSyncPartImage.copyImages(handle, supCorpNo, link.getString("SupPart_"),
                        handle.getCorpNo(), link.getString("PartCode_"));
                part.clear();
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", link.getString("PartCode_")).build();
                part.open();
                // Expects the linked own part to exist in PartInfo, because edit() follows open()
                // with no eof check.
                part.edit();
                part.setValue("FileNum_", size);
                part.post();
                // Counts each link handled, including one whose copied image count is 0.
                total++;
            }
        }
        return new DataSet().setOk().setMessage(String.format("同步上游图片完成，共 %d 个商品", total));
    }
}
