package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class FrmSetPartPointTest {

    @Test
    void deleteClearsThePointsAndGoesBackToThePart() throws Exception {
        service("SvrSetPartPoint.save", "{\"head\":{\"PartCode_\":\"PD-1\",\"Integral_\":\"30\"}}");
        HttpResponse<String> response = post("/forms/FrmSetPartPoint.delete", "partCode", "PD-1");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmSetPartPoint?partCode=PD-1"));
        assertEquals(0, rows("select * from t_part_point where PartCode_='PD-1'").size());
        assertEquals(1, rows("select * from mall_push where Table_='t_part_point' and Action_='delete' and Data_ like '%PD-1%'").size());
    }
}
