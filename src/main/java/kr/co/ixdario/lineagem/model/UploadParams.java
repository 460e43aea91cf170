package kr.co.ixdario.lineagem.model;

/**
 * The values of one photo upload, set by SubWebViewActivity and posted by BossDataStore.
 */
public class UploadParams {
    private String filePath;
    private String userAgent;
    private String width;
    private String height;
    private String uploadToken;
    private String mode;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
    public String getUploadToken() { return uploadToken; }
    public void setUploadToken(String uploadToken) { this.uploadToken = uploadToken; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
}
