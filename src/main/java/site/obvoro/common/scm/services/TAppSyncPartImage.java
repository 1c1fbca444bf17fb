/*
 * For every part_cus link of the company, copies the part's Mongo images to the shop's linked
 * part. It then rewrites that shop part's PartInfo name, spec and image count. copyImages is also
 * called by TAppSyncSupImage to pull a supplier's images onto the company's own parts, so the
 * direction of the copy is set only by its arguments.
 */
package site.obvoro.common.scm.services;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.MongoTable;

/**
 * Copies the company's parts to the individual shops that sell them (part_cus): the name and
 * spec (PartInfo), the images (the Mongo part record) and the image count (FileNum_).
 */
@Description("同步商品资料与图片至个体户")
@Component
public class TAppSyncPartImage implements IService {

    /** Gives the number of shop parts brought in step (Total_). */
    public DataSet execute(IHandle handle) {
        // The inner join keeps only the links whose own part still exists in PartInfo, so a link
        // to a missing part is skipped.
        MysqlQuery links = new MysqlQuery(handle);
        links.add("select c.PartCode_,c.CusCorpNo_,c.CusPart_,p.Desc_,p.Spec_ from %s c", "part_cus");
        links.add("inner join %s p on p.CorpNo_=c.CorpNo_ and p.Code_=c.PartCode_", "PartInfo");
        links.addWhere().eq("c.CorpNo_", handle.getCorpNo()).build();
        links.openReadonly();
        int total = 0;
        for (DataRow link : links) {
            // Images are copied before the shop part is looked up, so a Mongo record is written
            // even when the shop has no PartInfo row for CusPart_.
            int size = copyImages(handle, handle.getCorpNo(), link.getString("PartCode_"), link.getString("CusCorpNo_"),
                    link.getString("CusPart_"));

            MysqlQuery part = new MysqlQuery(handle);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", link.getString("CusCorpNo_")).eq("Code_", link.getString("CusPart_")).build();
            part.open();
            // Only shop parts found in PartInfo count toward Total_, so a link whose shop part is
            // missing adds nothing.
            if (!part.eof()) {
                part.edit();
                part.setValue("Desc_", link.getString("Desc_"));
                part.setValue("Spec_", link.getString("Spec_"));
                part.setValue("FileNum_", size);
                part.post();
                total++;
            }
        }
        DataSet dataOut = new DataSet().setOk();
        dataOut.head().setValue("Total_", total);
        return dataOut;
    }

    /** Puts the images of a part of one company on a part of another (the Mongo part record); gives their number. */
    public static int copyImages(IHandle handle, String fromCorpNo, String fromPart, String toCorpNo, String toPart) {
        MongoQuery own = openPart(handle, fromCorpNo, fromPart);
        MongoQuery shop = openPart(handle, toCorpNo, toPart);
        // A missing target record is created with its two keys, so after the call the target
        // always has a record.
        if (shop.eof()) {
            shop.append();
            shop.setValue("corpNo_", toCorpNo);
            shop.setValue("partCode_", toPart);
        } else
            shop.edit();
        int size = 0;
        // Each list is emptied and then refilled, so the target ends with exactly the source's
        // images, and a missing source leaves both lists empty and gives 0. For example, 2 main
        // and 3 other images give 5.
        for (String field : new String[] { "mainImages_", "otherImages_" }) {
            List<Object> images = shop.assignList(field);
            images.clear();
            if (!own.eof())
                images.addAll(own.assignList(field));
            size += images.size();
        }
        shop.post();
        return size;
    }

    /**
     * Opens the Mongo part record of one company's part; eof() is true when the part has none.
     */
    private static MongoQuery openPart(IHandle handle, String corpNo, String partCode) {
        MongoQuery query = new MongoQuery(handle);
        query.add("select * from %s", MongoTable.getPartInfo());
        query.add("where corpNo_='%s' and partCode_='%s'", corpNo, partCode);
        query.open();
        return query;
    }
}
