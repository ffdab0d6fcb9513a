package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * WeChat's answer to an OAuth code.
 */
public class WeChatAccessTokenResponse extends JsonSerializable {
}
