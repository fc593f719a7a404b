package com.bratedex.app;

/** 录屏结果写进日志（脚本的 getRecordInfo 另外能读到文件和错误）。 */
public final class RecordingLogListener implements RecordingListener {
    @Override
    public void onRecordingComplete(String fileName) {
        AppLogger.getInstance().logInfo("录屏已保存: " + fileName);
    }

    @Override
    public void onRecordingError(String error) {
        AppLogger.getInstance().logError(error);
    }
}
