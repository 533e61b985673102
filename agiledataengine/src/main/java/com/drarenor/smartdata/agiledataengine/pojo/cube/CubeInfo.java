/*
 * Describes one cube position by its id, the level currently shown, and the levels reachable by
 * rolling up or drilling down from it.
 */
package com.drarenor.smartdata.agiledataengine.pojo.cube;

import java.util.List;

public class CubeInfo {
    private String cubeId;
    private CubeLevelInfo currentLevel;
    /**
     * Both level lists start null, since neither is initialized here, so check them before
     * iterating.
     */
    private List<CubeLevelInfo> rollUp;
    private List<CubeLevelInfo> drillDown;

    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }


    public CubeLevelInfo getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(CubeLevelInfo currentLevel) {
        this.currentLevel = currentLevel;
    }

    public List<CubeLevelInfo> getRollUp() {
        return rollUp;
    }

    public void setRollUp(List<CubeLevelInfo> rollUp) {
        this.rollUp = rollUp;
    }

    public List<CubeLevelInfo> getDrillDown() {
        return drillDown;
    }

    public void setDrillDown(List<CubeLevelInfo> drillDown) {
        this.drillDown = drillDown;
    }
}
