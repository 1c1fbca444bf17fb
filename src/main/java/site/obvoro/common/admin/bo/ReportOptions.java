package site.obvoro.common.admin.bo;

import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.Options;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.crm.entity.CusInfoEntity.OutUPLevelEnum;

/** What the signed-in user may see of prices in reports and lists, from the user's options. */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    /**
     * The user's control of the prices of a level: the wholesale price (OutUP2_) follows the option
     * ShowWholesaleUP, the others ShowOutUP; an unset option is read and write.
     */
    public TUserUPControl getUpControl(OutUPLevelEnum level) {
        String code = level == OutUPLevelEnum.OutUP2_ ? "ShowWholesaleUP" : "ShowOutUP";
        int value = Utils.strToIntDef(Options.user(handle, code), TUserUPControl.upReadWrite.ordinal());
        TUserUPControl[] items = TUserUPControl.values();
        return value >= 0 && value < items.length ? items[value] : TUserUPControl.upReadWrite;
    }

    public TUserUPControl getShowInUP() {
        return TUserUPControl.values()[ShowInUP.val(handle)];
    }

    public TUserUPControl getShowOutUP() {
        return TUserUPControl.values()[ShowOutUP.val(handle)];
    }

    public TUserUPControl getShowWholesaleUP() {
        return TUserUPControl.values()[ShowWholesaleUP.val(handle)];
    }

    public TUserUPControl getShowBottomUP() {
        return TUserUPControl.values()[ShowBottomUP.val(handle)];
    }

    /** The name of the signed-in company, printed on its reports. */
    public String getCorpName() {
        return site.obvoro.common.cache.OurInfoList.get(handle.getCorpNo()).map(item -> item.getName_()).orElse("");
    }
}
