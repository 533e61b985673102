/*
 * Pairs one action identifier with the dataset entries tied to it; Lombok generates accessors,
 * equality and both constructors, and the class is serializable.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionDataset implements Serializable {

    private static final long serialVersionUID = 5506552771638216471L;

    private String actionId;

    private List<DatasetListItem> datasetList;
}
