// Host stand-in: a common filter on a reference field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
