/*
 * Restricts a tree list of base data to a set of orgs and a year, and sorts it by number, whenever
 * a node is refreshed. The orgs and year come from the page cache, or from the form's custom
 * parameters when the parent form is the voucher, opening-balance or group-account form.
 * getChildrenDynamicObject turns the rows selected for an operation into ids. It then loads those
 * records plus every record whose long number extends one of theirs, using the same cached org and
 * year scope. Without a cached org list, neither the tree nor the descendant query is scoped.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 科目代码树
 */
public class SameNumberTreePlugin extends TemplateTreePlugin {

    /**
     * Key used both in the page cache and in custom parameters; its value is an org id list
     * written as bracketed, comma-separated text, so "[101,102]" is parsed to 101 and 102.
     */
    private static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";
    /**
     * Enabled-flag field selected with every record that getChildrenDynamicObject returns.
     */
    private static final String ENABLE = "enable";

    @Override
    public void refreshNode(RefreshNodeEvent e) {

        // Brackets are stripped and the text split on commas, and each piece is parsed as a Long;
        // when the key is absent, orgId stays null.
        String defaultOrg = getPageCache().get(CACHE_DEFAULT_ORG);
        List<Long> orgId = null;
        if (!ObjectUtils.isEmpty(defaultOrg)) {
            orgId = Arrays.stream(getPageCache().get(CACHE_DEFAULT_ORG).replace("[", "").replace("]", "").trim().split(",")).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
        }

        String year = getPageCache().get("year");
        // Custom parameters replace the cached values only for the three listed parent forms, and
        // only when both the org and the year parameters are non-blank; otherwise the cached
        // values are kept.
        if (getView().getParentView() != null) {
            String parentEntityId = getView().getParentView().getEntityId();
            if ("tcvvt_voucher".equalsIgnoreCase(parentEntityId) || "tcvvt_clique_qcye".equalsIgnoreCase(parentEntityId) || "tcvvt_clique_account".equalsIgnoreCase(parentEntityId)) {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                if (StringUtils.isNotBlank(customParams.get(CACHE_DEFAULT_ORG)) && StringUtils.isNotBlank(customParams.get("year"))) {
                    String[] orgIds = customParams.get(CACHE_DEFAULT_ORG).toString().replace("[", "").replace("]", "").trim().split(",");
                    orgId = Arrays.stream(orgIds).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                    year = customParams.get("year").toString();
                }
            }
        }

        // With no org ids found, the tree gets neither the org/year filter nor the number
        // ordering.
        if (StringUtils.isNotBlank(orgId)) {
            TreeListModel source = (TreeListModel) e.getSource();
            // The year text is converted with DateUtils.stringToDate and compared for equality, so
            // the tree shows only records of the listed orgs in exactly that year.
            QFilter qFilter = new QFilter("org", "in", orgId).and("year", "=", DateUtils.stringToDate(year));
            source.getTreeFilter().add(qFilter);
            TreeListModel treeListModel = (TreeListModel) getTreeModel();
            treeListModel.getQueryParas().put("order", "number");
        }

    }

    /**
     * Collects each selected row's primary key in selection order; an empty selection yields an
     * empty id array for the lookup below.
     */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        Object[] ids = new Object[listSelectedRowCollection.size()];
        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
        }
        return this.getChildrenDynamicObject(ids, entityType);
    }

    /**
     * Returns null for entity types without a longnumber property. Otherwise it returns the
     * selected records and all their descendants, ordered by long number descending.
     */
    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") != null) {
            String entityName = entityType.getName();
            String selectFields = "id,longnumber,parent.longnumber," + number + "," + ENABLE;
            String orderBy = "longnumber desc";

            QFilter[] filters = {new QFilter("id", "in", ids)};
            // The first query loads only the selected records; their long numbers become the
            // prefixes used to find descendants.
            DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
            List<String> longNumbers = new ArrayList<>();
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                // Null or whitespace-only long numbers are skipped, so they produce no descendant
                // pattern.
                if (dynamicObject.getString("longnumber") != null && !"".equals(dynamicObject.getString("longnumber").trim())) {
                    longNumbers.add(dynamicObject.getString("longnumber"));
                }
            }

            selectFields = "id,longnumber,parent.longnumber," + number + "," + ENABLE;
            QFilter baseQfilter = null;
            ParentBasedataProp parentProp = null;
            DataEntityPropertyCollection props = entityType.getProperties();

            // The hierarchy delimiter comes from the first parent-reference property declared on
            // the main entity; without one, "." is used.
            for (IDataEntityProperty prop : props) {
                if ((prop.getParent() instanceof MainEntityType) && (prop instanceof ParentBasedataProp)) {
                    parentProp = (ParentBasedataProp) prop;
                    break;
                }
            }

            String longNumberDLM = ".";
            if (parentProp != null) {
                longNumberDLM = parentProp.getLongNumberDLM();
            }

            // The selected ids are OR-ed into the filter so that the selected records themselves
            // are in the result, not only their descendants.
            for (Object id : ids) {
                if (baseQfilter == null)
                    baseQfilter = new QFilter("id", "=", id);
                else
                    baseQfilter.or(new QFilter("id", "=", id));
            }

            // Each long number becomes a LIKE prefix with the delimiter appended, e.g. "1001" with
            // "." gives "1001.%". That matches "1001.01" and "1001.01.02" but not "10010".
            for (int i = 0; i < longNumbers.size(); i++) {
                if (baseQfilter == null) {
                    baseQfilter = new QFilter("longnumber", "like", longNumbers.get(i) + longNumberDLM + "%");
                } else {
                    baseQfilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + longNumberDLM + "%"));
                }
            }

            // The filter is still null only when there were no ids and no long numbers; the first
            // query's result is then returned as is.
            if (baseQfilter == null) {
                return collection;
            }

            // Descendants are restricted to the cached orgs and year, the same scope the tree is
            // filtered by; with no org cached, as in refreshNode, they are not restricted.
            String defaultOrg = getPageCache().get(CACHE_DEFAULT_ORG);
            List<Long> orgId = null;
            if (!ObjectUtils.isEmpty(defaultOrg)) {
                orgId = Arrays.stream(defaultOrg.replace("[", "").replace("]", "").trim().split(",")).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
            }
            String year = getPageCache().get("year");
            if (StringUtils.isNotBlank(orgId)) {
                // The org/year filter is a separate array entry, so it is AND-ed with the whole
                // OR-ed id and prefix condition.
                return orm.query(entityName, selectFields, new QFilter[]{baseQfilter, new QFilter("org", "in", orgId).and("year", "=", DateUtils.stringToDate(year))}, orderBy);
            }
            return orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
        } else {
            return null;
        }
    }
}
