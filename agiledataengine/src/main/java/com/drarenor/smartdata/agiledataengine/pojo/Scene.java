/*
 * Models a scene as a code plus who, when, what, where and terminal lists, with Lombok generating
 * accessors and both constructors. The two helpers each build a one-element list and store it on
 * the scene passed in, creating a new scene when that argument is null. They then return that
 * scene, so calls can be chained.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import com.drarenor.smartdata.agiledataengine.model.BaseEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Scene implements Serializable {
    private static final long serialVersionUID = 3916791767246369480L;
    /**
     * 场景码
     */
    private String code;
    /**
     * 是谁
     */
    private List<BaseEntity> who = new ArrayList<>(1);
    /**
     * 什么时候
     */
    private List<SceneWhen> when = new ArrayList<>(1);
    /**
     * 做了啥
     */
    private List<BaseEntity> what = new ArrayList<>(1);
    /**
     * 在哪做
     */
    private List<Object> where = new ArrayList<>(1);
    /**
     * 终端
     */
    private List<String> terminal = new ArrayList<>(2);

    /**
     * 场景who是登入者信息处理
     * @param scene 场景对象
     * @param who who info
     * @return Scene
     */
    public Scene processingWho(Scene scene, Object who) {
        // The method reads nothing from the object it is called on; a null argument yields a fresh
        // Scene whose lists start empty.
        if(scene == null) {
            scene = new Scene();
        }

        List<BaseEntity> saveWho = new ArrayList<>(1);
        BaseEntity w = new BaseEntity();
        w.setType("user");
        w.setValue(who);
        saveWho.add(w);
        // Replaces any existing who entries rather than appending to them.
        scene.setWho(saveWho);
        return scene;
    }

    /**
     * 场景what是动作处理
     * @param scene 场景
     * @param actionType 聚合运算action的type
     * @param value 成果寫入系統參數的變數，如：measure_combinations
     * @return Scene
     */
    public Scene processingWhat(Scene scene, String actionType, String value){
        if (scene == null) {
            scene = new Scene();
        }
        //聚合运算结果
        List<BaseEntity> saveWhat = new ArrayList<>(1);
        BaseEntity w = new BaseEntity();
        w.setType(actionType);
        w.setValue(value);
        saveWhat.add(w);
        // Likewise overwrites what, so a second call keeps only the latest action.
        scene.setWhat(saveWhat);
        return scene;
    }

}
