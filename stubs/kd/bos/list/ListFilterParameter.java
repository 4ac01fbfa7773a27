// Host stand-in: the filters a list or picker shows its rows with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;
}
