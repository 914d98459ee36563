/*
 * Holds the app's configuration: text and link values, a group of button and menu URLs, lists of
 * layout and trusted-domain strings, and server base paths. Getters for text and link values pass
 * the stored string through replaceTag, which swaps placeholder tokens for the current language
 * code and the current storage, web app and membership base URLs. Stored values therefore keep
 * their placeholders, and each read resolves them against the settings at that moment. Paths
 * getters instead make sure each base path ends with a slash, and every setter stores its value
 * unchanged.
 */
package com.ralnozo.android.DDML.object;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;

import java.util.ArrayList;

public class IMarkerConfig {
    private String QRDisclaimer;
    private String terms;
    private String help;
    private Layout webview_layout;
    private Buttons button_urls;
    private ArrayList<String> trust_domains;
    private Paths server_paths;

    /**
     * Tokens are replaced together with the slash that follows them: if CURRENT_WEBAPP_URL is B,
     * "_WEBAPP_/x" becomes B + "x", so the base URL must supply its own separator. data must not
     * be null, since replace is called on it; a getter whose field was never set throws
     * NullPointerException.
     */
    public static String replaceTag(String data) {
        // Read on every call, so a change of app language affects the next value read.
        String lcid = IMarkerApplication.changeReadableLanguage(IMarkerApplication.getContext());
        return data.replace("_LCID_", lcid)
                .replace("_STORAGE_/", AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL)
                .replace("_WEBAPP_/", AsyncTaskAPI.CURRENT_WEBAPP_URL)
                .replace("_MEMBERSHIP_/", AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL);
    }

    /**
     * Resolves placeholders at read time, so the stored text stays in its raw form.
     */
    public String getTerms() {
        return replaceTag(this.terms);
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getQRDisclaimer() {
        return replaceTag(this.QRDisclaimer);
    }

    public void setQRDisclaimer(String QRDisclaimer) {
        this.QRDisclaimer = QRDisclaimer;
    }

    public Layout getWebview_layout() {
        return webview_layout;
    }

    public void setWebview_layout(Layout webview_layout) {
        this.webview_layout = webview_layout;
    }

    public Buttons getButton_urls() {
        return button_urls;
    }

    public void setButton_urls(Buttons button_urls) {
        this.button_urls = button_urls;
    }

    /**
     * Returned as stored, with no placeholder replacement; callers receive the same list object
     * the config holds.
     */
    public ArrayList<String> getTrust_domains() {
        return trust_domains;
    }

    public void setTrust_domains(ArrayList<String> trust_domains) {
        this.trust_domains = trust_domains;
    }

    public String getHelp() {
        return replaceTag(this.help);
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public Paths getServer_paths() {
        return server_paths;
    }

    public void setServer_paths(Paths server_paths) {
        this.server_paths = server_paths;
    }

    /**
     * Menu and list URLs; each getter resolves placeholders when it is called, and a field that
     * was never set makes its getter throw NullPointerException.
     */
    public static class Buttons {
        private String top_campaign_list;
        private String top_merchant_list;
        private String top_article_list;
        private String menu_home;
        private String menu_my_profile;
        private String menu_my_favorite;
        private String menu_my_inbox;
        private String menu_data_protection;
        private String menu_help_center;
        private String menu_scanning_history;

        public String getTop_campaign_list() {
            return replaceTag(top_campaign_list);
        }

        public void setTop_campaign_list(String top_campaign_list) {
            this.top_campaign_list = top_campaign_list;
        }

        public String getTop_merchant_list() {
            return replaceTag(top_merchant_list);
        }

        public void setTop_merchant_list(String top_merchant_list) {
            this.top_merchant_list = top_merchant_list;
        }

        public String getTop_article_list() {
            return replaceTag(top_article_list);
        }

        public void setTop_article_list(String top_article_list) {
            this.top_article_list = top_article_list;
        }

        public String getMenu_home() {
            return replaceTag(menu_home);
        }

        public void setMenu_home(String menu_home) {
            this.menu_home = menu_home;
        }

        public String getMenu_my_profile() {
            return replaceTag(menu_my_profile);
        }

        public void setMenu_my_profile(String menu_my_profile) {
            this.menu_my_profile = menu_my_profile;
        }

        public String getMenu_my_favorite() {
            return replaceTag(menu_my_favorite);
        }

        public void setMenu_my_favorite(String menu_my_favorite) {
            this.menu_my_favorite = menu_my_favorite;
        }

        public String getMenu_my_inbox() {
            return replaceTag(menu_my_inbox);
        }

        public void setMenu_my_inbox(String menu_my_inbox) {
            this.menu_my_inbox = menu_my_inbox;
        }

        public String getMenu_data_protection() {
            return replaceTag(menu_data_protection);
        }

        public void setMenu_data_protection(String menu_data_protection) {
            this.menu_data_protection = menu_data_protection;
        }

        public String getMenu_help_center() {
            return replaceTag(menu_help_center);
        }

        public void setMenu_help_center(String menu_help_center) {
            this.menu_help_center = menu_help_center;
        }

        public String getMenu_scanning_history() {
            return replaceTag(menu_scanning_history);
        }

        public void setMenu_scanning_history(String menu_scanning_history) {
            this.menu_scanning_history = menu_scanning_history;
        }
    }

    /**
     * Two string lists returned exactly as stored, without placeholder replacement.
     */
    public static class Layout {
        private ArrayList<String> no_control;
        private ArrayList<String> has_control;

        public ArrayList<String> getNo_control() {
            return no_control;
        }

        public void setNo_control(ArrayList<String> no_control) {
            this.no_control = no_control;
        }

        public ArrayList<String> getHas_control() {
            return has_control;
        }

        public void setHas_control(ArrayList<String> has_control) {
            this.has_control = has_control;
        }
    }

    /**
     * Server base paths, returned with a trailing slash so that callers can append relative paths.
     */
    public static class Paths {
        private String STORAGE;
        private String WEBAPP;
        private String API;
        private String MEMBERSHIP;

        /**
         * "a" becomes "a/", while "a/" is returned unchanged; a null input throws
         * NullPointerException.
         */
        private String withTrailingSlash(String input) {
            if (!input.endsWith("/")) {
                input = input + "/";
            }
            return input;
        }

        public String getSTORAGE() {
            return withTrailingSlash(this.STORAGE);
        }

        public void setSTORAGE(String STORAGE) {
            this.STORAGE = STORAGE;
        }

        public String getWEBAPP() {
            return withTrailingSlash(WEBAPP);
        }

        public void setWEBAPP(String WEBAPP) {
            this.WEBAPP = WEBAPP;
        }

        public String getAPI() {
            return withTrailingSlash(API);
        }

        public void setAPI(String API) {
            this.API = API;
        }

        public String getMEMBERSHIP() {
            return withTrailingSlash(MEMBERSHIP);
        }

        public void setMEMBERSHIP(String MEMBERSHIP) {
            this.MEMBERSHIP = MEMBERSHIP;
        }
    }
}
