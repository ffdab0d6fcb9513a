package flipboard.service;

import flipboard.model.UserState;
import flipboard.toolbox.JavaUtil;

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
    public boolean apply() {
        List<UserState.MutedAuthor> muted = user.userState.state.data.mutedAuthors;
        boolean changed = false;
        for (int i = muted == null ? -1 : muted.size() - 1; i >= 0; i--) {
            for (UserState.MutedAuthor author : authors) {
                if (sameAuthor(muted.get(i), author)) {
                    muted.remove(i);
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /** The lists hold copies (getStateCopy), so authors are compared by their ids. */
    static boolean sameAuthor(UserState.MutedAuthor a, UserState.MutedAuthor b) {
        return JavaUtil.safeEquals(a.serviceName, b.serviceName) && JavaUtil.safeEquals(a.authorUsername, b.authorUsername)
                && JavaUtil.safeEquals(a.authorID, b.authorID);
    }
}
