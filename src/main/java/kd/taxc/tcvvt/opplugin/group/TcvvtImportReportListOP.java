/*
 * Blocks the operation for entities whose org fails a license check for the tcvvt app. All org ids
 * of the batch go to one check call. A -1 key in the result skips every check; otherwise each
 * entity whose org is absent from the map, or mapped to true, gets an error.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;

public class TcvvtImportReportListOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				// Org ids may repeat across entities; the list is passed as it is.
				List<Long> orgIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("org.id")).collect(Collectors.toList());
				Map<Long,Boolean> orgLicenseCheckMap = TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgIds, "tcvvt");
				if(orgLicenseCheckMap.containsKey(-1L))return;
				for (ExtendedDataEntity dataEntity : dataEntities) {
					long oid = dataEntity.getDataEntity().getLong("org.id");
					if (!orgLicenseCheckMap.containsKey(oid) || orgLicenseCheckMap.get(oid)) {
						addErrorMessage(dataEntity,ResManager.loadKDString("该组织未激活税务云专业许可。",
								"TcvvtImportReportListOP_0", "taxc-tcvvt"));
					}
				}
			}
		});
	}
}
