package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.admin.entity.OurInfoEntity;

/** The companies that use the program, by company code. */
public class OurInfoList {

    /** The short name of the company; empty when it is unknown. */
    public static String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse("");
    }

    public static Optional<OurInfoEntity> get(String corpNo) {
        try (AppSession session = AppSession.signIn(corpNo)) {
            return EntityOne.open(new Handle(session), OurInfoEntity.class).getOptional();
        }
    }

    /** The industry of the company; empty when it is not known. */
    public static String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustry_).orElse("");
    }
}
