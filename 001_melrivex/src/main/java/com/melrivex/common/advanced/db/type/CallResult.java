/*
 * Holds the result of a statement call: a data set for a query, or an update count otherwise.
 */
package com.melrivex.common.advanced.db.type;

import com.melrivex.common.advanced.db.dataset.DataSet;
import com.melrivex.common.advanced.db.dataset.Record;

/**
 * Result of statement call
 *
 */
public class CallResult<T extends Record> {
    private DataSet<T> dataSet;
    private int updateCount;

    /**
     * A non-null data set is the only thing that marks a query, so isQuery and isUpdate always
     * give opposite answers.
     */
    public boolean isQuery() {
        return dataSet != null;
    }

    public boolean isUpdate() {
        return dataSet == null;
    }

    public DataSet<T> getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet<T> dataSet) {
        this.dataSet = dataSet;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}
