package flipboard.service;

import java.util.List;

/**
 * Removes source domains from the user's muted sites.
 */
public class UnmuteDomainsStateChanger extends User.StateChanger {
    final User user;
    final List<String> domains;

    public UnmuteDomainsStateChanger(User user, List<String> domains) {
        this.user = user;
        this.domains = domains;
    }

    @Override
    public boolean apply() {
        List<String> muted = user.userState.state.data.mutedSourceDomains;
        return muted != null && muted.removeAll(domains);
    }
}
