/*
 * Holds a snapshot id and its condition context. hasData walks the context's pulled data and sets
 * the query-data flag in its business parameters once a pull result holds a non-empty row.
 * setSnapshotId appends tenant, rule, EOC company and site, a compact timestamp from coverTime and
 * a random UUID to the current id, so each call lengthens it.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class Snapshot implements Serializable {

    /** 序列化ID **/
    private static final long serialVersionUID = -197515265439699097L;

    /** 快照ID **/
    private String snapshotId = "ADE_Snapshot-";

    /** 条件上下文 **/
    private Context context;

    /**
     * 设置是否存在数据 ,默认false
     *
     * @param snapshot 快照实体
     */
    public static void hasData(Snapshot snapshot) {
        if (snapshot.getContext() == null) {
            return;
        }
        List<PullData> dataList = snapshot.getContext().getPullData();
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        Boolean hasData = false;
        for (PullData pullData : dataList) {
            if (pullData == null) {
                continue;
            }
            // Only a Map result whose "data" entry is a List is inspected; other shapes are
            // skipped.
            if (!ObjectUtils.isEmpty(pullData.getData()) && pullData.getData() instanceof Map
                    && ((Map) pullData.getData()).get("data") instanceof List) {
                List<Map<String, Object>> data = (List) ((Map) pullData.getData()).get("data");
                if (!CollectionUtils.isEmpty(data)) {
                    for (Map<String, Object> dataMap : data) {
                        if (!CollectionUtils.isEmpty(dataMap)) {
                            // Needs non-null bizParams; empty row maps are skipped and the first
                            // non-empty row sets the flag.
                            snapshot.getContext().getBizParams().setQueryDataFlag(true);
                            break;
                        }
                    }
                }
            }
            if (hasData) {
                break;
            }
        }
    }

    /**
     * 通过租户id、规则id、Eoc的公司id和站点id来设置快照ID
     *
     * @param tenantId 租户id
     * @param ruleId 规则id
     * @param eocMap Eoc信息
     * @return 快照ID
     */
    public String setSnapshotId(String tenantId, String ruleId, Map<String,Object> eocMap) {
        // An empty map, or one lacking both EOC ids, leaves the company and site slots empty.
        if (CollectionUtils.isEmpty(eocMap) ||
                (eocMap.get("eoc_company_id")==null && eocMap.get("eoc_site_id")==null)) {
            // The default prefix already ends in a hyphen, so tenant t1 and rule r1 give
            // "ADE_Snapshot--t1-r1---" followed by time and UUID.
            this.snapshotId = this.snapshotId+"-"+tenantId+"-"+ruleId+"---"+ coverTime()+"-"+ UUID.randomUUID();
        }else {
            // If only one EOC id is present, the other is written as the text null.
            this.snapshotId = this.snapshotId+"-"+tenantId+"-"+ruleId+"-"+eocMap.get("eoc_company_id")+"-"+eocMap.get("eoc_site_id")+"-"+coverTime()+"-"+UUID.randomUUID().toString();
        }
        return this.snapshotId;
    }

    /**
     * 将当前时间去掉分隔符后拼接为紧凑格式
     *
     * @return 紧凑格式的当前时间
     */
    private String coverTime(){
        StringBuffer returnTime = new StringBuffer();
        // Expects Y-M-D h:m:s text: splitting on hyphens, then the last part on colons and the
        // space, rejoins the pieces with every separator dropped.
        String[] dateParts = DateTimeUtil.getTodayTimeUseDefaultPattern().split("-");
        returnTime.append(dateParts[0]).append(dateParts[1]);
        String[] timeParts = dateParts[2].split(":");
        String[] hourParts = timeParts[0].split(" ");
        returnTime.append(hourParts[0]).append(hourParts[1]).append(timeParts[1]).append(timeParts[2]);
        return returnTime.toString();
    }

}
