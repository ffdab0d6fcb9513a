package flipboard.service;

import flipboard.model.UserState;

import java.util.List;

/**
 * Removes authors from the user's muted authors.
 */
public class UnmuteAuthorsStateChanger extends User.StateChanger {
    final User user;
    final List<UserState.MutedAuthor> authors;

    public UnmuteAuthorsStateChanger(User user, List<UserState.MutedAuthor> authors) {
        this.user = user;
        this.authors = authors;
    }

    @Override
    public boolean apply2() {
        List<UserState.MutedAuthor> muted = user.userState.state.data.mutedAuthors;
        return muted != null && muted.removeAll(authors);
    }
}
