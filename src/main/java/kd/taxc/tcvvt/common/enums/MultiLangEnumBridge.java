/*
 * Carries a default text, a resource ID and a system type, and turns them into a localized string
 * on demand through ResManager.loadKDString. The no-argument constructor leaves all three null,
 * and only the description has a setter.
 */
package kd.taxc.tcvvt.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Reads the fields at call time, so a description changed through setDescription is the one
     * passed on.
     */
    public String loadKDString(){
        return ResManager.loadKDString(this.getDescription(), this.getResourceID(), this.getSystemType());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

}
