/*
 * Holds one banner entry as Gson fills it in ArticleBanner.returnResult. The field names are
 * capitalised to match the JSON keys, and every value, including the expiry time, is kept as a
 * string.
 */
package com.ralnozo.android.DDML.object;

public class Banner {

    private String BannerID;
    private String TargetURL;
    private String ImagePath;
    private String ExpiryTime;

    public String getBannerID() {
        return BannerID;
    }

    public void setBannerID(String bannerID) {
        this.BannerID = bannerID;
    }

    public String getTargetURL() {
        return TargetURL;
    }

    public void setTargetURL(String targetURL) {
        this.TargetURL = targetURL;
    }

    public String getImagePath() {
        return ImagePath;
    }

    public void setImagePath(String imagePath) {
        this.ImagePath = imagePath;
    }

    public String getExpiryTime() {
        return ExpiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.ExpiryTime = expiryTime;
    }
}
