package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.List;

public class MagazineListResult extends FlipboardBaseResponse {
    public List<Magazine> magazines;
}
