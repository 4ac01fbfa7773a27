// Host stand-in: the values chosen in one filter of a list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
