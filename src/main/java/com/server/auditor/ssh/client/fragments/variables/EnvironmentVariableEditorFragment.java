/*
 * Shows a name field and a value field for one environment variable, filled from the JSON in the
 * fragment arguments when editing. Save checks that the name is not blank, then passes the trimmed
 * name and the untouched value to the listener as a Pair. It then pops the parent fragment
 * manager's back stack. The listener is set by the caller through the setter and is not part of
 * the arguments, so it must be set again on each new instance.
 */
package com.server.auditor.ssh.client.fragments.variables;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/**
 * Adds or edits one environment variable (name and value). An existing one comes in as the JSON of
 * its pair ({"first": name, "second": value}); Save hands the pair on and goes back.
 */
public class EnvironmentVariableEditorFragment extends Fragment {

    public interface OnVariableSavedListener {
        void onVariableSaved(Pair<String, String> variable);
    }

    private static final String ARG_VARIABLE = "variable";

    private OnVariableSavedListener listener;

    public EnvironmentVariableEditorFragment() {
    }

    /**
     * Passing null for the JSON opens an empty editor for a new variable.
     */
    public static EnvironmentVariableEditorFragment newInstance(String variableJson) {
        EnvironmentVariableEditorFragment fragment = new EnvironmentVariableEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VARIABLE, variableJson);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnVariableSavedListener(OnVariableSavedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.environment_variable_editor_layout, container, false);
        MaterialEditText nameField = view.findViewById(R.id.variable_name_edit_text);
        MaterialEditText valueField = view.findViewById(R.id.variable_value_edit_text);

        String json = getArguments() != null ? getArguments().getString(ARG_VARIABLE) : null;
        // Fields are filled only on first creation, so text restored after recreation is not
        // overwritten. A missing "first" or "second" key gives an empty field.
        if (json != null && savedInstanceState == null) {
            JsonObject variable = JsonParser.parseString(json).getAsJsonObject();
            nameField.setText(variable.has("first") ? variable.get("first").getAsString() : "");
            valueField.setText(variable.has("second") ? variable.get("second").getAsString() : "");
        }

        view.findViewById(R.id.variable_save_button).setOnClickListener(v -> {
            // A name of only spaces fails the check, and Save stops here.
            if (!new FieldValidator(nameField).validate(R.string.hostseditor_variable_name_empty,
                    text -> !TextUtils.isEmpty(text.trim()))) {
                return;
            }
            if (listener != null) {
                // Only the name is trimmed. For example, "  PATH " with value " /bin" is passed on
                // as ("PATH", " /bin").
                listener.onVariableSaved(new Pair<>(nameField.getText().toString().trim(),
                        valueField.getText().toString()));
            }
            // The screen closes even when no listener is set.
            getParentFragmentManager().popBackStack();
        });
        return view;
    }
}
