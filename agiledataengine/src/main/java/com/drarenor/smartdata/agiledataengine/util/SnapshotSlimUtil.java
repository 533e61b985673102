/*
 * Shrinks a Snapshot in place by setting chosen fields to null or false. It works on the
 * snapshot's Context, the Context's BizParams and each PullData in the Context's list, and leaves
 * all other fields as they were. Nothing is copied, so the caller's objects are changed. A null
 * snapshot or a null context makes the call a no-op.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;

import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * @description 快照精简工具类（置空快照中的部分字段）
 **/
public final class SnapshotSlimUtil {

    private SnapshotSlimUtil() {
    }

    /**
     * 精简快照对象，置空 context、bizParams 及 pullData 中的部分字段。
     *
     * @param snapshot 需要精简的快照对象
     */
    public static void slimSnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Context context = snapshot.getContext();
        // Without a context there is nothing to slim, because BizParams and PullData are reached
        // only through it.
        if (context == null) {
            return;
        }

        // 精简 Context 层字段
        context.setScene(null);
        // Only the fields are cleared. The BizParams object and the PullData list stay attached
        // and are slimmed further below.
        context.setSysParam(null);
        context.setSysParams(null);
        context.setScreen(null);
        context.setCode(null);
        context.setErrorCode(null);
        context.setErrorMessage(null);
        context.setPatternArguments(null);
        context.setSqlDataTimes(null);

        // 精简 BizParams
        BizParams bizParams = context.getBizParams();
        if (bizParams != null) {
            slimBizParams(bizParams);
        }

        // 精简 PullData
        List<PullData> pullDataList = context.getPullData();
        // A null or empty list is skipped. Null elements inside it are handled by slimPullData.
        if (!CollectionUtils.isEmpty(pullDataList)) {
            for (PullData pullData : pullDataList) {
                slimPullData(pullData);
            }
        }
    }

    /**
     * 精简 BizParams，置空其中的部分字段
     */
    private static void slimBizParams(BizParams bizParams) {
        // Reference fields become null, and the five boolean flags (superAdmin, hasScreen,
        // multiDataSource, scenePermisson, hasAuthorized) are reset to false. BizParams fields not
        // named here keep their values.
        bizParams.setInputParams(null);
        bizParams.setDataDescription(null);
        bizParams.setSupportDimension(null);
        bizParams.setAllDimension(null);
        bizParams.setTemplateCode(null);
        bizParams.setTarget(null);
        bizParams.setIncrementalPatch(null);
        bizParams.setRuleId(null);
        bizParams.setBmdMetaList(null);
        bizParams.setRoles(null);
        bizParams.setSuperAdmin(false);
        bizParams.setPinpointId(null);
        bizParams.setRecastDefine(null);
        bizParams.setHasScreen(false);
        bizParams.setScreen(null);
        bizParams.setTenantSid(null);
        bizParams.setMultiDataSource(false);
        bizParams.setScenePermisson(false);
        bizParams.setSceneTitle(null);
        bizParams.setHasAuthorized(false);
        bizParams.setRowPersion(null);
        bizParams.setPatternArguments(null);
        bizParams.setSceneAppCode(null);
        bizParams.setMetricIds(null);
        bizParams.setDatasetIds(null);
        bizParams.setMissingProductLineInfos(null);
        bizParams.setEdgeInfo(null);
        bizParams.setFiledName2BizType(null);
        bizParams.setSolutionStepItems(null);
        bizParams.setMaskedSelectFields(null);
        bizParams.setDetailSolutionStepItems(null);
        bizParams.setKnowledge(null);
        bizParams.setTablePreviewIf(null);
        bizParams.setChartConvertHttp(null);
        bizParams.setDeployCloud(null);
    }

    /**
     * 精简 PullData，将 ErrorCodeDto 和 datasetList 置空
     */
    private static void slimPullData(PullData pullData) {
        if (pullData == null) {
            return;
        }
        // Only these two fields are cleared. The rest of each PullData stays as it was.
        pullData.setErrorCodeDto(null);
        pullData.setDatasetList(null);
    }
}
