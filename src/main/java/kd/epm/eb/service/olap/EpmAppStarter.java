/*
 * Registers the event-bus listeners and schedules a recurring model-cache reload when the class is
 * first loaded. On application start it loads the model cache once and then starts the task
 * manager. A cache load lists the accounts of the current environment and hands each one to a
 * shared thread pool. Each pooled job creates a batch request context for that account's tenant
 * and account ids, then runs model initialization. Failures in the account lookup and in each
 * pooled job are caught and logged, so one failing account does not stop the others.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.business.analysiscanvas.AnalysisEventListener;
import kd.epm.eb.business.bizrule.BaseDataChangeEventListener;
import kd.epm.eb.business.bizrule.event.CalcButtonListener;
import kd.epm.eb.business.bizrule.event.CellChangeListener;
import kd.epm.eb.business.check.BudgetMemFactoryCheckListener;
import kd.epm.eb.business.utils.ModelInitUtils;
import kd.epm.eb.common.elasticsearch.LogEsListener;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.taskdistributed.TaskManager;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventBusListener;

/**
 * 全局启动类
 */
public class EpmAppStarter implements AppStarter {

    private static final Log log = LogFactory.getLog(EpmAppStarter.class);

    static{
        // 预执行
        EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
        
        // Registration happens in the static initializer, so it runs once per class loader, before
        // start() is called on any instance.
        log.info("===============EventBus 事件监听注册 start====================");
        // 注册
        // 基础资料变化监听
        EventBusUtil.register(BaseDataChangeEventListener.getInstance());
        // 注册计算按钮监听
        EventBusUtil.register(CalcButtonListener.getInstance());
        // 注册分析画布监听
        EventBusUtil.register(AnalysisEventListener.getInstance());
        // 注册日志到ES的监听
        EventBusUtil.register(LogEsListener.getInstance());
        // 预算成员检查事件监听
        EventBusUtil.register(BudgetMemFactoryCheckListener.getInstance());
        // 单元格数据变化事件监听
        EventBusUtil.register(CellChangeListener.getInstance());
        // 注册规则管理监听
        EventBusUtil.register(RuleEventBusListener.getInstance());

        log.info("===============EventBus 事件监听注册 end====================");
        // Scheduling failures are only logged; start() still performs its own initial cache load.
        try {
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // The first scheduled run comes 10 minutes after class loading and then every 10
            // minutes. initModelCache catches every Throwable, which matters here because
            // scheduleAtFixedRate cancels all later runs once a task throws.
            scheduledExecutor.scheduleAtFixedRate(()-> {
                log.info("定时加载体系缓存");
                initModelCache();
            }, 10,10, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时加载体系缓存任务失败",e);
        }

    }

    /**
     * Cache loads are only submitted to the pool here, not awaited, so the task manager starts
     * while model initialization may still be running.
     */
    @Override
    public void start() {
        log.info("===============EpmAppStarter启动====================");
        // 模型缓存
        initModelCache();

        // 启动任务管理
        TaskManager.getInstance().start();
        log.info("===============EpmAppStarter启动====================");
    }



    /**
     * 缓存体系
     */
    private static void initModelCache() {
        TraceIdUtil.createTraceId();
        log.info("===============initModelCache启动====================");
        try {
            // A null list is treated as no accounts, and the method logs its end without
            // submitting any work.
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            if (accounts != null) {
                for (Account account : accounts) {
                    // Each account runs as a separate pooled task, so the end log line below marks
                    // submission only, not completed loads.
                    EpmThreadPools.CommPools.execute(()-> {
                        try {
                            // The batch context is created on the pool thread itself, right before
                            // init(), which is called without arguments.
                            RequestContextCreator.createBatch(account.getTenantId(),account.getAccountId(),null);
                            ModelInitUtils.init();
                        } catch (Throwable e1) {
                            // Catching Throwable per task keeps one account's failure inside its
                            // own task and away from the pool thread.
                            log.info("",e1);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // This covers failures while listing accounts; the error is logged at info level with
            // an empty message.
            log.info("",e);
        }
        log.info("===============initModelCache结束====================");
    }
}
