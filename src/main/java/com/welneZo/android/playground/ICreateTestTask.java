/*
 * Contract for task editors: saving, a save-ready check, data setup, adding subtasks.
 */
package com.welneZo.android.playground;

public interface ICreateTestTask {
    void saveTask();
    boolean isCanSaveTask();
    void initData();
    void addSubtask();

}
