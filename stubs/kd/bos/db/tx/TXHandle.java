// Stand-in for the platform's transaction handle: a rollback puts the in-memory store back as it was.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TXHandle {

    private final Map<String, Map<Long, DynamicObject>> snapshot = HRBaseServiceHelper.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            HRBaseServiceHelper.restore(snapshot);
        }
    }
}
