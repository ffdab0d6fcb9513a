package flipboard.activities;

/**
 * Settings of one linked service account: it shows the account and signs it out after a
 * confirmation, as the read-later account screen does, and takes the same extras (account_name,
 * account_username, account_id).
 */
public class ServiceSettingsActivity extends ReadLaterSignOutActivity {
}
