package com.ralvalix.appupdateplugin.app.updater;

/**
 * 下载配置: 下载地址, 保存的文件名及保存的目录
 */
public class UpdateConfig {

    private String url;
    private String filename;
    private String path;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
