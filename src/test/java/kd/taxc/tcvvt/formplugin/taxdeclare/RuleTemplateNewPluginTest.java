/*
 * Runs the rule-template script examples/accessconfig-rule.json through host.Runner and checks
 * what the rule row dialogs leave behind. The first test reads a tip, the params of the opened
 * filter condition dialog and the entryentity1 rows of the first saved bill. The second edits the
 * data and actions so a new child data source 65 is set on row 0 before the advanced config dialog
 * is asked for.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/**
 * The rule row configuration (F4) through the host stand-in: the filter condition and advanced
 * config dialogs open for the focused row and what they return is written back into that row.
 */
public class RuleTemplateNewPluginTest {

    @Test
    public void theDialogsResultsAreWrittenIntoTheFocusedRowAndSaved() throws Exception {
        // Each output is turned into JSON text and parsed back, so the nested params and rows read
        // below come back as JSONObject and JSONArray.
        List<JSONObject> out = Runner.run(JSON.parseObject(FileUtils.readFileToString(
            new File("examples/accessconfig-rule.json"), StandardCharsets.UTF_8)))
            .stream().map(o -> JSON.parseObject(JSON.toJSONString(o))).collect(Collectors.toList());
        // findFirst().get() throws if no tip was emitted; the first tip asks for a data source to
        // be chosen first.
        assertEquals("请先选择数据源。", out.stream().filter(o -> o.containsKey("tip")).findFirst().get().getString("tip"));
        JSONObject filter = out.stream().filter(o -> "bdtaxr_filtercondition".equals(o.get("opened"))).findFirst().get()
            .getJSONObject("params");
        assertEquals("gl_balance", filter.getString("entityNumber"));
        assertEquals("100", filter.getString("orgid"));
        JSONArray rows = out.stream().filter(o -> o.containsKey("saved")).findFirst().get()
            .getJSONObject("row").getJSONArray("entryentity1");
        assertEquals("Account number = 6001", rows.getJSONObject(0).getString("filtercondition1"));
        assertEquals("{\"number\": \"6001\"}", rows.getJSONObject(0).getString("conditionjson1"));
        assertEquals("Half", rows.getJSONObject(0).getString("advancedconf1"));
        assertEquals(0.5, rows.getJSONObject(0).getDoubleValue("jsbl1"), 0);
        // Row 1 was not focused, so it gets no filter condition.
        assertEquals(null, rows.getJSONObject(1).get("filtercondition1"));
    }

    @Test
    public void advancedConfigOpensForAnAmountFieldOutsideTheRowsNewDataSource() throws Exception {
        JSONObject script = JSON.parseObject(FileUtils.readFileToString(new File("examples/accessconfig-rule.json"), StandardCharsets.UTF_8));
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(new File("examples/accessconfig-data.json"), StandardCharsets.UTF_8));
        // Source 65, gl_voucher, is added to the data with ischild given as the text true.
        data.getJSONArray("tctb_custom_datasource").add(JSON.parseObject("{\"id\": 65, \"name\": \"gl_voucher\", \"ischild\": \"true\"}"));
        script.put("data", data);
        // Replaces the script's actions: focus row 0, set its table1 to source 65, then ask for
        // the advanced config.
        script.put("do", JSON.parseArray("[{\"focus\": \"entryentity1\", \"row\": 0}, {\"set\": \"table1\", \"value\": 65, \"row\": 0},"
            + "{\"op\": \"setadvancedconf1\"}]"));
        assertTrue(Runner.run(script).stream().anyMatch(o -> "bdtaxr_advancedconf".equals(o.get("opened"))));
    }
}
