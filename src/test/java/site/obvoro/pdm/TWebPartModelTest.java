package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

class TWebPartModelTest {

    private static Object uid(String code) throws Exception {
        return rows("select UID_ from modeltype where Code_=?", code).get(0).get("UID_");
    }

    @Test
    void appendRefusesACodeTaken() throws Exception {
        String json = service("TAppPartModel.append", "{\"head\":{\"Code_\":\"SVC-M1\",\"Name_\":\"m1\",\"Remark_\":\"\"}}");
        assertTrue(json.contains("\"state\":1"), json);
        json = service("TAppPartModel.append", "{\"head\":{\"Code_\":\"SVC-M1\",\"Name_\":\"again\",\"Remark_\":\"\"}}");
        assertTrue(json.contains("当前型号已经存在，请换一个型号！"), json);
        assertEquals(1, rows("select * from modeltype where Code_=?", "SVC-M1").size());
    }

    @Test
    void deleteKeepsAModelInUse() throws Exception {
        service("TAppPartModel.append", "{\"head\":{\"Code_\":\"SVC-M2\",\"Name_\":\"m2\",\"Remark_\":\"\"}}");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,ModelCode_) values ('911001','SVC-P2','p2','SVC-M2')");
        String json = service("TAppPartModel.delete", "{\"head\":{\"UID_\":" + uid("SVC-M2") + "}}");
        assertTrue(json.contains("\"state\":0") && json.contains("\"Code_\":\"SVC-M2\""), json);
        execute("update PartInfo set ModelCode_='' where Code_='SVC-P2'");
        json = service("TAppPartModel.delete", "{\"head\":{\"UID_\":" + uid("SVC-M2") + "}}");
        assertTrue(json.contains("\"state\":1"), json);
        assertEquals(0, rows("select * from modeltype where Code_=?", "SVC-M2").size());
    }
}
