package com.drarenor.smartdata.agiledataengine.refactor.service.plan;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

/**
 * Implementations build a plan from the step's definition and store it back on that same step.
 */
public interface IPlanCreator{
    /**
     * 根据 Step 物件中的 definition 配置进行建置
     * @param step          step 物件
     */
    void build(Step step);

}
