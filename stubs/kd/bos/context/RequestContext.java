// Host stand-in: the current user and org of a request, carried to worker threads.
package kd.bos.context;

import host.Host;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.currUserId = Host.userId();
            rc.orgId = Host.orgId();
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.currUserId = rc.currUserId;
        copy.orgId = rc.orgId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }
}
