/*
 * Limits the subject tree list to the chosen org and year. The chosen values are kept in the page
 * cache, and buildTreeListFilter reads them back each time the tree loads nodes. On the first
 * filterContainerInit it seeds the tree from the org column's default and the previous calendar
 * year. After that, each search click rebuilds the cached values from the custom or scheme filter
 * and refreshes the tree. The page-cache keys CACHE_DEFAULT_ORG, year and flag are the only state
 * shared between these handlers.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.constant.OrgConstant;
import kd.taxc.tcvvt.common.util.DateUtils;

public class TcvvtSubjectTreeListPlugin extends AbstractTreeListPlugin {
    /**
     * Holds either one org id, from the default or a scheme filter, or a JSON array of ids from a
     * custom filter; buildTreeListFilter strips the brackets so both forms parse.
     */
    private static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";
    private static final String VIEWID = String.valueOf(OrgConstant.ORG_VIEWID_TAXC_OLD);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 首次加载时按默认组织和年度过滤树
        String flag = this.getPageCache().get("flag");
        // flag is written at the end of the first pass, so later calls to filterContainerInit skip
        // seeding the defaults.
        if (flag == null) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            QFilter org = null;
            for (FilterColumn column : commonFilterColumns){
                // Only the first default value of the org column is used.
                if (column.getFieldName().startsWith("org.name")){
                    if (column.getDefaultValues().size()>0){
                        String orgId = column.getDefaultValues().get(0).toString();
                        if (org == null){
                            org =new QFilter("org.id","=",Long.parseLong(orgId));
                        }else{
                            org.and("org.id","=",Long.parseLong(orgId));
                        }
                        this.getPageCache().put(CACHE_DEFAULT_ORG,String.valueOf(orgId));
                    }
                }else if (column.getFieldName().startsWith("year")){
                    if (column.getDefaultValues().size()>0){
                        // The year comes from the current date, not from the column's default
                        // value: in 2024 it yields "2023-01-01".
                        int yearOfDate = DateUtils.getYearOfDate(new Date())-1;
                        StringBuilder year = new StringBuilder(String.valueOf(yearOfDate));
                        year.append("-01-01");
                        if (org ==null){
                            org =new QFilter("year","=",DateUtils.stringToDate(year.toString()));
                        }else{
                            org.and("year","=",DateUtils.stringToDate(year.toString()));
                        }
                        // The year is cached as a yyyy-MM-dd string, which buildTreeListFilter
                        // parses back into a date.
                        this.getPageCache().put("year",year.toString());
                    }
                }
            }
            ITreeModel treeModel = this.getTreeModel();
            // The default filter is added to the tree's own filter list, then the root is focused
            // and the tree reloaded.
            if (treeModel!=null && org!=null){
                List<QFilter> filter =treeModel.getTreeFilter();
                filter.add(org);
                getTreeListView().focusRootNode();
                refreshTreeView();
            }
            this.getPageCache().put("flag", "refresh");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<QFilter> qFilters = args.getSearchClickEvent().getFilterParameter().getQFilters();
        Date year = null;
        // Takes the first panel filter on property year; year stays null when there is none.
        for (QFilter qFilter : qFilters){
            if ("year".equals(qFilter.getProperty())){
                year = (Date) qFilter.getValue();
                break;
            }
        }
        // The returned filter only decides whether to refresh; the cache writes made inside
        // getQFilter are what buildTreeListFilter applies on the reload.
        QFilter org = getQFilter(filterValues,year);
        ITreeModel treeModel = this.getTreeModel();
        if (treeModel != null && org != null) {
            getTreeListView().focusRootNode();
            refreshTreeView();
        }
    }

    private void refreshTreeView() {
        // First reloads and reselects the current node, then drops the root's children and reloads
        // the root, so the whole tree is rebuilt under the new cached filter.
        String nodeId = (String)this.getTreeModel().getCurrentNodeId();
        if (!StringUtils.isEmpty(nodeId)) {
            TreeNode node = this.getTreeModel().refreshNode(nodeId);
            if (node != null) {
                getTreeListView().getTreeView().updateNode(node);
                this.getTreeListView().getTreeView().focusNode(node);
                this.getTreeListView().getTreeView().treeNodeClick(node.getParentid(), nodeId);
            }
        }

        String rid = getTreeListView().getTreeModel().getRoot().getId();
        if (!StringUtils.isEmpty(rid)) {
            getTreeModel().getRoot().setChildren(null);
            getTreeListView().refreshTreeView();
            getTreeModel().refreshNode(rid);
        }
    }

    private QFilter getQFilter(Map<String, List<Map<String, List<Object>>>> filterValues,Date year) {
        // Custom filter values take priority; the scheme filter is read only when no custom filter
        // came back.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterValues.get("schemefilter");
        QFilter org = null;
        if (customFiterList != null) {
            org = getOrgFilterBycustom(customFiterList,year);
        } else if(schemeFilterList != null) {
            org = getOrgFilter(schemeFilterList);
        }
        return org;
    }

    private QFilter getOrgFilterBycustom(List<Map<String, List<Object>>> filterList,Date year) {
        QFilter org =null;
        for (Map<String, List<Object>> filter : filterList) {
            List<Object> fieldNames = filter.get("FieldName");
            if (fieldNames.get(0).toString().startsWith("org.id")) {
                List<Object> orgIds = filter.get("Value");
                // Ids may arrive as strings or numbers; going through String.valueOf before
                // parseLong handles both.
                List<Long> collect = orgIds.stream().map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                if (org ==null){
                    org =new QFilter(fieldNames.get(0).toString(),"in",collect);
                }else {
                    org.and(fieldNames.get(0).toString(),"in",collect);
                }
                // The ids are cached as a JSON array such as [101,102], which replaces any single
                // id cached earlier.
                this.getPageCache().put(CACHE_DEFAULT_ORG,SerializationUtils.toJsonString(collect));
            }else if (fieldNames.get(0).toString().startsWith("year")) {
                if (org ==null){
                    org =new QFilter("year","=",year);
                }else{
                    org.and("year","=",year);
                }
                // The year taken from the panel filter is cached in the same yyyy-MM-dd form used
                // at startup.
                this.getPageCache().put("year",DateUtils.format(year,"yyyy-MM-dd"));
            }
        }
        return org;
    }

    private QFilter getOrgFilter(List<Map<String, List<Object>>> filterList) {
        QFilter org =null;
        for (Map<String, List<Object>> filter : filterList) {
            List<Object> fieldNames = filter.get("FieldName");
            // An org name is turned into an id through bos_org_structure, using only the first
            // matching row; a name with no match adds no org filter and leaves the cache
            // unchanged.
            if (fieldNames.get(0).toString().startsWith("org.name")) {
                List<Object> orgNames = filter.get("Value");
                String orgName = orgNames.get(0).toString();
                QFilter orgQuery = new QFilter("org.name", "=", orgName);
                QFilter viewQuery = new QFilter("view","=",VIEWID);
                DynamicObjectCollection orgIds = QueryServiceHelper.query("bos_org_structure", "id,org", new QFilter[]{orgQuery});
                if (orgIds.isEmpty() == false) {
                    DynamicObject orgObj = orgIds.get(0);
                    String orgId = orgObj.getString("org");
                    if (org ==null){
                        org =new QFilter("org.id","=",Long.parseLong(orgId));
                    }else {
                        org.and("org.id","=",Long.parseLong(orgId));
                    }
                    this.getPageCache().put(CACHE_DEFAULT_ORG,String.valueOf(orgId));
                }
            } else if (fieldNames.get(0).toString().startsWith("nd_dm")) {
                List<Object> year = filter.get("Value");
                if (org ==null){
                    org =new QFilter(fieldNames.get(0).toString(),"=",Long.parseLong(year.get(0).toString()));
                }else{
                    org.and(fieldNames.get(0).toString(),"=",year.get(0).toString());
                }
                this.getPageCache().put("year",year.get(0) + "-01-01");
            }
        }
        return org;
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The refresh button reloads only the current node; cached filters still apply through
        // buildTreeListFilter.
        if ("tblrefresh".equals(itemKey)) {
            String nodeId = (String)this.getTreeModel().getCurrentNodeId();
            this.getTreeListView().refreshTreeNode(nodeId);
        }

    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String year = this.getPageCache().get("year");
        String defaultOrg = this.getPageCache().get(CACHE_DEFAULT_ORG);
        // The cached year and orgs apply together; a year cached without an org (a default year
        // without a default org) adds no filter here, as the parent picker's refreshNode does.
        if (year != null && defaultOrg != null){
            // Both cache forms parse: "101" gives [101] and "[101,102]" gives [101,102].
            String[] orgIds = defaultOrg.replace("[", "").replace("]", "").trim().split(",");
            List<Long> orgId =Arrays.stream(orgIds).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
            // Year and org are ANDed into one filter, so nodes must match both.
            e.getFilters().add(new QFilter("year", "=", DateUtils.stringToDate(year)).and(new QFilter("org.id","in",orgId)));
        }
    }


}
