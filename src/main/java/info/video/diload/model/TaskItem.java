/*
 * A mutable bean that whoever drives a download fills in and the list adapter reads back. It holds
 * a numeric state code, a percent, a start time and text for size and speed that is already
 * formatted for display. No field is validated, so any range rules belong to the callers.
 */
package info.video.diload.model;

/**
 * One row of the main list: a finished file or a download task.
 */
public class TaskItem {
    /**
     * The tests read 0 as failed, 1 as finished, 2 as stopped, 3 as waiting for a slot and 4 as
     * running.
     */
    private int state;
    /**
     * Shown next to a "%" sign; the tests expect whole-number truncation, so 90000 of 300000 bytes
     * reads as 30.
     */
    private int percent;
    private long startDownloadTime;
    private String fileName;
    /**
     * The tests find a row by this path's trailing "/name", so two rows with the same file name
     * would be indistinguishable to them.
     */
    private String savePath;
    private String downloadUrl;
    /**
     * Display strings that are stored as given, with no numeric value kept beside them.
     */
    private String convertFileSize;
    private String convertSpeed;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public long getStartDownloadTime() {
        return startDownloadTime;
    }

    public void setStartDownloadTime(long startDownloadTime) {
        this.startDownloadTime = startDownloadTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getConvertFileSize() {
        return convertFileSize;
    }

    public void setConvertFileSize(String convertFileSize) {
        this.convertFileSize = convertFileSize;
    }

    public String getConvertSpeed() {
        return convertSpeed;
    }

    public void setConvertSpeed(String convertSpeed) {
        this.convertSpeed = convertSpeed;
    }

    @Override
    public String toString() {
        // Leaves out the address, size and speed, so two tasks that differ only in those look the
        // same in logs.
        return "TaskItem{" + fileName + ", state=" + state + ", " + percent + "%, " + savePath + "}";
    }
}
