/*
 * Supplies the agenda widget's list rows from the shared payload snapshot. The list host calls
 * onDataSetChanged first, which loads the payload, the hide-past preference, the filtered rows,
 * the child colour map and whether the snapshot is for today. getViewAt then renders each row from
 * those fields alone. The rows come from the same agendaItemsToShow call, with the same flag, that
 * AgendaWidgetProvider uses for its header count. Each row's tap carries an open flag and the
 * event's deep link, which the provider's row template delivers to MochilaCheckReceiver.
 */
package com.ralnerex.txikids.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralnerex.txikids.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the rows for the "Agenda" widget list. It re-reads the payload in
 * {@code onDataSetChanged()} and honors the shared "hide already happened"
 * preference, so the list here matches the header's event count.
 *
 * Now/next highlight: events that are happening right now are tinted and show
 * an "ends at" line. The highlight is computed at render time via
 * {@link WidgetPayloadStore#isHappeningNow}.
 */
public class AgendaRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is kept because the factory outlives this call and uses it for
        // every later payload read and string lookup.
        return new AgendaRemoteViewsFactory(getApplicationContext());
    }

    static class AgendaRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Starts empty so getCount returns 0 before the first onDataSetChanged and after
         * onDestroy.
         */
        private JSONArray items = new JSONArray();
        private Map<String, Integer> childColors;
        /**
         * Stays true until onDataSetChanged has read a payload.
         */
        private boolean isToday = true;

        AgendaRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            JSONObject payload = WidgetPayloadStore.read(context);
            // Read again on every refresh because MochilaCheckReceiver can flip this preference
            // between refreshes.
            boolean hidePast = WidgetPayloadStore.isAgendaHidePast(context);
            items = WidgetPayloadStore.agendaItemsToShow(payload, hidePast);
            childColors = WidgetPayloadStore.childColors(payload);
            // The now/next highlight + "ends at" line only make sense for
            // today's schedule. Mirror the provider's today/tomorrow pick so a
            // tomorrow snapshot never highlights.
            isToday = !WidgetPayloadStore.agendaIsTomorrow(payload, hidePast);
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
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_item);
            JSONObject item = items.optJSONObject(position);
            // An out-of-range position or a non-object entry renders as a blank row instead of
            // throwing.
            if (item == null) {
                return row;
            }

            row.setTextViewText(R.id.widget_item_time, item.optString("time", ""));
            row.setTextViewText(R.id.widget_item_label, item.optString("label", ""));

            String childId = item.optString("childId", null);
            // The colour strip is painted only when the row's childId has an entry in the map.
            // Otherwise the layout's own background stays.
            if (childId != null && childColors != null && childColors.containsKey(childId)) {
                row.setInt(R.id.widget_item_color, "setBackgroundColor", childColors.get(childId));
            }

            // Now/next highlight — today only, and only events currently running.
            if (isToday && WidgetPayloadStore.isHappeningNow(item)) {
                row.setInt(R.id.widget_item_root, "setBackgroundResource", R.drawable.widget_now_highlight);
                row.setViewVisibility(R.id.widget_item_now, View.VISIBLE);
                row.setTextViewText(R.id.widget_item_now,
                        context.getString(R.string.widget_agenda_ends_at, item.optString("endTime", "")));
            } else {
                // Clearing the background and hiding the "ends at" line explicitly keeps a reused
                // row view from carrying an earlier row's highlight.
                row.setInt(R.id.widget_item_root, "setBackgroundResource", 0);
                row.setViewVisibility(R.id.widget_item_now, View.GONE);
            }

            // Row tap opens the event (or the calendar when no deep link).
            Intent fillIn = new Intent();
            fillIn.putExtra(MochilaCheckReceiver.EXTRA_OPEN, true);
            // A missing deepLink stores a null URL, which MochilaCheckReceiver replaces with the
            // calendar address.
            fillIn.putExtra(MochilaCheckReceiver.EXTRA_URL, item.optString("deepLink", null));
            row.setOnClickFillInIntent(R.id.widget_item_root, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and hasStableIds is false, so a reordered list is not
            // matched row by row.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
