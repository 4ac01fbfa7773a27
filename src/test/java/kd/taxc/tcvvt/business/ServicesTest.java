/*
 * Runs the script in examples/services.json through the runner and checks the answers of the calls
 * that return something, by their order in the output.
 */
package kd.taxc.tcvvt.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/**
 * The public services for other modules (K6), called as the runner calls them on the rows of
 * examples/services-data.json.
 */
public class ServicesTest {

    @Test
    public void eachServiceAnswersWithTheRowsItSelects() throws Exception {
        // Only output entries that hold a "returned" key are kept, so the indexes below count
        // returning calls only.
        List<JSONObject> out = Runner.run(JSON.parseObject(FileUtils.readFileToString(new File("examples/services.json"),
            StandardCharsets.UTF_8))).stream().filter(o -> o.containsKey("returned")).collect(Collectors.toList());
        assertEquals("FIN92", out.get(0).getJSONObject("returned").getString("billno"));
        assertEquals(82L, out.get(1).getJSONObject("returned").getLongValue("id"));
        assertEquals("FR0002", out.get(2).getJSONObject("returned").getString("number"));
        assertEquals(2, out.get(3).getJSONArray("returned").size());
        // The fifth to seventh answers are compared as the text of a list of booleans, and the
        // eighth to tenth as the text of a list of numbers.
        assertEquals("[true, true, false]", out.subList(4, 7).stream().map(o -> o.getString("returned")).collect(Collectors.toList()).toString());
        assertEquals("[92, 0, 1905880263838376960]", out.subList(7, 10).stream().map(o -> o.getString("returned"))
            .collect(Collectors.toList()).toString());
        // Keys of the returned data map join an entity, a row number and a field with '#'.
        assertEquals("2025年01月预测", out.get(10).getJSONObject("returned").getJSONObject("data").getString("tcvvt_tras_attached#1#tbnyycmc"));
        assertEquals("2023年06月实际完成", out.get(11).getJSONObject("returned").getJSONObject("data").getString("tcvvt_tras_attached#1#tbsnysjwcmc"));
        assertEquals("[100]", out.get(12).getString("returned"));
        assertEquals(2, out.get(13).getJSONArray("returned").size());
    }
}
