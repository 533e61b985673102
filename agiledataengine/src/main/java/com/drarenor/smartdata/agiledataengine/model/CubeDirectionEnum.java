/*
 * Names the two cube navigation directions, roll-up and drill-down, keyed by lowercase strings
 * that of() matches ignoring case.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum CubeDirectionEnum {
    UP("up"), DOWN("down");

    public final String direction;

    public static CubeDirectionEnum of(String direction) {
        for(CubeDirectionEnum sModel : CubeDirectionEnum.values()) {
            if(sModel.getDirection().equalsIgnoreCase(direction)) {
                return sModel;
            }
        }
        // Null or unrecognized input defaults to drill-down.
        return DOWN;
    }
}
