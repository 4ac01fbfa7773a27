/*
 * Builds a QueryBuilder for a list plugin that reuses the list's current filters and order, so
 * callers can query the same data the list shows. It first sets up the list model with key fields
 * and the bill list's fields, and then creates the builder from the model's data provider.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;

public class PluginUtil {

	public static QueryBuilder  getListQueryBuilder(AbstractListPlugin formPlugin, BillList billList) {
		IListView listview = (IListView)formPlugin.getView();
		IListModel listModel = listview.getListModel();
		// The model is configured before getProvider, so the provider works with these key and
		// list field settings.
		listModel.setNeedKeyFields(true);
		listModel.setListFields(billList.getListFields());
		IListDataProvider provider = listModel.getProvider();
		FilterParameter filterParameter = billList.generalFilterParameter();
		// The builder is created for the model's own provider, honouring whether that provider is
		// a custom one.
		QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
		qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[]{}));
		// The order is applied only when the filter parameter has a non-blank order, so the
		// builder's default order is kept otherwise.
		if(StringUtil.isNotBlank(filterParameter.getOrderBy())) {
			qb.setOrderBys(filterParameter.getOrderBy());
		}
		return qb;
	}
}
