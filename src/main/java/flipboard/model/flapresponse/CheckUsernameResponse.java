package flipboard.model.flapresponse;

public class CheckUsernameResponse extends FlipboardBaseResponse {
    public boolean available;
}
