/*
 * Prepares and validates voucher records. Before the transaction, the year code text and the year
 * date are each filled from the other when only one is set. Two validators then check each
 * voucher. The first checks the voucher date range, its agreement with the accounting period and
 * the year, and that an account code is present. The second, only for override imports, rejects
 * changes to records stored with datasource "1".
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class VoucherOp extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(VoucherOp.class);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
		DynamicObject[] objects = e.getDataEntities();
		Arrays.stream(objects).forEach(dyo -> {
			// 年度代码->年度
			if (StringUtils.isNotEmpty(dyo.getString("nd_dm")) && dyo.getDate("year") == null) {
				dyo.set("year", DateUtils.stringToDate(dyo.getString("nd_dm"),"yyyy"));
			}
			// 年度->年度代码
			if (null != dyo.getDate("year") && StringUtils.isEmpty(dyo.getString("nd_dm"))) {
				dyo.set("nd_dm", DateUtils.format(dyo.getDate("year"),"yyyy"));
			}
		});
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The operation variables are read once here and used later by the second validator.
		Map<String, String> vas = getOption().getVariables();
		// Dates equal to either bound pass, because only compareTo results below or above zero are
		// rejected.
		Date min = DateUtils.stringToDate("20000101", "yyyyMMdd");// 最小日期 2000-01-01
		Date max = DateUtils.stringToDate("20991231", "yyyyMMdd");// 最大日期 2099-12-31
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					String yearValue = null;
					if (null != entity.getDate("year")) {
						yearValue = String.valueOf(DateUtils.getYearOfDate(entity.getDate("year")));
					}
					// 凭证日期校验
					if (null != entity.getDate("pz_rq")) {
						Date date = entity.getDate("pz_rq");
						if (date.compareTo(min) < 0 || date.compareTo(max) > 0) {
							addFatalErrorMessage(dataEntity, ResManager.loadKDString("凭证日期必须在2000~2099之间，请修改。",
									"VoucherOp_0", "taxc-tcvvt"));
						}
					}
					if (StringUtils.isNotEmpty(entity.getString("pz_rq"))) {
						Date date = entity.getDate("pz_rq");
						String month = String.valueOf(DateUtils.getMonthOfDate(date));
						String year = String.valueOf(DateUtils.getYearOfDate(date));
						// kjqj is parsed as an integer before the compare, so a padded "03" and
						// "3" count as the same period.
						if (StringUtils.isNotEmpty(entity.getString("kjqj")) && !(month.equals(String.valueOf(Integer.parseInt(entity.getString("kjqj")))))) {
							addFatalErrorMessage(dataEntity, ResManager.loadKDString("凭证日期的月份需和“会计期间”保持一致，请修改。",
									"VoucherOp_1", "taxc-tcvvt"));
						}
						// The year is compared with the year taken from the year field, which the
						// step before the transaction may have filled from nd_dm.
						if (StringUtils.isNotEmpty(yearValue) && !year.equals(yearValue)) {
							addFatalErrorMessage(dataEntity,
									ResManager.loadKDString("凭证日期的年份需和“年度代码”保持一致，请修改。",
											"VoucherOp_2", "taxc-tcvvt"));
						}
					}
					// A missing account code object is reported whether or not the date checks
					// passed.
					if(entity.get("kmdm")==null){
						addFatalErrorMessage(dataEntity,
								ResManager.loadKDString("该组织此年度不存在该科目代码。",
										"VoucherOp_3", "taxc-tcvvt"));
					}
				}
			}
		});
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				// Only override and overridenew imports run this check. A stored voucher with the
				// same id and datasource "1" blocks the change with a normal error, not a fatal
				// one.
				if (vas.containsKey("importtype") && ("override".equals(vas.get("importtype"))||"overridenew".equals(vas.get("importtype")))) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						long oid =  dataEntity.getDataEntity().getLong("id");
						boolean exists = QueryServiceHelper.exists("tcvvt_voucher", new QFilter[] { new QFilter("id", "=", oid).and("datasource", "=", "1")});
						if(exists) {
							addErrorMessage(dataEntity, ResManager.loadKDString("采集数据不允许修改。", "VoucherOp_4", "taxc-tcvvt"));
						}
					}
				}
			}

		});
	}

}
