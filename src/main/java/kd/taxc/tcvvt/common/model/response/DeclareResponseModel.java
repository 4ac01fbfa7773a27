package kd.taxc.tcvvt.common.model.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A declaration page's cells, as the page caches them: cell key to value.
 */
public class DeclareResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
