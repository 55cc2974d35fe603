/*
 * Builds a screen in code that lets a JSON payload be generated, edited, stored under one key in a
 * private shared-preferences file, or removed. onCreate assembles the views, then
 * loadCurrentPayload either shows the stored JSON and its cutoff hour or falls back to
 * generateDefaultPayload, which fills the editor with sample data dated today and tomorrow.
 * Publishing parses the editor text, stores it as typed and rebuilds the checkbox rows from the
 * first day's backpack array. The editor, seek bar and item container are fields shared by all
 * handlers, so they must all exist before loadCurrentPayload runs.
 */
package com.ralnerex.txikids.debug;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug Activity for editing widget payloads at runtime.
 */
public class DebugWidgetActivity extends AppCompatActivity {
    /**
     * Preferences file name and the key under which the payload string is read, written and
     * removed; every load, publish and clear goes through this pair.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String KEY = "txikids.widget.payload";

    /**
     * Assigned first in onCreate, before loadCurrentPayload or any click handler can use it.
     */
    private SharedPreferences prefs;
    private EditText jsonEditor;
    private LinearLayout itemsContainer;
    /**
     * Progress is an hour in 0..23; it is read when generating a payload and for the publish
     * toast, and set from cutoffHour when a stored payload is loaded.
     */
    private SeekBar cutoffSeek;
    private TextView cutoffDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Simple programmatic layout
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);

        // Title
        TextView title = new TextView(this);
        title.setText("🐛 Debug Widget");
        title.setTextSize(20);
        title.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        root.addView(title);

        // Cutoff hour slider
        TextView cutoffLabel = new TextView(this);
        cutoffLabel.setText("Cutoff Hour:");
        cutoffLabel.setTextSize(14);
        root.addView(cutoffLabel);

        LinearLayout cutoffRow = new LinearLayout(this);
        cutoffRow.setOrientation(LinearLayout.HORIZONTAL);
        cutoffSeek = new SeekBar(this);
        // Range 0..23 with a default of 18. The display starts with the literal "18" because this
        // setProgress runs before the listener is attached, so no change callback fires for it.
        cutoffSeek.setMax(23);
        cutoffSeek.setProgress(18);
        // Zero width with weight 1 lets the bar take all of the row except the fixed 48-pixel
        // value label.
        cutoffSeek.setLayoutParams(new LinearLayout.LayoutParams(
            0, 48, 1
        ));
        cutoffDisplay = new TextView(this);
        cutoffDisplay.setText("18");
        cutoffDisplay.setTextSize(14);
        cutoffDisplay.setPadding(8, 0, 0, 0);
        cutoffDisplay.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
        cutoffSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cutoffDisplay.setText(String.valueOf(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        cutoffRow.addView(cutoffSeek);
        cutoffRow.addView(cutoffDisplay);
        root.addView(cutoffRow);

        // JSON editor
        TextView jsonLabel = new TextView(this);
        jsonLabel.setText("Payload JSON:");
        jsonLabel.setTextSize(14);
        jsonLabel.setPadding(0, 16, 0, 4);
        root.addView(jsonLabel);

        jsonEditor = new EditText(this);
        jsonEditor.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            200
        ));
        jsonEditor.setHint("JSON payload...");
        // Multi-line text input so the two-space indented JSON can be edited across lines.
        jsonEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(jsonEditor);

        // Payload action buttons
        LinearLayout buttonRow1 = new LinearLayout(this);
        buttonRow1.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow1.setPadding(0, 8, 0, 0);

        Button btnGenerate = createButton("Generate");
        btnGenerate.setOnClickListener(v -> generateDefaultPayload());
        buttonRow1.addView(btnGenerate);

        Button btnPublish = createButton("Publish");
        btnPublish.setOnClickListener(v -> publishPayload());
        buttonRow1.addView(btnPublish);

        Button btnClear = createButton("Clear");
        btnClear.setOnClickListener(v -> clearPayload());
        buttonRow1.addView(btnClear);

        root.addView(buttonRow1);

        // Items section
        TextView itemsLabel = new TextView(this);
        itemsLabel.setText("Backpack Items:");
        itemsLabel.setTextSize(14);
        itemsLabel.setPadding(0, 16, 0, 4);
        root.addView(itemsLabel);

        itemsContainer = new LinearLayout(this);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(itemsContainer);

        // Item action buttons
        LinearLayout buttonRow2 = new LinearLayout(this);
        buttonRow2.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow2.setPadding(0, 8, 0, 0);

        Button btnAddItem = createButton("Add Item");
        btnAddItem.setOnClickListener(v -> addItemRow());
        buttonRow2.addView(btnAddItem);

        Button btnCheckAll = createButton("Check All");
        btnCheckAll.setOnClickListener(v -> checkAllItems(true));
        buttonRow2.addView(btnCheckAll);

        Button btnUncheckAll = createButton("Uncheck All");
        btnUncheckAll.setOnClickListener(v -> checkAllItems(false));
        buttonRow2.addView(btnUncheckAll);

        root.addView(buttonRow2);

        // Load current payload
        loadCurrentPayload();

        // The root is attached only after loadCurrentPayload; that call needs every field above
        // already assigned, not the views to be on screen.
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Zero width and weight 1 on each button makes the buttons in one row share its width equally,
     * with a fixed height of 48 pixels and 4-pixel side margins.
     */
    private Button createButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, 48, 1
        );
        params.setMargins(4, 0, 4, 0);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Builds the sample payload from version, a Date.toString() timestamp, locale, theme, the
     * current seek bar hour, two children, two days and two upcoming entries. The result is
     * written with two-space indentation; any JSON exception replaces the editor text with the
     * error message instead.
     */
    private void generateDefaultPayload() {
        try {
            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);

            JSONObject payload = new JSONObject();
            payload.put("version", 1);
            payload.put("generatedAt", new java.util.Date().toString());
            payload.put("locale", "es");
            payload.put("theme", "auto");
            payload.put("cutoffHour", cutoffSeek.getProgress());

            // Children
            JSONArray children = new JSONArray();
            JSONObject child1 = new JSONObject();
            child1.put("id", "child1");
            child1.put("name", "Niño 1");
            child1.put("color", "#4285F4");
            children.put(child1);

            JSONObject child2 = new JSONObject();
            child2.put("id", "child2");
            child2.put("name", "Niño 2");
            child2.put("color", "#EA4335");
            children.put(child2);
            payload.put("children", children);

            // Days
            JSONArray days = new JSONArray();
            // days[0] is today and is the only day loadItemsFromPayload turns into rows; day1 gets
            // tomorrow's backpack and an empty agenda.
            JSONObject day0 = new JSONObject();
            day0.put("date", formatDate(today));
            day0.put("backpack", createSampleBackpack(today));
            day0.put("agenda", createSampleAgenda());
            days.put(day0);

            JSONObject day1 = new JSONObject();
            day1.put("date", formatDate(tomorrow));
            day1.put("backpack", createSampleBackpack(tomorrow));
            day1.put("agenda", new JSONArray());
            days.put(day1);
            payload.put("days", days);

            // Upcoming
            JSONArray upcoming = new JSONArray();
            JSONObject up1 = new JSONObject();
            up1.put("kind", "event");
            up1.put("childId", "child1");
            up1.put("label", "Excursión al museo");
            up1.put("date", formatDate(tomorrow));
            up1.put("daysUntil", 1);
            up1.put("color", "#4285F4");
            upcoming.put(up1);

            // daysUntil is hard-coded to match the calendar offsets, 1 for the event and 5 here,
            // so changing an offset means changing its daysUntil too.
            Calendar nextBirthday = Calendar.getInstance();
            nextBirthday.add(Calendar.DATE, 5);
            JSONObject up2 = new JSONObject();
            up2.put("kind", "birthday");
            up2.put("childId", "child2");
            up2.put("label", "Cumple de Ana");
            up2.put("date", formatDate(nextBirthday));
            up2.put("daysUntil", 5);
            up2.put("color", "#EA4335");
            up2.put("turningAge", 7);
            upcoming.put(up2);
            payload.put("upcoming", upcoming);

            jsonEditor.setText(payload.toString(2));
        } catch (Exception e) {
            jsonEditor.setText("Error: " + e.getMessage());
        }
    }

    /**
     * The same four labels are produced for any date; only each itemKey changes with the formatted
     * date.
     */
    private JSONArray createSampleBackpack(Calendar date) throws Exception {
        String d = formatDate(date);
        JSONArray items = new JSONArray();
        items.put(sampleItem("child1", d, "Mochila", "routine"));
        items.put(sampleItem("child1", d, "Bocadillo", "routine"));
        items.put(sampleItem("child2", d, "Uniforme", "schedule"));
        items.put(sampleItem("child2", d, "Botella de agua", "routine"));
        return items;
    }

    private JSONArray createSampleAgenda() throws Exception {
        JSONArray items = new JSONArray();
        items.put(agendaItem("child1", "09:00", "Matemáticas", "subject"));
        items.put(agendaItem("child1", "11:00", "Educación Física", "subject"));
        items.put(agendaItem("child2", "17:00", "Natación", "activity"));
        return items;
    }

    private JSONObject agendaItem(String childId, String time, String label, String kind) throws Exception {
        JSONObject item = new JSONObject();
        item.put("childId", childId);
        item.put("time", time);
        item.put("label", label);
        item.put("kind", kind);
        return item;
    }

    /**
     * itemKey joins child id, date and label with "|", so child1, a formatted date D and Mochila
     * give "child1|D|Mochila". Every item starts unchecked.
     */
    private JSONObject sampleItem(String childId, String date, String label, String source) throws Exception {
        JSONObject item = new JSONObject();
        item.put("itemKey", childId + "|" + date + "|" + label);
        item.put("childId", childId);
        item.put("label", label);
        item.put("source", source);
        item.put("checked", false);
        return item;
    }

    /**
     * Parsing here only validates the text; the stored value is the raw editor string, not a
     * reformatted copy. On a parse error nothing is written and a toast shows the message. The
     * cutoff shown in the toast is the seek bar value, not one read from the JSON.
     */
    private void publishPayload() {
        try {
            String json = jsonEditor.getText().toString();
            JSONObject payload = new JSONObject(json);

            prefs.edit().putString(KEY, json).apply();
            showToast("Published! Cutoff: " + cutoffSeek.getProgress());

            // Re-parse items
            loadItemsFromPayload(payload);
        } catch (Exception e) {
            showToast("Error: " + e.getMessage());
        }
    }

    /**
     * Removing the key makes the next loadCurrentPayload find null and generate fresh sample data.
     */
    private void clearPayload() {
        prefs.edit().remove(KEY).apply();
        jsonEditor.setText("");
        itemsContainer.removeAllViews();
        showToast("Cleared");
    }

    /**
     * With no stored key a sample payload is generated. Otherwise the JSON is shown indented, the
     * seek bar takes cutoffHour (18 when absent or not numeric; out-of-range values are clamped by
     * the seek bar, so 30 gives 23) and rows are rebuilt. If parsing fails, only the editor
     * changes, showing the error.
     */
    private void loadCurrentPayload() {
        String json = prefs.getString(KEY, null);
        if (json != null) {
            try {
                JSONObject payload = new JSONObject(json);
                jsonEditor.setText(payload.toString(2));
                int cutoff = payload.optInt("cutoffHour", 18);
                cutoffSeek.setProgress(cutoff);
                loadItemsFromPayload(payload);
            } catch (Exception e) {
                jsonEditor.setText("Error parsing: " + e.getMessage());
            }
        } else {
            generateDefaultPayload();
        }
    }

    /**
     * Clears old rows first so repeated publishes do not stack duplicates. Only days[0]'s backpack
     * becomes rows; a missing or empty days array, a non-object first day or a missing backpack
     * leaves the container empty. A non-object backpack entry throws from getJSONObject, ending
     * the loop with a toast while earlier rows stay.
     */
    private void loadItemsFromPayload(JSONObject payload) {
        itemsContainer.removeAllViews();
        try {
            JSONArray days = payload.optJSONArray("days");
            if (days == null || days.length() == 0) return;

            JSONObject today = days.optJSONObject(0);
            JSONArray backpack = today != null ? today.optJSONArray("backpack") : null;
            if (backpack == null) return;

            for (int i = 0; i < backpack.length(); i++) {
                JSONObject item = backpack.getJSONObject(i);
                // optString gives an empty label when an item has no label field.
                addItemCheckbox(item.optString("label"), i);
            }
        } catch (Exception e) {
            showToast("Error: " + e.getMessage());
        }
    }

    /**
     * Index -1 marks a row that is not tied to any backpack entry, so its checkbox tag is
     * "item_-1".
     */
    private void addItemRow() {
        addItemCheckbox("New Item", -1);
    }

    /**
     * Each row is a horizontal layout whose child 0 is the checkbox and child 1 an editable label;
     * checkAllItems relies on this order. The tag "item_" plus index records the backpack position
     * the row came from.
     */
    private void addItemCheckbox(String label, int index) {
        LinearLayout itemRow = new LinearLayout(this);
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        itemRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        CheckBox cb = new CheckBox(this);
        cb.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
        cb.setTag("item_" + index);
        itemRow.addView(cb);

        EditText labelEdit = new EditText(this);
        labelEdit.setText(label);
        labelEdit.setTextSize(12);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, 48);
        labelParams.weight = 1;
        labelEdit.setLayoutParams(labelParams);
        itemRow.addView(labelEdit);

        itemsContainer.addView(itemRow);
    }

    /**
     * The casts assume every child of the container is a row built by addItemCheckbox. Only
     * checkbox state changes here; nothing is written back to the editor or preferences.
     */
    private void checkAllItems(boolean checked) {
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) itemsContainer.getChildAt(i);
            CheckBox cb = (CheckBox) row.getChildAt(0);
            cb.setChecked(checked);
        }
    }

    /**
     * A new formatter is made on each call; Locale.US keeps the yyyy-MM-dd output in ASCII digits
     * whatever the device locale is.
     */
    private String formatDate(Calendar cal) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return fmt.format(cal.getTime());
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
