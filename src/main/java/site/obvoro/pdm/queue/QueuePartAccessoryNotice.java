/*
 * When a part's attachment is added or deleted, this queue consumer sends a message to the
 * salesperson of each linked downstream account that still has open purchase lines for that part.
 * execute first asks the admin service for this corp's checked link cards and maps each UpSupCode_
 * to its SupCode_ account number. It then reads open purchase headers joined to unfinished detail
 * lines for the part, limited to those supplier codes. For each row it resolves the account,
 * filters it by industry code against freeList, picks a recipient through getCusSalesCode, and
 * sends a notice with two links. Any exception stops the run, is logged, and makes execute return
 * false.
 */
package site.obvoro.pdm.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.ui.core.UrlRecord;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.pdm.queue.data.PartAccessoryChangeSendMsgData;

@Component
@Description("商品更新附件时发送消息通知")
public class QueuePartAccessoryNotice
        extends AbstractObjectQueue<PartAccessoryChangeSendMsgData> {
    private static final Logger log = LoggerFactory.getLogger(QueuePartAccessoryNotice.class);
    /**
     * Industry codes of the downstream accounts that get notices; execute skips an account whose
     * industry code is not in this list. The field is not final because the constructor may
     * replace it.
     */
    private List<String> freeList = List.of("ZZ003", "MY003");

    public QueuePartAccessoryNotice() {
        // On a development server the list is replaced by a different pair of codes, so there only
        // accounts with those codes are notified.
        if (ServerConfig.isServerDevelop()) {
            freeList = List.of("ZZY003", "CSM003");
        }
    }

    /**
     * Returns the payload type this queue handles.
     */
    public Class<PartAccessoryChangeSendMsgData> getClazz() {
        return PartAccessoryChangeSendMsgData.class;
    }

    @Override
    public boolean execute(IHandle handle, PartAccessoryChangeSendMsgData entity) {
        // The result stays true when there is nothing to send or every message went out. It turns
        // false only when an exception is caught, including one thrown by getCusSalesCode.
        boolean result = true;
        try {
            // 取得本单位所有下游供应商
            DataSet linkInfo = AdminServices.ApiLinkCard.getLinkInfo
                    .callRemote(new CenterToken(handle),
                            DataRow.of("CusCorpNo_", handle.getCorpNo(),
                                    "Check_", true))
                    .getDataOutElseThrow();
            // No linked accounts means nothing to notify, and that counts as success.
            if (linkInfo.size() == 0) {
                return true;
            }
            // 关键字：UpSupCode_，值：SupCode_（下游账套编号）
            Map<String, String> supCodeList = linkInfo.records().stream()
                    .filter(item -> item.hasValue("UpSupCode_") && item.hasValue("SupCode_"))
                    .collect(Collectors.toMap(key -> key.getString("UpSupCode_"),
                            value -> value.getString("SupCode_"), (v1, v2) -> v1));
            // Link rows that lack either code are filtered out, so the map can be empty even when
            // linkInfo is not. When UpSupCode_ keys repeat, the first value is kept: rows (A,X)
            // and (A,Y) give A->X.
            if (supCodeList.keySet().isEmpty()) {
                return true;
            }

            // 取出下游采购过该商品、单据状态为1且明细未完成的单子发消息
            MysqlQuery ds = new MysqlQuery(handle);
            // The placeholders take the table names PurH and PurB. Header and body are joined on
            // both corp and order number, so lines of another corp never match.
            ds.add("select h.TBNo_,h.SupCode_,b.Desc_,b.Spec_ from %s h", "PurH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
            // The filter keeps this corp's orders with status 1 whose detail line is unfinished
            // (Finish_ 0) for the notified part, and whose supplier code is one of the map's keys.
            SqlWhere where = ds.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo())
                    .eq("h.Status_", 1)
                    .eq("b.Finish_", 0)
                    .eq("b.PartCode_", entity.getPartCode())
                    .in("h.SupCode_", supCodeList.keySet())
                    .build();
            ds.openReadonly();

            // Stays empty when the corp has no cached info, and the message then shows a blank
            // account name.
            String shortName = "";
            Optional<OurInfoEntity> corpInfo = OurInfoList.get(handle.getCorpNo());
            if (corpInfo.isPresent()) {
                shortName = corpInfo.get().getShortName_();
            }
            // One message is sent per matching detail row, so an order holding the part on two
            // unfinished lines sends two messages.
            while (ds.fetch()) {
                String supCorpNo = supCodeList.get(ds.getString("SupCode_"));
                if (Utils.isEmpty(supCorpNo)) {
                    continue;
                }
                // 只对行业代码在 freeList 中的账套发送消息
                Optional<OurInfoEntity> bookInfo = OurInfoList.get(supCorpNo);
                // An account with no cached info is skipped, the same as one whose industry code
                // is not listed.
                if (bookInfo.isEmpty() || !freeList.contains(bookInfo.get().getIndustryCode_())) {
                    continue;
                }
                // 取得下游公司的业务员编号，进行消息发送
                String cusSalesCode = getCusSalesCode(handle, supCorpNo);
                String tbNo = ds.getString("TBNo_");
                // 采购明细链接地址
                UrlRecord url = new UrlRecord();
                // The order number is both the link text and the tbNo parameter, and this corp is
                // passed as cusCorpNo.
                url.setName(tbNo);
                url.setSite("FrmSearchCusDA.modify");
                url.putParam("tbNo", tbNo);
                url.putParam("cusCorpNo", handle.getCorpNo());
                // For example, Desc_ "Bolt" and Spec_ "M6" give "Bolt M6", which is used as both
                // link text and a URL parameter.
                String descSpec = String.format("%s %s", ds.getString("Desc_"), ds.getString("Spec_"));
                UrlRecord partInfo = new UrlRecord();
                partInfo.setSite("FrmSearchCusDA.partAccessory");
                partInfo.putParam("partCode", entity.getPartCode());
                partInfo.putParam("descSpec", descSpec);
                // lastUrl points back to the order page opened by the first link.
                partInfo.putParam("lastUrl", "FrmSearchCusDA.modify?tbNo=" + tbNo);
                // The operation type's constant name goes into the text as it is, for example 新增
                // for an added attachment.
                new MVDefaultSender(cusSalesCode, "下游商品附件变更通知", String.format(
                        "下游账套：%s, 采购明细：<a href=\"%s\" target='_blank'>%s</a> 商品编号：%s 品名规格：<a href=\"%s\" target='_blank'>%s</a> 的附件发生 %s，请注意",
                        shortName, url.getUrl(), tbNo, entity.getPartCode(), partInfo.getUrl(), descSpec, entity.getOperateType().name())).send(handle);
            }
        } catch (Exception e) {
            // Logs the topic, the error text and the payload as JSON so the failed message can be
            // traced.
            log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(),
                    KnowallLog.of(e).add(JsonTool.toJson(entity)));
            result = false;
        }
        return result;
    }

    /**
     * Picks the recipient in the downstream account, in this order: the salesman that account's
     * CRM records for this corp as customer, then the account's configured default business value,
     * then its first user.
     */
    private String getCusSalesCode(IHandle handle, String supCorpNo) {
        ServiceSign svr = CrmServices.ApiCusInfo.getCusSalesCode.callRemote(new RemoteToken(handle, supCorpNo),
                DataRow.of("CusCorpNo_", handle.getCorpNo()));
        // A failed call throws here, and execute catches it and returns false.
        if (svr.isFail()) {
            throw new RuntimeException(svr.message());
        }
        DataSet salesData = svr.dataOut();
        // Only the first row is read. An empty result or a blank SalesCode_ falls through to the
        // fallbacks.
        if (!salesData.eof() && !"".equals(salesData.getString("SalesCode_"))) {
            return salesData.getString("SalesCode_");
        } else {
            // 未设置业务员时，先取默认业务员，再取第一个用户
            OEDefaultBusiness bean = Application.getBean(OEDefaultBusiness.class);
            String value = bean.getOtherValue(handle, supCorpNo);
            if (!Utils.isEmpty(value)) {
                return value;
            }
            return UserTool.getFirstUserCode(handle, supCorpNo);
        }
    }
}
