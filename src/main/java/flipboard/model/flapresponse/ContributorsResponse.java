package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
}
