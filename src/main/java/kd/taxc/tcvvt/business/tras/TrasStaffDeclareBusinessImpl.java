/*
 * Declaration business for the talent category: it sets the inherited declaration logic to this
 * module's access-config and sharing-plan entities and field lists, and exposes one shared
 * rule-fetch instance.
 */
package kd.taxc.tcvvt.business.tras;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractDeclareBusiness;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;

/**
 * 人才
 */
public class TrasStaffDeclareBusinessImpl extends DeclareBusinessImpl {

    private static Log logger = LogFactory.getLog(AbstractDeclareBusiness.class);

    public TrasStaffDeclareBusinessImpl(){
        this.accessEntityName = "tcvvt_tax_accessconfig";
        // The field lists are joined from inherited values, so they must be set before this
        // constructor runs.
        this.accessSelectFields = "org,accessproject,projectcaliber,"+ruleEntryEntitySelectFields+","+ruleEntryEntitySelectFields1;
        this.sharingplanEntityName = "tcvvt_tax_sharingplan";
        this.sharingplanSelectFields = sharingPlanRule+","+sharingPlanRule_Accessproject+","+sharingPlanRule_Projectcaliber;
    }
    /**
     * Holder class: the JVM creates the instance once, when getRuleFetchBusiness first touches
     * this class.
     */
    private static class RuleFetchBusinessInner{
        private static final AbstractRuleFetchBusiness ruleFetchBusiness = new TrasStaffRuleFetchBusinessImpl();
    }
    public static AbstractRuleFetchBusiness getRuleFetchBusiness(){
        return RuleFetchBusinessInner.ruleFetchBusiness;
    }


}
