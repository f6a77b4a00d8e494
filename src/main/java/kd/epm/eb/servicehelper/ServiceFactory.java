/*
 * Resolves service objects from a short lookup name. A static table maps each name to a fully
 * qualified implementation class name, and getService turns a name into an object. The static
 * initializer fills the table once, when the class is first initialized, so every lookup sees all
 * entries. getService reads the class name from the table and throws a localized RuntimeException
 * when the name is absent. Otherwise it passes the class name to
 * TypesContainer.getOrRegisterSingletonInstance and returns that result as Object. getServiceMap
 * exposes the same table object, so anything written through it changes what later getService
 * calls resolve.
 */
package kd.epm.eb.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * All members are static, so the class itself acts as the registry and every caller shares one
 * table; there is no per-instance state.
 */
public class ServiceFactory
{
    /**
     * Keys are the names callers pass to getService; values are fully qualified class names held
     * as plain strings. Nothing here loads or checks those classes, so a mistyped class name only
     * surfaces when getService passes it on. Lookups are exact and case-sensitive: the entry
     * registered as updateOldMPermService is not found under UpdateOldMPermService. No entry uses
     * a null key, so a null name never matches.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    /**
     * Runs once during class initialization, before any static method can read the map. Entries
     * are written with HashMap.put, so if a key is written twice the later value replaces the
     * earlier one and only the last registration of that name is kept. Adding a service takes one
     * put with the exact name callers will use.
     */
    static
    {
        /*******************用户服务*******************/
        serviceMap.put("IntegrationStartupCallbackService", "kd.epm.eb.service.IntegrationStartupCallbackServiceImpl");
        serviceMap.put("BgControlService", "kd.epm.eb.service.BgControlServiceImpl");
        // The key need not match the class's simple name: a request for IBcmTemplateRefresh yields
        // kd.epm.eb.service.BcmTemplateRefresh, so callers must use the key as written here, not
        // the class name.
        serviceMap.put("IBcmTemplateRefresh", "kd.epm.eb.service.BcmTemplateRefresh");
        serviceMap.put("CalcService", "kd.epm.eb.service.CalcServiceImpl");
        serviceMap.put("EPMPermissionService", "kd.epm.eb.service.EPMPermissionServiceImpl");
        serviceMap.put("SyncMember", "kd.epm.eb.service.sync.SyncMemberImpl");
        serviceMap.put("OlapCheckService", "kd.epm.eb.service.olap.OlapCheckServiceImpl");
        serviceMap.put("OlapService", "kd.epm.eb.service.olap.OlapServiceImpl");
        serviceMap.put("OlapMemberService", "kd.epm.eb.service.olap.OlapMemberServiceImpl");
        serviceMap.put("TPBudgetMemberBalanceApiService", "kd.epm.eb.service.openapi.TPBudgetMemberBalanceApi");
        serviceMap.put("TPBudgetMemberOlapApiService", "kd.epm.eb.service.openapi.TPBudgetMemberOlapApi");
        serviceMap.put("TemplateExportAndImportService", "kd.epm.eb.service.TemplateExportAndImportServiceImpl");
        serviceMap.put("IAdjustExternalInvokeService", "kd.epm.eb.service.adjuest.AdjustExternalInvokeServiceImpl");
        serviceMap.put("ModelCacheService", "kd.epm.eb.service.ModelCacheServiceImpl");
        serviceMap.put("MemberQuoteService", "kd.epm.eb.service.memberQuote.MemberQuoteServiceImpl");
        serviceMap.put("TemplateExport", "kd.epm.eb.service.template.TemplateExportImpl");
        serviceMap.put("OlapDataQueryService", "kd.epm.eb.service.olap.OlapDataQueryServiceImpl");
        serviceMap.put("Olap2ShrekService", "kd.epm.eb.service.olap.Olap2ShrekServiceImpl");
        serviceMap.put("BcmCacheUpdateService", "kd.epm.eb.service.BcmCacheUpdateServiceImpl");
        serviceMap.put("ScriptUpdateService", "kd.epm.eb.service.ScriptUpdateServiceImpl");
        serviceMap.put("IAddMemberService", "kd.epm.eb.service.addMember.AddMemberServiceImpl");
        serviceMap.put("SyncMemberMSService", "kd.epm.eb.service.sync.SyncMemberMSServiceImpl");
        serviceMap.put("SyncBudgetDataMSService", "kd.epm.eb.service.sync.SyncBudgetDataMSServiceImpl");
        serviceMap.put("SyncQueryDataMSService", "kd.epm.eb.service.sync.SyncQueryDataMSServiceImpl");
        serviceMap.put("SyncBgmBudgetDataMSService", "kd.epm.eb.service.sync.SyncBgmBudgetDataMSServiceImpl");
        serviceMap.put("QueryControlRecordService", "kd.epm.eb.service.control.QueryControlRecordImpl");
        // Values may point outside the service packages; this one names a class in an olap
        // implementation package and is resolved exactly like the others.
        serviceMap.put("RuleCacheService","kd.epm.eb.olap.impl.bizrule.RuleCacheService");
        serviceMap.put("MemberService","kd.epm.eb.service.openapi.impl.MemberServiceImpl");
        serviceMap.put("ShrekService","kd.epm.eb.service.openapi.data.ShrekServiceImpl");
        serviceMap.put("MPOlapService","kd.epm.eb.service.openapi.MPOlapServiceImpl");
        serviceMap.put("MemberPermService","kd.epm.eb.service.member.MemberPermServiceImpl");
        serviceMap.put("MemberPermMsService", "kd.epm.eb.service.member.MemberPermMsServiceImpl");

        serviceMap.put("VersionCopyApiService" ,"kd.epm.eb.service.versioncopy.VersionCopyApiServiceImpl");
        serviceMap.put("DataIntegrationMSService","kd.epm.eb.service.dataintegration.DataIntegrationMSServiceImpl");
        serviceMap.put("PropertyValueService", "kd.epm.eb.service.openapi.impl.PropertyValueServiceImpl");
        serviceMap.put("WorkFlowBizService", "kd.epm.eb.service.workflow.WorkFlowBizServiceImpl");
        serviceMap.put("ApproveBillService", "kd.epm.eb.service.approve.ApproveBillService");
        serviceMap.put("SyncCallBackService", "kd.epm.eb.business.easupgrade.sync.SyncCallBackServiceImpl");
        serviceMap.put("DataUploadMSService","kd.epm.eb.service.upload.DataUploadMSServiceImpl");
        serviceMap.put("DataDecomposeService", "kd.epm.eb.business.decompose.service.DataDecomposeService");
        serviceMap.put("MemberPermBatchService", "kd.epm.eb.service.perm.MemberPermBatchServiceImpl");
        serviceMap.put("ManagerPermBatchService", "kd.epm.eb.service.perm.ManagerPermBatchServiceImpl");

        // These two keys carry the Impl suffix and map to the same class names as DataSetService
        // and DimensionService below. Either spelling of the name therefore produces the identical
        // class-name string for TypesContainer.
        serviceMap.put("DataSetServiceImpl", "kd.epm.eb.service.openapi.impl.DataSetServiceImpl");
        serviceMap.put("DimensionServiceImpl", "kd.epm.eb.service.openapi.impl.DimensionServiceImpl");

        // A second key for the class already registered under DataSetServiceImpl, so callers using
        // either name resolve it. Removing one of the two entries breaks only the callers of that
        // name.
        serviceMap.put("DataSetService" ,"kd.epm.eb.service.openapi.impl.DataSetServiceImpl");
        serviceMap.put("DimensionService" ,"kd.epm.eb.service.openapi.impl.DimensionServiceImpl");

        serviceMap.put("ReportSubmitService","kd.epm.eb.service.report.ReportSubmitServiceImpl" );
        serviceMap.put("RptSectionService","kd.epm.eb.service.report.RptSectionServiceImpl"  );

        // Entries are not limited to one package prefix: PredictService names a class under
        // kd.epm.bcs, and formplugin and spread classes appear further down. All of them are
        // resolved by the same string lookup.
        serviceMap.put("PredictService","kd.epm.bcs.forecast.PredictService");
        serviceMap.put("RuleExecutionService","kd.epm.eb.business.bizrule.RuleExecutionService");
        serviceMap.put("RuleExecCaseService","kd.epm.eb.service.rule.RuleExecCaseService");
        serviceMap.put("ExamineMSService","kd.epm.eb.service.examine.ExamineMSServiceImpl");
        serviceMap.put("RptExportMService","kd.epm.eb.formplugin.report.excel.service.RptExportMService");
        serviceMap.put("EpbsBizCommonMsService","kd.epm.eb.service.epbs.EpbsBizMsServiceImpl");
        serviceMap.put("GPTCallBackService","kd.epm.eb.service.gpt.GPTCallBackServiceImpl");
        serviceMap.put("AdjustBillOperateService","kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateServiceImpl");
        serviceMap.put("ExcelApiService", "kd.epm.eb.formplugin.excel.ExcelApiMsService");
        serviceMap.put("TemplateService", "kd.epm.eb.spread.service.TemplateService");
        serviceMap.put("DimensionRelationService","kd.epm.eb.service.openapi.impl.DimensionRelationServiceImpl");
        serviceMap.put("ReportExportService","kd.epm.eb.formplugin.report.excel.distask.ReportExportService");
        // The key starts with a lowercase letter, matching the class's simple name as written. A
        // caller asking for UpdateOldMPermService would miss this entry and get the not-found
        // exception.
        serviceMap.put("updateOldMPermService", "kd.epm.eb.service.autoupdate.updateOldMPermService");
        /*******************************************************************************************************************************
         *******************************************                模型升级                           *************************************
         ********************************************************************************************************************************/
        serviceMap.put("BgmdBudgetPeriodDataUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdBudgetPeriodDataUpgradeServiceImpl");
        // This and the entries that follow go into the same map and are looked up the same way as
        // those above; the grouping has no effect on lookup.
        serviceMap.put("DataSetUpgradeService", "kd.epm.eb.service.dataset.DataSetUpgradeServiceImpl");
        // Key and class wording differ here (DataDimUpgradeService resolves to
        // AddDefaultDimServiceImpl), so trace a caller through this table by key, not by class.
        serviceMap.put("DataDimUpgradeService", "kd.epm.eb.service.dataset.AddDefaultDimServiceImpl");
        serviceMap.put("AccountFormulaUpgradeService","kd.epm.eb.service.dataset.UpdateAccountAddFormulaImpl");
        serviceMap.put("BgmdModelPermUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdModelPermUpgradeServiceImpl");
        serviceMap.put("BgmdFuncPermUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdFuncPermUpgradeServiceImpl");
        serviceMap.put("BgmdDataPermUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdDataPermUpgradeServiceImpl");
        serviceMap.put("BgmdRepeatMemberUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdRepeatMemberUpgradeServiceImpl");
        serviceMap.put("BgmdMetricUpgradeService", "kd.epm.eb.service.metric.BgmdMetricUpgradeServiceImpl");
        serviceMap.put("BgmdMetricUpdateService", "kd.epm.eb.service.modelUpgrade.BgmdMetricUpdateServiceImpl");
        serviceMap.put("BgmdTempCataLogUpService", "kd.epm.eb.service.modelUpgrade.BgmdTempCataLogUpServiceImpl");
        serviceMap.put("DimensionUpgradeService", "kd.epm.eb.service.dimension.DimensionUpgradeServiceImpl");
        serviceMap.put("ChangeTypeUpgradeService", "kd.epm.eb.service.dimension.ChangeTypeUpgradeServiceImpl");
        // A distinct key with its own class. Keys are matched whole, so
        // getService("ChangeTypeUpgradeService2") and getService("ChangeTypeUpgradeService")
        // resolve to different class names.
        serviceMap.put("ChangeTypeUpgradeService2", "kd.epm.eb.service.dimension.ChangeTypeUpgradeService2Impl");
        serviceMap.put("ICViewUpgradeService", "kd.epm.eb.service.dimension.ICViewUpgradeServiceImpl");
        serviceMap.put("StructOfBillUpgradeService", "kd.epm.eb.service.controlUpgrade.StructOfBillUpgradeServiceImpl");
        serviceMap.put("WarningUpgradeService", "kd.epm.eb.service.controlUpgrade.WarningUpgradeServiceImpl");
        serviceMap.put("IEntityCurrencyUpgradeService","kd.epm.eb.service.dimension.EntityCurrencyUpgradeServiceImpl");
        serviceMap.put("AddCurrencyUpgradeService","kd.epm.eb.service.dataset.AddCurrencyServiceImpl");
        serviceMap.put("UpdateDataPerm4BizModelService","kd.epm.eb.service.autoupdate.UpdateDataPerm4BizModelServiceImpl");
        serviceMap.put("TaskListUpgradeService", "kd.epm.eb.service.task.TaskListUpgradeServiceImpl");
        serviceMap.put("CurrencyService","kd.epm.eb.service.currencyconvert.CurrencyServiceImpl");
        serviceMap.put("CurrencyUpNumberService","kd.epm.eb.service.currencyconvert.CurrencyUpNumberServiceImpl");
        serviceMap.put("AccountUpgradeService","kd.epm.eb.service.account.AccountUpgradeServiceImpl");

        serviceMap.put("EbModelUpgradeService", "kd.epm.eb.service.modelUpgrade.EbModelUpgradeServiceImpl");
        serviceMap.put("EbBcmDataUpdateService", "kd.epm.eb.service.modelUpgrade.EbBcmDataUpdateServiceImpl");
        serviceMap.put("EbBcmPermUpService", "kd.epm.eb.service.perm.EbBcmPermUpServiceImpl");
        serviceMap.put("BgtaskSuperviseUpService", "kd.epm.eb.service.perm.BgtaskSuperviseUpServiceImpl");
        serviceMap.put("BgtaskExecuteUpService", "kd.epm.eb.service.perm.BgtaskExecuteUpServiceImpl");
        serviceMap.put("EbChangeTypeSqlInsertMemUpService", "kd.epm.eb.service.modelUpgrade.EbChangeTypeSqlInsertMemUpServiceImpl");
        serviceMap.put("EbChangeTypeInsertDataIntegrationService", "kd.epm.eb.service.modelUpgrade.EbChangeTypeInsertDataIntegrationServiceImpl");
        serviceMap.put("EbPropertyUpService", "kd.epm.eb.service.modelUpgrade.EbCustomPropertyUpgradeServiceImpl");
        serviceMap.put("EbShareMemberUpdateService", "kd.epm.eb.service.modelUpgrade.EbShareMemberUpdateImpl");
        serviceMap.put("EbEntityCurrencyUpgradeService","kd.epm.eb.service.dimension.EbEntityCurrencyUpgradeServiceImpl");
        serviceMap.put("BgmdDataTypeUpgradeService","kd.epm.eb.service.dimension.DataTypeUpgradeServiceImpl");

        serviceMap.put("FixMebmberIdUpgradeService","kd.epm.eb.service.viewmember.FixMebmberIdServiceImpl");
        serviceMap.put("FixICViewMebmberUpgradeService","kd.epm.eb.service.viewmember.ContactOrgUpdateServiceImpl");
        serviceMap.put("VariableMemberUpgradeService","kd.epm.eb.service.variable.VariableMemberUpgradeServiceImpl");
        serviceMap.put("ControlRecordService","kd.epm.eb.service.controlUpgrade.ControlRecordServiceImpl");

        serviceMap.put("ViewRootMemberService","kd.epm.eb.service.viewmember.ViewRootMemberServiceImpl");

        serviceMap.put("BudgetOccupationUpgradeService","kd.epm.eb.service.memberUpgrade.BudgetOccupationUpgradeServiceImpl");

        serviceMap.put("CentralUpgradeService","kd.epm.eb.service.memberUpgrade.CentralUpgradeServiceImpl");

        // A lowercase key whose wording differs from its class, ControlRecordUpImpl; callers must
        // pass bussmodelupService exactly.
        serviceMap.put("bussmodelupService","kd.epm.eb.service.control.ControlRecordUpImpl");

        serviceMap.put("bussmodelupbillService","kd.epm.eb.service.control.BussnessMoldeUpImpl");

        serviceMap.put("ControlColumFilterService","kd.epm.eb.service.controlUpgrade.ControlColumFilterServiceImpl");

        serviceMap.put("FieldRegisterUpgradeService", "kd.epm.eb.service.controlUpgrade.FieldRegisterUpgradeServiceImpl");

        serviceMap.put("RptSchemeUpgradeService", "kd.epm.eb.service.scheme.RptSchemeUpgradeServiceImpl");

        serviceMap.put("BudgetControlUpgradeService", "kd.epm.eb.service.controlUpgrade.BudgetControlUpgradeServiceImpl");
        serviceMap.put("ApplicationScenarioUpgradeService", "kd.epm.eb.service.ApplicationScenarioUpgradeServiceImpl");
        serviceMap.put("OldTempTableAddColsService", "kd.epm.eb.service.apply.OldTempTableAddColsService");
        serviceMap.put("BgmdChangeTypeSqlInsertMemUpService", "kd.epm.eb.service.modelUpgrade.BgmdChangeTypeSqlInsertMemUpServiceImpl");
        serviceMap.put("ApprovePlanTransplantService","kd.epm.eb.service.ApprovePlanTransplantServiceImpl");
        serviceMap.put("BgControlDimRuleUpService","kd.epm.eb.service.BgControlDimRuleUpServiceImpl");

        serviceMap.put("ApproveBillUpdateService", "kd.epm.eb.service.approve.ApproveBillUpdateServiceImpl");
        serviceMap.put("WhiteListUpgrade", "kd.epm.eb.service.upgrade.WhiteListUpgradeImpl");
        serviceMap.put("DimMembPermUpdateService", "kd.epm.eb.service.modelUpgrade.DimMembPermUpdateServiceImpl");
        serviceMap.put("BgmPermControlDimUpService", "kd.epm.eb.service.modelUpgrade.BgmPermControlDimUpServiceImpl");

        serviceMap.put("ReportProcessNewService", "kd.epm.eb.service.newreport.ReportProcessNewServiceImpl");

        serviceMap.put("AnalyseSchemePreSetService", "kd.epm.eb.service.execAnalyse.AnalyseSchemePreSetServiceImpl");


        serviceMap.put("DimensionRelationUpService", "kd.epm.eb.service.DimensionRelationUpServiceImpl");
        serviceMap.put("TemplateRelationUpdateService", "kd.epm.eb.service.TemplateRelationUpdateServiceImpl");


        serviceMap.put("ControlTypeUserDefinedDimUpgrade","kd.epm.eb.service.upgrade.ControlTypeUserDefinedDimUpgradeImpl");

        serviceMap.put("MemberTemplateQuoteUpdateService", "kd.epm.eb.service.memberQuote.MemberTemplateQuoteUpdateServiceImpl");

        serviceMap.put("MemberQuoteUpdateService","kd.epm.eb.service.memberQuote.MemberQuoteUpdateServiceImpl");

        serviceMap.put("RepairedAdjustDataService","kd.epm.eb.service.adjust.RepairedAdjustDataServiceImpl");

        serviceMap.put("LanguageUpgradeService","kd.epm.eb.service.Language.LanguageUpgradeImpl");

        serviceMap.put("LanguageDimUpgradeService","kd.epm.eb.service.Language.DimLanguageUpgradeImpl");

        serviceMap.put("CubeManagerUpgradeService","kd.epm.eb.service.cube.CubeManagerUpgradeImpl");

        serviceMap.put("VersionDataValidationRecordUpService","kd.epm.eb.service.VersionDataValidationRecordUpServiceImpl");

        serviceMap.put("AdjustMenuPermUpgradeService","kd.epm.eb.service.adjuest.AdjustMenuPermUpgradeServiceImpl");

        serviceMap.put("TaskDispatchUpgradeService","kd.epm.eb.service.TaskDispatchUpgradeServiceImpl");

        serviceMap.put("AdjustRuleEntityUpgradeService","kd.epm.eb.service.defined.AdjustRuleEntityUpgradeServiceImpl");

        serviceMap.put("ControlRuleGroupUserDefineDimUpgradeService","kd.epm.eb.service.upgrade.ControlRuleGroupUserDefineDimUpgradeImpl");

        serviceMap.put("ReportVarUpgradeService","kd.epm.eb.service.rptvar.ReportVarUpgradeServiceImpl");

        serviceMap.put("BgFormula4BcmService","kd.epm.eb.service.formula.BgFormula4BcmServiceImpl");

        serviceMap.put("RuleDenpUpgradeService","kd.epm.eb.service.rule.RuleDenpUpgradeServiceImpl");

        serviceMap.put("ExamineEntityUpgradeService","kd.epm.eb.service.defined.ExamineEntityUpgradeServiceImpl");

        serviceMap.put("OpenApiUpgradeService","kd.epm.eb.service.openapi.upgrade.OpenApiUpgradeServiceImpl");
        serviceMap.put("AdjustBillRepairService","kd.epm.eb.service.adjust.AdjustBillRepairServiceImpl");

        serviceMap.put("ControlRuleGroupDimAndOboMemberUpgradeService","kd.epm.eb.service.upgrade.ControlRuleGroupDimAndOboMemberUpgradeImpl");

        serviceMap.put("VersionDataValidationSchemeOrgViewInfoUpService","kd.epm.eb.service.VersionDataValidationSchemeOrgViewInfoUpServiceImpl");
        serviceMap.put("AnalyseParameterUpgradeService","kd.epm.eb.service.rptvar.AnalyseParameterUpgradeServiceImpl");

        serviceMap.put("KuaCubeUpgradeService","kd.epm.eb.service.rule.KuaCubeUpgradeServiceImpl");
        serviceMap.put("AnalyseParameterUpgradeService","kd.epm.eb.service.rptvar.AnalyseParameterUpgradeServiceImpl");

        serviceMap.put("ApproveTypeUpgradeService","kd.epm.eb.service.approve.ApproveTypeUpgradeServiceImpl");

        serviceMap.put("ApproveBillSchemeUpgradeService","kd.epm.eb.service.crosslibupdate.ApproveBillSchemeUpgradeImpl");

        serviceMap.put("ControlRuleGroupUserDefinedMemUpgradeService","kd.epm.eb.service.upgrade.ControlRuleGroupUserDefinedMemUpgradeImpl");

        serviceMap.put("DimmateRuleUpgradeService","kd.epm.eb.service.upgrade.DimmateRuleUpgradeImpl");

        serviceMap.put("MemberPermUpService","kd.epm.eb.service.perm.MemberPermUpServiceImpl");

        serviceMap.put("TemplatePermUpgradeService","kd.epm.eb.service.templateperm.TemplatePermUpgradeServiceImpl");

        // Keys such as DataLockUpgradeImpl include the Impl suffix and equal the class's simple
        // name. A lookup without the suffix finds nothing and throws.
        serviceMap.put("DataLockUpgradeImpl","kd.epm.eb.service.upgrade.DataLockUpgradeImpl");

        serviceMap.put("SchemeAssignUpgradeImpl","kd.epm.eb.service.upgrade.SchemeAssignUpgradeImpl");

        serviceMap.put("TaskExecutorUpgradeService","kd.epm.eb.service.TaskExecutorUpgradeServiceImpl");

        serviceMap.put("TaskDecomposeRootRecordUpgradeService","kd.epm.eb.service.TaskDecomposeRootRecordUpgradeServiceImpl");

        serviceMap.put("TaskMonitorUpgradeService","kd.epm.eb.service.TaskMonitorUpgradeServiceImpl");

        serviceMap.put("AdjustDecomposeUpgradeServiceImpl","kd.epm.eb.service.AdjustDecomposeUpgradeServiceImpl");

        serviceMap.put("ApproveBillSortValUpService", "kd.epm.eb.service.approve.ApproveBillSortValUpServiceImpl");

        serviceMap.put("RuleCaseUpgradeImpl","kd.epm.eb.service.upgrade.RuleCaseUpgradeImpl");

        serviceMap.put("UpgradeControlRecordService","kd.epm.eb.service.control.UpgradeControlRecordImpl");

        serviceMap.put("ReceptMappingAddBusinessModelService","kd.epm.eb.service.control.ReceptMappingAddBusinessModelImpl");

        serviceMap.put("CentralBillTypeUpgradeService", "kd.epm.eb.service.approve.CentralBillTypeUpgradeServiceImpl");
        serviceMap.put("ApproveBillViewUpgradeService", "kd.epm.eb.service.approve.ApproveBillViewUpgradeServiceImpl");

        serviceMap.put("DataIntegrationUpService", "kd.epm.eb.service.integration.DataIntegrationUpService");

        serviceMap.put("DimRelationRangeUpgradeService", "kd.epm.eb.service.dimension.DimRelationRangeUpgradeServiceImpl");
        serviceMap.put("TaskPackageOrderUpgradeService", "kd.epm.eb.service.task.TaskPackageOrderUpgradeServiceImpl");

        serviceMap.put("AnalysisService", "kd.epm.eb.service.analysis.AnalysisServiceImpl");

        serviceMap.put("ReportQueryCatalogUpgradeService", "kd.epm.eb.service.upgrade.ReportQueryCatalogUpgradeServiceImpl");

        serviceMap.put("ExamineUpgradeService", "kd.epm.eb.service.upgrade.ExamineUpgradeImpl");

        serviceMap.put("ParamSetUpgradeServiceImpl", "kd.epm.eb.service.upgrade.epbs.ParamSetUpgradeServiceImpl");
        serviceMap.put("EpbsModelUpgradeServiceImpl", "kd.epm.eb.service.upgrade.epbs.EpbsModelUpgradeServiceImpl");
        serviceMap.put("EpbsOlapTraceLogUpgradeServiceImpl", "kd.epm.eb.service.upgrade.epbs.EpbsOlapTraceLogUpgradeServiceImpl");
        serviceMap.put("DiffanalyzeschemeMemberQuoteDeleteService", "kd.epm.eb.service.upgrade.DiffanalyzeschemeMemberQuoteDeleteServiceImpl");
        serviceMap.put("DelExecuteAnalyseSchemeMemQuoteService", "kd.epm.eb.service.upgrade.DelExecuteAnalyseSchemeMemQuoteServiceImpl");

        serviceMap.put("BGRPFuncPermUpService","kd.epm.eb.service.BGRPFuncPermUpServiceImpl");

        serviceMap.put("BgmdViewMemUpgradeServiceImpl","kd.epm.eb.service.modelUpgrade.BgmdViewMemUpgradeServiceImpl");

        serviceMap.put("OffsetRuleEntityViewUpgradeServiceImpl","kd.epm.eb.service.offsetrule.OffsetRuleEntityViewUpgradeServiceImpl");

        serviceMap.put("ApproveBillPermUpgradeService","kd.epm.eb.service.approve.ApproveBillPermUpgradeServiceImpl");

        serviceMap.put("ViewGroupPermUpgradeService","kd.epm.eb.service.dimension.ViewGroupPermUpgradeServiceImpl");

        serviceMap.put("UpdateOldRuleService","kd.epm.eb.service.rule.UpdateOldRuleService");

        serviceMap.put("DelRepMemberPermService","kd.epm.eb.service.perm.DelRepMemberPermService");

        serviceMap.put("DataIntegrationExcutePermService", "kd.epm.eb.service.integration.DataIntegrationExcutePermService");

        serviceMap.put("IntegrationDataDeleteUpgradeService","kd.epm.eb.service.dimension.IntegrationDataDeleteUpgradeServiceImpl");
        // ControlRuleNumberUpgrade resolves to ControlRuleUpImpl; the key and the class name share
        // no common suffix.
        serviceMap.put("ControlRuleNumberUpgrade","kd.epm.eb.service.control.ControlRuleUpImpl");

        serviceMap.put("MemberF7Service", "kd.epm.eb.service.member.MemberF7ServiceImpl");

        serviceMap.put("ImportExportPermUpService","kd.epm.eb.service.perm.ImportExportPermUpServiceImpl");

        serviceMap.put("CentralRelRangeUpgradeService", "kd.epm.eb.service.centralrelation.CentralRelRangeUpgradeServiceImpl");
        serviceMap.put("CentralRelationUpgradeService", "kd.epm.eb.service.centralrelation.CentralRelationUpgradeServiceImpl");

        // Last registration. Once the initializer finishes, only the map returned by getServiceMap
        // can change the table, since the field is private.
        serviceMap.put("GrayLicenseUpgradeService", "kd.epm.eb.service.license.GrayLicenseUpgradeServiceImpl");

    }

    /**
     * Returns the field itself rather than a copy, so callers see every entry. Any put or remove
     * they make is seen by all later getService calls. Iterating it follows HashMap order, not the
     * order of registration above.
     */
    public static Map<String, String> getServiceMap()
    {
        return serviceMap;
    }

    /**
     * Takes a registered key and returns the object TypesContainer supplies for the mapped class
     * name. The static type is Object, so callers cast to the interface they expect; a mismatch
     * surfaces as a ClassCastException in the caller.
     */
    public static Object getService(String serviceName)
    {
        // Worked example: getService("CalcService") reads kd.epm.eb.service.CalcServiceImpl here,
        // while getService("calcService") reads null because the lookup is case-sensitive.
        String className = serviceMap.get(serviceName);
        // A null className means the key is absent, since no entry stores a null value; this check
        // is the only not-found path. Without it, a null class name would be passed on to
        // TypesContainer.
        if (className == null)
        {
            // The message comes from resource key ServiceFactory_0 in the epm-eb-mservice project,
            // with the requested name filled into its %s placeholder, so the exception text names
            // the missing key. The exception is unchecked, so callers are not forced to catch it.
            throw new RuntimeException(ResManager.loadResFormat("%s对应的服务实现未找到。",
                    "ServiceFactory_0", "epm-eb-mservice",new Object[] {serviceName}));
        }

        // The class name, not the lookup key, is passed on. Two keys that map to the same class
        // name, such as DataSetService and DataSetServiceImpl, therefore give TypesContainer the
        // same argument. Any singleton handling happens inside that call, not in this class.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
