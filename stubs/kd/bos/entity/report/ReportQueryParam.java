// Host stand-in: the filter a report queries with.
package kd.bos.entity.report;

public class ReportQueryParam {
}
