/*
 * Base class for the tests. Before each test it resets the static state of every host helper the
 * business code touches and opens a request context. This keeps recorded calls, stored rows and
 * caches from one test out of the next. load reads back a saved row.
 */
package kd.hr.htm.business;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.mq.MQFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * The host's part for the tests: every test starts on an empty stand-in host, as user 10.
 */
public abstract class HostTestSupport {

    protected static final long USER_ID = 10L;

    /**
     * JUnit runs this before every test method of each subclass, so subclasses need not call it.
     */
    @BeforeEach
    void resetHost() {
        HRBaseServiceHelper.clearAll();
        HRMServiceHelper.clear();
        HRProducerServiceHelper.clear();
        HRPlugInProxyFactory.clear();
        HRAppCache.clear();
        HRDBUtil.clear();
        // The openhrssc flag is set to false rather than cleared, so it starts off unless a test
        // sets it itself.
        HRBaseDataConfigUtil.setOpenhrssc(false);
        MQFactory.clear();
        MessageCenterServiceHelper.clear();
        WorkflowServiceHelper.clear();
        PermissionServiceHelper.clear();
        OperationServiceHelper.clear();
        ServiceFactory.clear();
        ScheduleManager.clear();
        TCCGlobalSession.clear();
        RedisSessionlessCache.clear();
        // Each test runs as USER_ID in tenant "tenant" with the zh_CN locale.
        RequestContext.create(USER_ID, "tenant", "zh_CN");
    }

    /** The stored row of this entity and id, all fields. */
    protected static DynamicObject load(String entity, long id) {
        // Reads through the same HRBaseServiceHelper store the code under test writes to, so it
        // sees rows saved during the test.
        return new HRBaseServiceHelper(entity).queryOne("", id);
    }
}
