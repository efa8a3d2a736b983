/*
 * One-off scheduled upgrade that rewrites boid references as vids in each resignation application
 * whose status is resigned. The main thread loads all such records, splits them into batches of
 * 1000, and hands each batch to a Worker on a ten-thread pool. Workers convert their records in
 * memory and count down a shared latch. Once the latch opens, the main thread checks a failure
 * flag in an app cache it shares with the workers and, if no failure was flagged, saves every
 * record inside one transaction. After a successful run the task disables its own schedule.
 */
package kd.hr.htm.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.ScheduleTaskUtil;

/**
 * @description 定时任务-升级已离职现存量离职申请所含BOID为VID
 */
public class QuitApplyVidUpgradeTask extends AbstractTask {

    /**
     * Schedule number of this task, used to disable it after a successful run.
     */
    private static final String TASK_NUMBER = "htm_quitapply_vid_upgrade_task_SKDP_S";

    private static final Log LOGGER = LogFactory.getLog(QuitApplyVidUpgradeTask.class);

    /**
     * Static pool shared by every run of this task, with at most ten worker threads.
     */
    private static final ThreadPool THREADPOOL =
            ThreadPools.newFixedThreadPool(QuitApplyVidUpgradeTask.class.getSimpleName(), 10);

    /**
     * Cache key for the failure flag; workers only ever write FALSE, so an absent value means
     * success.
     */
    private static final String SUCCESS = "success";

    private static final int BATCH_DATA_NUM = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("###Start Updating QuitApplyVidUpgradeTask");
        // 查询所有已离职的离职申请
        QFilter qFilter = new QFilter("quitstatus", "=", QuitStatusEnum.RESIGNED.getStatus());
        String selectFields = "id,billno,isconfirmed,cmphis,dephis,jobhis,poshis,contractenddate,quitstatus";
        DynamicObject[] quitApplyList = QuitApplyHelper.getInstance().query(selectFields, qFilter.toArray());
        int dataSize = quitApplyList.length;
        LOGGER.info("###QuitApplyVidUpgradeTask upgrade data size is:{}", dataSize);
        boolean taskSuccess = true;
        if (dataSize > 0) {
            // The latch count must equal the number of Workers submitted below, or await would
            // hang or return early. For example, 2500 records give batches of 1000, 1000 and 500
            // and a count of 3.
            int countDownSize = this.computeCountDownSize(dataSize);
            // 初始化缓存
            IHRAppCache ihrAppCache = HRAppCache.get(this.getClass().getSimpleName());
            //初始化锁
            CountDownLatch countDownLatch = new CountDownLatch(countDownSize);
            // 初始化事务
            TXHandle tx = TX.required();
            try {
                List<DynamicObject> batchDataList = new ArrayList<>(BATCH_DATA_NUM);
                for (int i = 0; i < dataSize; i++) {
                    batchDataList.add(quitApplyList[i]);
                    // A full batch is handed off and a new list is started, so each worker keeps
                    // sole use of its list. With exactly 2000 records the last record fills a
                    // batch, the else branch never fires, and two workers match the count of 2.
                    if (batchDataList.size() == BATCH_DATA_NUM) {
                        THREADPOOL.execute(new Worker(batchDataList, countDownLatch, ihrAppCache));
                        batchDataList = new ArrayList<>(BATCH_DATA_NUM);
                    } else if (batchDataList.size() < BATCH_DATA_NUM && i == dataSize - 1) {
                        THREADPOOL.execute(new Worker(batchDataList, countDownLatch, ihrAppCache));
                    }
                }

                countDownLatch.await();

                // An absent flag reads as null, not FALSE, and counts as success.
                Boolean success = ihrAppCache.get(SUCCESS, Boolean.class);
                if (Boolean.FALSE.equals(success)) {
                    throw new KDBizException("###QuitApplyVidUpgradeTask upgrade data fail!");
                } else {
                    LOGGER.info("###QuitApplyVidUpgradeTask complate changeBoidToVid method");
                    // 更新离职申请数据
                    QuitApplyHelper.getInstance().update(quitApplyList);
                    LOGGER.info("###QuitApplyVidUpgradeTask complate update");
                }
            } catch (Exception ex) {
                LOGGER.error("###QuitApplyVidUpgradeTask exception:", ex);
                //标记事务失败
                tx.markRollback();
                // A failed run leaves the schedule enabled, so the upgrade is attempted again on
                // its next run.
                taskSuccess = false;
            } finally {
                //事务关闭
                tx.close();
                //主线程缓存清理
                ihrAppCache.remove(SUCCESS);
            }
        }
        //置定时任务为禁用
        if (taskSuccess) {
            ScheduleTaskUtil.disEnableTask(TASK_NUMBER);
        }
    }

    /**
     * 按每批数据量计算需要的任务线程数
     * @param dataSize 数据总量
     * @return 批次数
     */
    private int computeCountDownSize(Integer dataSize) {
        if (dataSize == 0) {
            return 0;
        }

        // Ceiling division: 2500 / 1000 is 2 with remainder 500, giving 3; 2000 gives exactly 2;
        // 300 gives 0, which becomes 1.
        int i = dataSize / BATCH_DATA_NUM;
        if (i == 0 || dataSize % BATCH_DATA_NUM != 0) {
            i += 1;
        }
        return i;
    }

    /**
     * 更新数据任务
     */
    static class Worker implements Runnable {
        // 存储任务数据
        List<DynamicObject> datas;
        // 任务数据锁
        CountDownLatch countDownLatch;
        // 任务全局缓存
        IHRAppCache ihrAppCache;

        public Worker(List<DynamicObject> datas, CountDownLatch countDownLatch, IHRAppCache ihrAppCache) {
            this.datas = datas;
            this.countDownLatch = countDownLatch;
            this.ihrAppCache = ihrAppCache;
        }

        @Override
        public void run() {
            // A worker stops at the first failing record of its batch, leaving the rest of the
            // batch unconverted, and the flag fails the whole run.
            try {
                IEffectQuitService effectQuitService = IEffectQuitService.getInstance();
                // 遍历该线程的离职申请
                for (DynamicObject item : datas) {
                    effectQuitService.changeBoidToVid(item);
                }
            } catch (Exception ex) {
                LOGGER.error("###QuitApplyVidUpgradeTask.Worker error:", ex);
                //出现异常则刷新任务状态为执行失败
                ihrAppCache.put(SUCCESS, Boolean.FALSE);
            } finally {
                //任务线程执行结束，任务锁减1
                countDownLatch.countDown();
            }
        }
    }

    /**
     * @description 自定义置任务为禁用
     */
    private static void disEnableTask(String taskNumber) {
        DBRoute dbRoute = new DBRoute("sys");
        String sql = "update T_SCH_SCHEDULE set fstatus = 0 where FNUMBER = ? ";
        HRDBUtil.execute(dbRoute, sql, new String[] {taskNumber});
    }

}
