/*
 * Supplies the Mochila widget's checklist rows. onDataSetChanged reads the payload and takes the
 * backpack items for its target date, using the same two calls MochilaWidgetProvider uses for its
 * "checked/total" count. It also keeps the child colour map. getViewAt renders each item with two
 * tap targets. The checkbox sends the item key and the requested new state to
 * MochilaCheckReceiver, which updates the payload and triggers a reload here. The label only asks
 * the receiver to open the app.
 */
package com.ralnerex.txikids.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralnerex.txikids.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the rows for the Mochila widget's list. It re-reads the payload
 * in onDataSetChanged().
 */
public class MochilaRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is kept because the factory uses it for payload reads long after
        // this call.
        return new MochilaRemoteViewsFactory(getApplicationContext());
    }

    static class MochilaRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Starts empty so getCount returns 0 before the first load and after onDestroy.
         */
        private JSONArray items = new JSONArray();
        private Map<String, Integer> childColors;

        MochilaRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            JSONObject payload = WidgetPayloadStore.read(context);
            String target = WidgetPayloadStore.targetDate(payload);
            // The same targetDate and backpackForDate pair as the provider's progress count, so
            // rows and count agree.
            items = WidgetPayloadStore.backpackForDate(payload, target);
            childColors = WidgetPayloadStore.childColors(payload);
        }

        @Override
        public void onDestroy() {
            // Drops the rows so a destroyed factory reports zero items.
            items = new JSONArray();
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_mochila_item);
            JSONObject item = items.optJSONObject(position);
            if (item == null) {
                // An out-of-range position or a non-object entry renders as an empty row instead
                // of throwing.
                return row;
            }

            String label = item.optString("label", "");
            String source = item.optString("source", "");
            boolean checked = item.optBoolean("checked", false);
            // The null fallback leaves childId and itemKey null when the key is absent.
            String childId = item.optString("childId", null);
            String itemKey = item.optString("itemKey", null);

            row.setTextViewText(R.id.widget_item_label, label);
            row.setTextViewText(R.id.widget_item_source, source);
            row.setImageViewResource(R.id.widget_item_check,
                    checked ? R.drawable.widget_check_on : R.drawable.widget_check_off);

            // The strip is painted only for a childId present in the colour map.
            if (childId != null && childColors != null && childColors.containsKey(childId)) {
                row.setInt(R.id.widget_item_color, "setBackgroundColor", childColors.get(childId));
            }

            // Checkbox tap -> toggle just this line, via MochilaCheckReceiver.
            Intent toggleFill = new Intent();
            // A null itemKey makes the receiver return without changing anything.
            toggleFill.putExtra(MochilaCheckReceiver.EXTRA_ITEM_KEY, itemKey);
            // The tap requests the opposite of the shown state: an unchecked row sends true, a
            // checked row false. The value is fixed when the row is drawn, so the reload after the
            // receiver's write is what keeps the next tap correct.
            toggleFill.putExtra(MochilaCheckReceiver.EXTRA_CHECKED, !checked);
            row.setOnClickFillInIntent(R.id.widget_item_check, toggleFill);

            // Label tap -> open the app (no item key).
            Intent openFill = new Intent();
            openFill.putExtra(MochilaCheckReceiver.EXTRA_OPEN, true);
            // No URL is sent, so the receiver opens the calendar address.
            row.setOnClickFillInIntent(R.id.widget_item_label, openFill);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null leaves the host's default loading view in place.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and are not stable, so the host doesn't try to match rows across
            // reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
