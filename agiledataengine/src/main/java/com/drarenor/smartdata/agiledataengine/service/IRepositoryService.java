/*
 * Generic repository contract for entity type T. It saves, edits, deletes and fetches by
 * Serializable id, singly or in batches.
 */
package com.drarenor.smartdata.agiledataengine.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IRepositoryService<T> {
    boolean save(T entity);
    boolean deleteById(Serializable id);
    boolean deleteBatchIds(Collection<? extends Serializable> idList);
    boolean edit(T entity);
    T getById(Serializable id);
    List<T> listByBatchIds(Collection<? extends Serializable> idList);

}
