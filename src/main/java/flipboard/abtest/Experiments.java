/*
 * Records A/B experiment memberships from two sources and joins them into one comma-separated list
 * of "id_group" tokens. Groups assigned on the client are kept in settings prefs under
 * "experiments_from_client". Server experiments arrive as a map, are saved as JSON and replayed
 * from prefs by loadServerExperiments. processServerExperiments sorts each server entry. Entries
 * flagged client_test set static UI flags and feed clientTestExperiments, and the rest go to
 * serverExperiments. getExperimentList concatenates all three sources.
 */
package flipboard.abtest;

import android.content.SharedPreferences;

import flipboard.gui.section.ItemActionBar;
import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;

import java.util.Map;

public class Experiments {
    /**
     * Comma-joined id_group tokens for back-end experiments. It stays null until a processed map
     * holds at least one back-end entry, and getExperimentList skips it while null.
     */
    private static String serverExperiments;

    /** "240_1,239_2" or "237_1" etc */
    private static StringBuilder clientTestExperiments = new StringBuilder();

    /**
     * Throws for a null or empty id or group. For example, id "241" and group "1" make the token
     * "241_1", and a stored "231_2" becomes "231_2,241_1".
     */
    public static void addClientExperiment(String id, String groupId) {
        if (JavaUtil.isEmpty(id) || JavaUtil.isEmpty(groupId)) {
            throw new IllegalArgumentException("Experiment Id:" + id + " or group id:" + groupId + " is null or empty");
        }
        String newGroup = Format.format("%s_%s", id, groupId);

        // Append the joined group to the stored list of client experiments, unless it is already there
        SharedPreferences prefs = FlipboardManager.sharedInstance.settingsPrefs;
        String allClientExperiments = prefs.getString("experiments_from_client", null);
        if (allClientExperiments == null || allClientExperiments.length() == 0) {
            allClientExperiments = newGroup;
        } else if (!allClientExperiments.contains(newGroup)) {
            allClientExperiments = Format.format("%s,%s", allClientExperiments, newGroup);
        }
        // apply() writes to disk asynchronously, but the in-memory prefs are updated at once, so a
        // following getExperimentList already sees the new token.
        prefs.edit().putString("experiments_from_client", allClientExperiments).apply();
    }

    /**
     * A null map is ignored: nothing is stored and no flags change. Storing the JSON before
     * processing lets loadServerExperiments reapply the same assignments on later starts.
     */
    public static void saveServerExperiments(Map<String, Object> experiments) {
        if (experiments != null) {
            FlipboardManager.sharedInstance.settingsPrefs.edit().putString("experiments_from_server", JsonSerializationWrapper.toJson(experiments)).apply();
            processServerExperiments(experiments);
        }
    }

    /**
     * Reads the JSON written by saveServerExperiments, and a missing key does nothing. If parsing
     * yields null, the raw string is reported as a warning and no flags are touched.
     */
    public static void loadServerExperiments(SharedPreferences prefs) {
        String experimentsJsonString = prefs.getString("experiments_from_server", null);
        if (experimentsJsonString != null) {
            Map<String, Object> experiments = JsonSerializationWrapper.fromJson(experimentsJsonString, Map.class);
            if (experiments != null) {
                processServerExperiments(experiments);
            } else {
                FlipboardUtil.reportError(new RuntimeException("Experiments was null, but json was not"),
                        FlipboardUtil.ErrorSeverity.WARNING, experimentsJsonString);
            }
        }
    }

    /**
     * The order is client prefs, then server, then client-test groups, with commas only between
     * non-empty parts. For example, "241_1", "100_2" and "230_3" give "241_1,100_2,230_3". With no
     * sources the result is "".
     */
    public static String getExperimentList() {
        StringBuilder experimentList = new StringBuilder();

        // Collect all experiments the user has joined on the client. See addClientExperiment().
        String allClientExperiments = FlipboardManager.sharedInstance.settingsPrefs.getString("experiments_from_client", null);
        if (allClientExperiments != null && allClientExperiments.length() > 0) {
            experimentList.append(allClientExperiments);
        }
        if (serverExperiments != null) {
            if (experimentList.length() != 0) {
                experimentList.append(",");
            }
            experimentList.append(serverExperiments);
        }
        if (clientTestExperiments != null && clientTestExperiments.length() > 0) {
            if (experimentList.length() != 0) {
                experimentList.append(",");
            }
            experimentList.append(clientTestExperiments);
        }
        return experimentList.toString();
    }

    /** Applies logic that pertains to particular experiments, e.g. setting experiment flags based on treatment group. */
    private static synchronized void processServerExperiments(Map<String, Object> experiments) {
        StringBuilder backEndTestExperiments = new StringBuilder();
        clientTestExperiments = new StringBuilder();
        for (String experimentId : experiments.keySet()) {
            // Each value is read as a map with a "group" string and an optional "client_test"
            // boolean that defaults to false. An entry without a group is skipped entirely,
            // neither applied nor listed.
            Map<String, Object> experiment = JavaUtil.getMap(experiments, experimentId);
            boolean implementedOnClient = JavaUtil.getBoolean(experiment, "client_test", false);
            String treatmentGroup = JavaUtil.getString(experiment, "group");
            if (JavaUtil.isEmpty(treatmentGroup)) {
                continue;
            }

            // Experiments that are handled by backend config don't need any treatment, they should just be sent to backend.
            if (implementedOnClient) {
                // Apply any logic that pertains to particular experiments, e.g. setting experiment flags based on treatment group
                boolean updateTestGroupInfo = false;
                // Only ids "230", "240" and "243" have client logic. Any other client_test id sets
                // nothing and is not listed.
                switch (experimentId) {
                    case "230":
                        switch (treatmentGroup) {
                            case "1":
                                ItemActionBar.showOpenAction = false;
                                ItemActionBar.showShareAction = false;
                                updateTestGroupInfo = true;
                                break;
                            case "2":
                                ItemActionBar.showOpenAction = true;
                                ItemActionBar.showShareAction = false;
                                updateTestGroupInfo = true;
                                break;
                            case "3":
                                ItemActionBar.showOpenAction = false;
                                ItemActionBar.showShareAction = true;
                                updateTestGroupInfo = true;
                                break;
                            case "4":
                                ItemActionBar.showOpenAction = true;
                                ItemActionBar.showShareAction = true;
                                updateTestGroupInfo = true;
                                break;
                            // An unknown group for 230 shows both actions but is not recorded as a
                            // tested group.
                            default:
                                ItemActionBar.showOpenAction = true;
                                ItemActionBar.showShareAction = true;
                                break;
                        }
                        break;

                    case "240":
                        // 240 acts only on first launch. Otherwise the rotation flag keeps its
                        // value and the experiment is not recorded. Groups "1" and "2" both turn
                        // rotation off.
                        if (FlipboardManager.sharedInstance.isFirstLaunch()) {
                            if ("1".equals(treatmentGroup) || "2".equals(treatmentGroup)) {
                                ExperimentFlags.firstLaunchRotateForTablet = false;
                                updateTestGroupInfo = true;
                            } else if ("3".equals(treatmentGroup)) {
                                ExperimentFlags.firstLaunchRotateForTablet = true;
                                updateTestGroupInfo = true;
                            }
                        }
                        break;

                    case "243":
                        // Passing true lets a treatment group stored in prefs override the one
                        // sent by the server.
                        updateTestGroupInfo = applyItemActionBarTreatment(treatmentGroup, true);
                        break;
                }

                // For example, experiment "230" in group "2" appends "230_2", preceded by a comma
                // if earlier tokens exist.
                if (updateTestGroupInfo) {
                    if (clientTestExperiments.length() != 0) {
                        clientTestExperiments.append(',');
                    }
                    clientTestExperiments.append(experimentId).append('_').append(treatmentGroup);
                }
            } else {
                if (backEndTestExperiments.length() != 0) {
                    backEndTestExperiments.append(",");
                }
                backEndTestExperiments.append(experimentId).append("_").append(treatmentGroup);
            }
        }
        // Replaced only when this map had back-end entries, as noted above.
        if (backEndTestExperiments.length() > 0) {
            serverExperiments = backEndTestExperiments.toString();
        }
    }

    /** Applies one of these item action bar treatments to static flags and returns true if there was a tested treatment group. */
    public static boolean applyItemActionBarTreatment(String treatmentGroup, boolean restoreTreatmentGroup) {
        // The getString default is the given group, so a missing pref keeps it, and a stored "0"
        // keeps it too. Given "4" with a stored "6", the result is "6".
        if (restoreTreatmentGroup) {
            SharedPreferences prefs = FlipboardManager.sharedInstance.settingsPrefs;
            String restoredTreatmentGroup = prefs.getString("pref_key_item_action_bar_treatment_group", treatmentGroup);
            // A stored treatment group other than "0" overrides the given one
            if (!"0".equals(restoredTreatmentGroup)) {
                treatmentGroup = restoredTreatmentGroup;
            }
        }

        boolean updateTestGroupInfo = false;
        // All flags are cleared first so a previous treatment can't leak. An unknown group leaves
        // every icon off and returns false.
        ExperimentFlags.loadItemActionBarIcons = false;
        ExperimentFlags.showCopyLinkIcon = false;
        ExperimentFlags.showMailIcon = false;
        ExperimentFlags.showMessageIcon = false;
        ExperimentFlags.showFlipmagIcon = false;
        switch (treatmentGroup) {
            case "3":
                ExperimentFlags.loadItemActionBarIcons = true;
                updateTestGroupInfo = true;
                break;
            case "4":
                ExperimentFlags.loadItemActionBarIcons = true;
                ExperimentFlags.showCopyLinkIcon = true;
                updateTestGroupInfo = true;
                break;
            case "5":
                ExperimentFlags.loadItemActionBarIcons = true;
                ExperimentFlags.showMailIcon = true;
                updateTestGroupInfo = true;
                break;
            case "6":
                ExperimentFlags.loadItemActionBarIcons = true;
                ExperimentFlags.showMessageIcon = true;
                updateTestGroupInfo = true;
                break;
            case "7":
                ExperimentFlags.loadItemActionBarIcons = true;
                ExperimentFlags.showFlipmagIcon = true;
                updateTestGroupInfo = true;
                break;
            // Groups 1 and 2 count as tested groups but keep every icon flag off.
            case "1":
            case "2":
                updateTestGroupInfo = true;
                break;
            default:
                break;
        }

        return updateTestGroupInfo;
    }
}
