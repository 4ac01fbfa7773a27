// Tax base module stand-in: the declaration service. Risk check data is the tax base module's and
// can't be had here: deleting it records the call.
package kd.taxc.bdtaxr.common.declare.service;

import java.util.Set;

import host.Host;

public class DeclareService {
    public void deleteRiskItem(Set<Object> sbbIds) {
        Host.emit("service", "bdtaxr/DeclareService.deleteRiskItem", "args", sbbIds);
    }
}
