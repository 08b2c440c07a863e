/*
 * Edits a host's environment variables, which are kept in SshProperties as a JSON object string
 * mapping names to values. Each change (add, edit or remove) rebuilds that JSON, stores it in the
 * properties, and re-parses it into the list shared with the RecyclerView adapter. The add and
 * edit forms are EnvironmentVariableEditorFragment screens pushed onto the content frame, and
 * their results come back through listeners. setConfig and setFragmentManager must be called
 * before any change or click; without pro mode, the add button opens onboarding instead.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.fragments.variables.EnvironmentVariableEditorFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout {

    private static Gson gson = new Gson();

    private SshProperties sshProperties;

    /**
     * The same list instance is handed to the adapter, so setVariables refills it in place rather
     * than replacing it.
     */
    private List<Pair<String, String>> variables;

    private TextView premiumTitle;

    private VariablesAdapter variablesAdapter;

    private FragmentManager fragmentManager;

    public EnvironmentVariablesEditorLayout(Context context) {
        super(context);
        initView();
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EnvironmentVariablesEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Goes through a HashMap, so a repeated name keeps only its last value, and the JSON key order
     * follows the map's iteration order, not the list order.
     */
    private String toJsonString(List<Pair<String, String>> list) {
        Map<String, String> map = new HashMap<>();

        for (Pair<String, String> pair : list) {
            map.put(pair.first, pair.second);
        }

        return gson.toJson(map);
    }

    public static List<Pair<String, String>> parseEnvironmentVariables(String data) {
        return parseVariables(data);
    }

    /**
     * Null or empty input gives Gson a null map, so the result is an empty list. Entry order comes
     * from HashMap iteration, which is also the order of the adapter rows.
     */
    public static List<Pair<String, String>> parseVariables(String data) {
        List<Pair<String, String>> result = new ArrayList<>();
        try {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            Map<String, String> map = gson.fromJson(data, type);

            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    result.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }
        } catch (IllegalStateException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.env_variables_editor_item_layout, this);

        // Changing-type animation needs API 16. It relies on this layout having a
        // LayoutTransition, since getLayoutTransition returns null otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            rootView.getLayoutTransition().setDuration(200);
            rootView.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }

        TextView addVariableButton = rootView.findViewById(R.id.add_new_env_variable);
        premiumTitle = rootView.findViewById(R.id.premium_title);
        RecyclerView listView = rootView.findViewById(R.id.variables_list);

        variables = new ArrayList<>();
        variablesAdapter = new VariablesAdapter(variables, this::removeVariable, this::editVariable);
        listView.setAdapter(variablesAdapter);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (AppPreferences2.getInstance().isProModeActive() && AppPreferences2.getInstance().isProFeatureAllowed()) {
            premiumTitle.setVisibility(View.GONE);
            addVariableButton.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.mainActiveColor));
            addVariableButton.setOnClickListener(this::onAddClick);
        } else {
            premiumTitle.setVisibility(View.VISIBLE);
            addVariableButton.setTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            // Request code 107 comes back in the activity's result; the view's context must be an
            // Activity for the cast to hold.
            addVariableButton.setOnClickListener(EnvironmentVariablesEditorLayout::openOnboarding);
        }
    }

    /**
     * Removes the row from the shared list and then re-serializes the list, so the stored JSON and
     * the displayed rows are rebuilt from the remaining items.
     */
    private void removeVariable(int position) {
        variables.remove(position);
        setVariables(toJsonString(variables));
    }

    private void showAddDialog() {
        EnvironmentVariableEditorFragment f = new EnvironmentVariableEditorFragment();
        f.setOnVariableSavedListener(this::addVariable);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, f);
        ft.addToBackStack((String) null);
        ft.commit();
    }

    private void editVariable(int position) {
        // Only an upper bound check is made: positions come from bound rows, and a row whose item
        // has since been removed is ignored.
        if (position >= variables.size()) return;

        // Gson serializes the Pair's fields to hand the current entry to the edit form.
        EnvironmentVariableEditorFragment f = EnvironmentVariableEditorFragment.newInstance(gson.toJson(variables.get(position)));
        f.setOnVariableSavedListener(data -> updateVariable(position, data));
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, f);
        ft.addToBackStack((String) null);
        ft.commit();
    }

    static void openOnboarding(View v) {
        OnboardingActivity.startForResult(
                (Activity) v.getContext(), 107
        );
    }

    private List<Pair<String, String>> getEnvironmentVariablesList() {
        return EnvironmentVariablesEditorLayout.parseVariables(sshProperties.getEnvironmentVariables());
    }

    /**
     * Re-parses the stored JSON so that positions match the adapter rows, which were parsed from
     * the same string. Renaming onto an existing name merges entries: for [("A","1"),("B","2")],
     * setting position 1 to ("A","3") leaves only {A: 3}.
     */
    public void updateVariable(int position, Pair<String, String> data) {
        if (data != null) {
            List<Pair<String, String>> vars = getEnvironmentVariablesList();
            vars.set(position, data);
            setVariables(toJsonString(vars));
        }
    }

    /**
     * Adding a name that already exists replaces its value rather than adding a second row,
     * because the list is turned into a map.
     */
    public void addVariable(Pair<String, String> data) {
        if (data != null) {
            List<Pair<String, String>> vars = getEnvironmentVariablesList();
            vars.add(data);
            setVariables(toJsonString(vars));
        }
    }

    public void onAddClick(View v) {
        showAddDialog();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        variablesAdapter.onRemoveListener = this::removeVariable;
        variablesAdapter.onEditListener = this::editVariable;
    }

    /**
     * Clears the callbacks so rows no longer reach this layout. onAttachedToWindow restores them
     * when the layout is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        variablesAdapter.release();
        super.onDetachedFromWindow();
    }

    public void setConfig(SshProperties sshProperties) {
        this.sshProperties = sshProperties;
    }

    /**
     * Writes the JSON into the properties first, then refills the shared list and redraws every
     * row, so each row's bound position is refreshed after every change.
     */
    public void setVariables(String data) {
        sshProperties.setEnvironmentVariables(data);
        variables.clear();
        variables.addAll(parseVariables(data));
        variablesAdapter.notifyDataSetChanged();
    }

    static class VariablesAdapter extends RecyclerView.Adapter<VariablesAdapter.VariableViewHolder> {

        private OnRemoveListener onRemoveListener;
        private OnEditListener onEditListener;

        private List<Pair<String, String>> items;

        VariablesAdapter(List<Pair<String, String>> items, OnRemoveListener onRemoveListener, OnEditListener onEditListener) {
            this.items = items;
            this.onRemoveListener = onRemoveListener;
            this.onEditListener = onEditListener;
            // Stable ids let the item animator track rows across notifyDataSetChanged; the ids
            // come from getItemId.
            setHasStableIds(true);
        }

        public void onEditClick(int position, View view) {
            if (onEditListener != null) {
                onEditListener.onEdit(position);
            }
        }

        public void onRemoveClick(int position, View view) {
            if (onRemoveListener != null) {
                onRemoveListener.onRemove(position);
            }
        }

        void release() {
            onRemoveListener = null;
            onEditListener = null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            Pair<String, String> p = items.get(position);
            // The id is the hash of name plus value, so editing either part gives the row a new
            // id.
            return (p.first + p.second).hashCode();
        }

        @Override
        public VariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.variable_list_item, parent, false);

            return new VariableViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(VariableViewHolder holder, int position) {
            Pair<String, String> variable = items.get(position);

            holder.variableText.setText(String.format(
                    Locale.ENGLISH,
                    "%s = %s",
                    variable.first, variable.second
            ));

            // The position is captured when the row is bound; this stays correct because each
            // change redraws all rows.
            holder.variableText.setOnClickListener(v -> onEditClick(position, v));
            holder.closeButton.setOnClickListener(v -> onRemoveClick(position, v));
        }

        interface OnRemoveListener {
            void onRemove(int position);
        }

        interface OnEditListener {
            void onEdit(int position);
        }

        static class VariableViewHolder extends RecyclerView.ViewHolder {
            TextView variableText;
            View closeButton;

            VariableViewHolder(View itemView) {
                super(itemView);

                variableText = itemView.findViewById(R.id.text1);
                closeButton = itemView.findViewById(R.id.close_button);
            }
        }
    }
}
