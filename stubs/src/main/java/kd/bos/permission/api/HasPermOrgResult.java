// Stand-in for the host platform: the organisations a user holds a permission in.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final List<Long> orgIds;

    /** {@code null} means all organisations. */
    public HasPermOrgResult(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        return orgIds == null;
    }

    public List<Long> getHasPermOrgs() {
        return orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
    }
}
