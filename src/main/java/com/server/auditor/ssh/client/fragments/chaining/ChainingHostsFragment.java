/*
 * newInstance keeps its inputs in fields and also in the arguments. onCreate rebuilds the fields
 * from those arguments when the fields are empty after recreation. onCreateView loads the hosts
 * into a multiple-choice list whose row positions match the hosts list, ticks those already
 * chained, and keeps picked in tick order while the header follows each change. onDone copies
 * picked into the ChainingHost, hands it to the listener if one is set, and pops the fragment off
 * the back stack.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the jump hosts of a host's chain among the saved hosts (the edited host left out), in the
 * order they are ticked. Done writes the picked hosts into the given ChainingHost and hands it on.
 */
public class ChainingHostsFragment extends Fragment {

    public interface OnChainingHostSelectedListener {
        void onChainingHostSelected(ChainingHost chainingHost);
    }

    private String hostValue;
    private ChainingHost chainingHost;
    private Host editedHost;
    private OnChainingHostSelectedListener listener;
    /**
     * Row i of the list always shows hosts.get(i); the click listener and the pre-ticking rely on
     * that alignment.
     */
    private final List<Host> hosts = new ArrayList<>();
    private final List<Host> picked = new ArrayList<>();
    /**
     * Set in onCreateView; showHeader writes to it, so it is only called once the view exists.
     */
    private TextView headerView;

    public static ChainingHostsFragment newInstance(String hostValue, ChainingHost chainingHost, Host editedHost) {
        ChainingHostsFragment fragment = new ChainingHostsFragment();
        fragment.hostValue = hostValue;
        fragment.chainingHost = chainingHost;
        fragment.editedHost = editedHost;
        // Also kept in the arguments, from which onCreate rebuilds them after a system recreation.
        Bundle args = new Bundle();
        args.putString("host_value", hostValue);
        args.putParcelable("edited_host", editedHost);
        // The hosts are copied into an ArrayList because putParcelableArrayList only accepts one.
        args.putParcelableArrayList("chained_hosts", new ArrayList<>(chainingHost.getHostList()));
        // Stored as Serializable so a null config id survives the round trip; onCreate casts it
        // back to Long.
        args.putSerializable("ssh_config_id", chainingHost.getSshConfigId());
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnChainingHostSelectedListener(OnChainingHostSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: rebuilt from the arguments. No listener is set again, so Done
        // then only closes the picker.
        if (chainingHost == null) {
            hostValue = requireArguments().getString("host_value");
            editedHost = requireArguments().getParcelable("edited_host");
            chainingHost = new ChainingHost((Long) requireArguments().getSerializable("ssh_config_id"),
                    requireArguments().getParcelableArrayList("chained_hosts"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chaining_hosts_fragment_layout, container, false);
        ((TextView) view.findViewById(R.id.chaining_hosts_title))
                .setText(getString(R.string.hostseditor_chain_for, hostValue));
        headerView = view.findViewById(R.id.chaining_hosts_header);

        // onCreateView can run again for the same fragment, for example on return from the back
        // stack, so both lists are cleared instead of appended to.
        hosts.clear();
        for (HostDBModel model : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            // With no edited host (a new one) every not-deleted host is offered; otherwise the
            // host being edited is left out so it cannot be chained to itself.
            if (editedHost == null || model.getIdInDatabase() != editedHost.getId()) {
                hosts.add(App.getInstance().getHostDBAdapter().getApplicationModel(model.getIdInDatabase()));
            }
        }
        List<String> titles = new ArrayList<>();
        for (Host host : hosts) {
            titles.add(host.getHeaderText());
        }

        ListView listView = view.findViewById(R.id.chaining_hosts_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_multiple_choice, titles));

        // picked is reseeded in chain order, not list order, so the existing chain keeps its
        // order. For example, a chain [C, A] over a list [A, B, C] gives picked [C, A] with rows 0
        // and 2 ticked. Chained hosts absent from the list are dropped.
        picked.clear();
        for (Host chained : chainingHost.getHostList()) {
            for (int i = 0; i < hosts.size(); i++) {
                if (hosts.get(i).getId() == chained.getId()) {
                    picked.add(hosts.get(i));
                    listView.setItemChecked(i, true);
                }
            }
        }
        showHeader();

        // In multiple-choice mode ListView toggles a row's check state before it calls this
        // listener, so isItemChecked already gives the new state. A newly ticked host goes to the
        // end, which makes picked follow tick order, and unticking removes the first equal entry.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            Host host = hosts.get(position);
            if (listView.isItemChecked(position)) {
                picked.add(host);
            } else {
                picked.remove(host);
            }
            showHeader();
        });
        view.findViewById(R.id.chaining_hosts_done).setOnClickListener(v -> onDone());
        return view;
    }

    private void showHeader() {
        // A throwaway ChainingHost with no config id, built only to format the header from the
        // current picks.
        headerView.setText(new ChainingHost(null, picked).getHeader());
    }

    private void onDone() {
        // Copies picked, so later ticks on this screen do not change the list held by the
        // ChainingHost that was handed on.
        chainingHost.setHostList(new ArrayList<>(picked));
        if (listener != null) {
            listener.onChainingHostSelected(chainingHost);
        }
        // Runs whether or not a listener was set, so without one Done only closes the picker.
        getParentFragmentManager().popBackStack();
    }
}
