/*
 * Splits a list of rows into parts of at most 1000 and saves each part through the save service.
 * getValue supplies the parts, and executor saves one part and returns it so the saved rows can be
 * collected.
 */
package kd.taxc.tcvvt.common.util.engine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.threadpools.Task;

/**
 * 分批保存任务：把待保存的数据按批拆分，每批在线程池中保存
 */
public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private static final int batchSize = 1000;

    private List<DynamicObject> dataList;

    public PartitionSaveTask(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        // Lists.partition gives consecutive views of dataList, so 2500 rows become parts of 1000,
        // 1000 and 500.
        return Lists.partition(dataList, batchSize);
    }

    /**
     * Saves one part and returns it.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> batchList) {
        SaveServiceHelper.save(batchList.toArray(new DynamicObject[0]));
        return batchList;
    }
}
