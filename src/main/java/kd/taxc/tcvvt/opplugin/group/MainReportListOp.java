/*
 * Runs cleanup around the delete operation of declaration reports, in two phases that share
 * instance state. Before the transaction, each entity is reloaded. For the listed template types,
 * message data is captured from tcvat_nsrxx, and then the report data, message reminders and the
 * tcvvt account, detail, adjust and init-record rows are deleted for its organization and tax
 * period. An entity whose cleanup throws is logged, reported as an error and dropped from the
 * operation. After the transaction, each record that succeeded gets a message sent with its
 * captured data, and its risk items and tam_declare_entry rows are deleted by id.
 */
package kd.taxc.tcvvt.opplugin.group;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class MainReportListOp  extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(MainReportListOp.class);
    /**
     * Only templates of these types get message data captured in queryBeforeDelete; other types
     * send a null list later.
     */
    List<String> declareTypes= Arrays.asList("FR0001", "FR0002", "FR0003" , "FR0004" , "FR0005" , "FR0006",
            "FR0007" , "FR0008" , "FR0009" , "FR0010" , "FR0011");
    /**
     * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction, so both
     * phases must run on the same plugin instance.
     */
    private List<DynamicObject> successObj = Lists.newArrayList();
    /**
     * Keyed by the report pk as a string, matching the entity.getString("id") lookup after the
     * transaction.
     */
    private Map<String,  List<DeclareMQMessageData>> successBeforeDeleteEntryData = new HashMap<>();
    
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		if ("delete".equals(operationKey)) {
			for (DynamicObject entity : successObj) {
	            // The map lookup yields null for records whose type had no captured data; that
	            // null is passed on as is.
	            this.callElementFresh(entity, operationKey, successBeforeDeleteEntryData.get(entity.getString("id")));
	        }
	        Set<Object> sbbids = successObj.stream().map(a  -> a.getLong("id")).collect(Collectors.toSet());
	        // 删除风险检查数据
	        new DeclareService().deleteRiskItem(sbbids);
	        deleteTamEntry(sbbids);
		}
	}
    
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operationKey = args.getOperationKey();
		if ("delete".equals(operationKey)) {
			DynamicObject[] dataEntities = args.getDataEntities();
			List<DynamicObject> successObjs = new ArrayList<>();
			for (DynamicObject entity : dataEntities) {
				Object pkValue = entity.getPkValue();
				try {
					// A fresh copy is loaded because type, org and the tax period are read from it
					// rather than from the operation's entity.
					DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue,
							this.billEntityType.getName());
					String templatetype = declare.getString("type");
					// Runs before any delete so the tcvat_nsrxx row it reads is still present.
					this.queryBeforeDelete(pkValue.toString(), templatetype);
					Long orgId = declare.getDynamicObject("org").getLong("id");
					Date skssqq = declare.getDate("skssqq");
					Date skssqz = declare.getDate("skssqz");
					// 删除各种申报表的影响的数据
					TemplateUtils.deleteReport(orgId, templatetype, skssqq, skssqz, null);
					// 删除消息提醒
					List<QFilter> qFilters = new ArrayList<>();
					qFilters.add(new QFilter("startdate", "=", skssqq));
					qFilters.add(new QFilter("enddate", "=", skssqz));
					qFilters.add(new QFilter("orgid", "=", orgId));
					// When no template is found, both the type and templateid filters compare
					// against null.
					DynamicObject template = TcvvtTemplateUtils.getTemplateType(String.valueOf(orgId), skssqq, skssqz);
					QFilter nsrtypeQ = new QFilter("type", "=",
							ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
					QFilter templateidQ = new QFilter("templateid", "=",
							ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
					qFilters.add(nsrtypeQ);
					qFilters.add(templateidQ);
					DeleteServiceHelper.delete("tcvvt_message", qFilters.toArray(new QFilter[0]));
					// 应纳税暂时性差异明细表
					QFilter orgFilter = new QFilter("org", "=", orgId);
					// Both period bounds must match exactly; this filter and orgFilter are reused
					// for the next five deletes.
					QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
					DeleteServiceHelper.delete("tcvvt_main_account", new QFilter[]{orgFilter, skssqqzFilter});
					//资产核算表
					DeleteServiceHelper.delete("tcvvt_main_detail", new QFilter[]{orgFilter, skssqqzFilter});
					//纳税调增暂纳明细表
					DeleteServiceHelper.delete("tcvvt_main_adjust", new QFilter[]{orgFilter, skssqqzFilter});
					//纳税调减暂纳明细表
					DeleteServiceHelper.delete("tcvvt_main_adjust_tp", new QFilter[]{orgFilter, skssqqzFilter});
					//初始化记录表
					DeleteServiceHelper.delete("tcvvt_finance_init_record", new QFilter[]{orgFilter, skssqqzFilter, nsrtypeQ});
					// Reached only if every delete above succeeded, so the entity is kept in the
					// operation and queued for the after phase.
					successObjs.add(entity);
	                this.successObj.add(declare);
				} catch (Exception e) {
					// The failing report is named by billno in the error, and its captured data is
					// removed so no message is sent for it.
					logger.error(e);
					String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败。", "MainReportListOp_0", "taxc-tcvvt"),
							entity.getString("billno"));
					ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg,
							ErrorLevel.Error);
					this.operationResult.addErrorInfo(info);
					successBeforeDeleteEntryData.remove(pkValue.toString());
				}
			}
			// Replacing the entities drops failed ones from the rest of the operation.
			args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
		}
	}
    
    private void callElementFresh(DynamicObject entity, String operationKey, List<DeclareMQMessageData> queryBeforeDeleteData) {
        // Errors are logged and swallowed so one failed send does not stop the others in the loop.
        try {
            Date skssqq = entity.getDate("skssqq");
            Date skssqz = entity.getDate("skssqz");
            DeclareMQSender.sendMQBeforeDelete(entity, skssqq, skssqz, DeclareMQType.DECLARE.name(), operationKey, queryBeforeDeleteData);
        }
        catch (Exception e1) {
        	logger.error("调用元素刷新接口失败：" + e1);
        }
    }

    private void deleteTamEntry(Set<Object> sbbIds) {
        try {
            // An empty id set deletes nothing; errors are only logged.
            if (EmptyCheckUtils.isNotEmpty(sbbIds)) {
                QFilter qFilter = new QFilter("id", "in", sbbIds);
                DeleteServiceHelper.delete("tam_declare_entry", qFilter.toArray());
            }
        }
        catch (Exception e) {
        	logger.info(e.getMessage());
        }
    }

    private void queryBeforeDelete(String sbbid, String templatetype) {
        if (declareTypes.contains(templatetype)) {
        	// The report pk is parsed back to a long and used as the tcvat_nsrxx id, so both
        	// tables share the same id.
        	QFilter sbbidFilter = new QFilter("id", "=", Long.parseLong(sbbid));
        	DynamicObject sbbdyo = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,skssqq,skssqz,paystatus", new QFilter[] {sbbidFilter});
        	List<DeclareMQMessageData> arrayList = new ArrayList<>();
        	sbbid = sbbdyo.getString("id"); // 空则报错
            fillData(sbbid,arrayList, sbbdyo);
            // Stored as a one-element list under the id read back from the queried row.
            successBeforeDeleteEntryData.put(sbbid, arrayList);
        }
    }
    
    /**
     *     sbbid | 申报表id    | string|
     *     skssqq | 申报开始时间| yyyy-MM-dd|
     *     skssqz | 申报截至时间| yyyy-MM-dd|
     *
     * @param sbbid
     * @param response
     * @param tcvatNsrxx
     */
    private void fillData(String sbbid, List<DeclareMQMessageData> response, DynamicObject tcvatNsrxx) {
        DeclareMQMessageData declareMQMessageData = new DeclareMQMessageData();
        declareMQMessageData.setSbbid(sbbid);
        // Both period dates are turned into strings with DateUtils.format before being set on the
        // message data.
        declareMQMessageData.setSkssqq(DateUtils.format(tcvatNsrxx.getDate("skssqq")));
        declareMQMessageData.setSkssqz(DateUtils.format(tcvatNsrxx.getDate("skssqz")));
        response.add(declareMQMessageData);
    }
}
