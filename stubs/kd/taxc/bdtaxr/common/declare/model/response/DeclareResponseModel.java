// Tax base module stand-in: a declaration page's cells (cell key "entity#row#field" to value) and
// its parameters.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeclareResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> data = new LinkedHashMap<>();
    private Map<String, String> paramMap = new LinkedHashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
