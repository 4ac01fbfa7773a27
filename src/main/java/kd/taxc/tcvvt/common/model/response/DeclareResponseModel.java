package kd.taxc.tcvvt.common.model.response;

import java.util.HashMap;
import java.util.Map;

/**
 * 申报表页面的数据：单元格 -> 值
 */
public class DeclareResponseModel {
    private Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
