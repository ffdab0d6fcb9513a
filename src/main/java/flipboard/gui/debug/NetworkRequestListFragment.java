package flipboard.gui.debug;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import flipboard.io.RequestLogManager;
import flipboard.model.RequestLogEntry;
import flipboard.toolbox.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * The request log of the developer settings: the API requests kept by RequestLogManager, newest
 * first, each as its method, status and URL.
 */
public class NetworkRequestListFragment extends ListFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (RequestLogEntry entry : RequestLogManager.loadEntries()) {
            if (entry != null) {
                rows.add(Format.format("%s %d %s", entry.httpMethod, entry.statusCode, entry.url));
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
