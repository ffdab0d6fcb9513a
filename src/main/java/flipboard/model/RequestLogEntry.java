package flipboard.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A network request kept for debugging, with the response read as JSON.
 */
public class RequestLogEntry {
    public String url;
    public String httpMethod;
    public int statusCode;
    public String flJobId;
    public long startTimeUTC;
    public long responseSizeBytes;
    public boolean finished;
    public Map<String, Object> response = new LinkedHashMap<>();

    /**
     * API calls, and nothing else (images, pages, ads), have paths under /v1/.
     */
    public static boolean isFlipboardApiRequest(String url) {
        return url != null && url.contains("/v1/");
    }

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }
}
