/*
 * Supplies the Próximos widget's rows of upcoming events and birthdays. Each refresh reads the
 * payload once and keeps the whole upcoming array. getViewAt then builds the label, a date line, a
 * countdown from the stored daysUntil, an optional colour strip and a "happening now" highlight.
 * Every row's tap carries an open flag and the entry's deep link to MochilaCheckReceiver through
 * the list's click template.
 */
package com.ralnerex.txikids.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ralnerex.txikids.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the rows for the Próximos widget's list. The countdown numbers
 * (daysUntil) come from the stored payload, so this factory never
 * recomputes days - it just formats the stored date/time strings.
 */
public class ProximosRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is kept because every later payload read and string lookup uses
        // it.
        return new ProximosRemoteViewsFactory(getApplicationContext());
    }

    static class ProximosRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private JSONArray items = new JSONArray();

        ProximosRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // No filter is applied beyond what upcoming returns, so every entry in the stored list
            // becomes a row.
            items = WidgetPayloadStore.upcoming(WidgetPayloadStore.read(context));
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
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_proximos_item);
            JSONObject item = items.optJSONObject(position);
            if (item == null) {
                // An out-of-range position or a non-object entry renders as a blank row.
                return row;
            }

            // A missing kind counts as "event", so only an explicit "birthday" gets the cake
            // prefix and the age line.
            boolean isBirthday = "birthday".equals(item.optString("kind", "event"));
            String label = item.optString("label", "");
            if (isBirthday) {
                // Birthdays get a cake prefix.
                label = "🎂 " + label;
            }
            row.setTextViewText(R.id.widget_item_label, label);
            row.setTextViewText(R.id.widget_item_date, formatDateLine(item, isBirthday));
            // A missing daysUntil is treated as 0 for the countdown text.
            row.setTextViewText(R.id.widget_item_countdown,
                    WidgetPayloadStore.countdownText(context, item.optInt("daysUntil", 0)));

            String color = item.optString("color", null);
            if (color != null) {
                // A colour string Color.parseColor can't read throws IllegalArgumentException.
                // That is swallowed, and the strip keeps the layout's background.
                try {
                    row.setInt(R.id.widget_item_color, "setBackgroundColor", Color.parseColor(color));
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Highlight events running right now today, with an "ends at"
            // line; birthdays never get the highlight.
            boolean happeningNow = !isBirthday
                    && item.optInt("daysUntil", -1) == 0
                    && WidgetPayloadStore.isHappeningNow(item);
            // daysUntil defaults to -1 in this check, so an entry without it never counts as
            // happening now.
            if (happeningNow) {
                row.setInt(R.id.widget_item_root, "setBackgroundResource", R.drawable.widget_now_highlight);
                row.setViewVisibility(R.id.widget_item_now, View.VISIBLE);
                row.setTextViewText(R.id.widget_item_now,
                        context.getString(R.string.widget_agenda_ends_at, item.optString("endTime", "")));
            } else {
                // Clearing the background and hiding the "ends at" line keeps a reused row view
                // from showing an earlier row's highlight.
                row.setInt(R.id.widget_item_root, "setBackgroundResource", 0);
                row.setViewVisibility(R.id.widget_item_now, View.GONE);
            }

            Intent fillIn = new Intent();
            fillIn.putExtra(MochilaCheckReceiver.EXTRA_OPEN, true);
            // A missing deepLink stores a null URL, which the receiver replaces with the calendar
            // address.
            fillIn.putExtra(MochilaCheckReceiver.EXTRA_URL, item.optString("deepLink", null));
            row.setOnClickFillInIntent(R.id.widget_item_root, fillIn);

            return row;
        }

        /**
         * Examples: a birthday with date "D" and turningAge 7 gives "D · 7". An event with time
         * "T" gives "D · T". An event with no time gives just "D".
         */
        private String formatDateLine(JSONObject item, boolean isBirthday) {
            String date = item.optString("date", "");
            if (isBirthday && item.has("turningAge")) {
                int age = item.optInt("turningAge", 0);
                // An age of 0 or less, including an unreadable one, falls through to the time
                // form.
                if (age > 0) {
                    return date + " · " + age;
                }
            }
            String time = item.optString("time", "");
            return time.isEmpty() ? date : date + " · " + time;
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
            // Ids are plain positions and not stable, so rows are not matched across reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
