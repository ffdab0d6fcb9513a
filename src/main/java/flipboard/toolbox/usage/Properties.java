package flipboard.toolbox.usage;

/**
 * The device, app and session facts sent with a usage event, read from the usage manager when
 * the event is created (or taken from the pool again).
 */
public class Properties {
    public long time;
    public String udid;
    public String session_id;
    public int user_id;
    public int utc_offset;
    public String app_version;
    public String app_mode;
    public String activated_version;
    public String experiments;
    public boolean china;
    public String content_guide_edition;
    public String network_operator;
    public String network;

    Properties(UsageManager manager) {
        init(manager);
    }

    void init(UsageManager manager) {
        time = System.currentTimeMillis();
        udid = manager.getUDID();
        session_id = manager.getSessionId();
        user_id = manager.getUserId();
        utc_offset = manager.getUtcOffsetMinutes();
        app_version = manager.getVersion();
        app_mode = manager.getAppMode();
        activated_version = manager.getActivatedVersion();
        experiments = manager.getRunningExperiments();
        china = manager.isChina();
        content_guide_edition = manager.getContentGuideEdition();
        network_operator = manager.getNetworkOperatorName();
        network = manager.getNetwork();
    }
}
