/*
 * Draws the compact widget: the number of unchecked backpack items for the payload's target date,
 * and the first upcoming entry with its countdown. There is no list adapter, so updateWidget sets
 * every view directly from one payload read. refreshAll alone is enough to bring it up to date,
 * and MochilaCheckReceiver calls it after a checklist tap so the counter follows. Tapping anywhere
 * on the card opens MainActivity at the calendar URL.
 */
package com.ralnerex.txikids.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ralnerex.txikids.MainActivity;
import com.ralnerex.txikids.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compacto widget: a slim a) mochila counter and b) next-event summary.
 * Display-only and read-only: the whole card opens the app.
 */
public class CompactoWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        WidgetRefresher.scheduleNext(context);
    }

    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, CompactoWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compacto);

        JSONObject payload = WidgetPayloadStore.read(context);

        String target = WidgetPayloadStore.targetDate(payload);
        JSONArray items = WidgetPayloadStore.backpackForDate(payload, target);
        // Counts lines still to pack. For example, three items with one checked gives 2.
        int pending = WidgetPayloadStore.uncheckedCount(items);
        views.setTextViewText(R.id.widget_compacto_mochila, String.valueOf(pending));

        // The first upcoming entry is shown as this widget's "next event".
        JSONArray upcoming = WidgetPayloadStore.upcoming(payload);
        // The order of upcoming decides which entry is "next". An empty array, or a first entry
        // that isn't an object, leads to the "none" text.
        JSONObject next = upcoming.length() > 0 ? upcoming.optJSONObject(0) : null;
        if (next != null) {
            String label = next.optString("label", "");
            // An entry without a kind counts as a plain event and gets no prefix.
            if ("birthday".equals(next.optString("kind", "event"))) {
                label = "🎂 " + label;
            }
            views.setTextViewText(R.id.widget_compacto_next_label, label);
            views.setTextViewText(R.id.widget_compacto_next_when,
                    WidgetPayloadStore.countdownText(context, next.optInt("daysUntil", 0)));
        } else {
            views.setTextViewText(R.id.widget_compacto_next_label,
                    context.getString(R.string.widget_compacto_none));
            // Clears the countdown so no earlier text stays when nothing is upcoming.
            views.setTextViewText(R.id.widget_compacto_next_when, "");
        }

        views.setOnClickPendingIntent(R.id.widget_root, buildOpenAppIntent(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static PendingIntent buildOpenAppIntent(Context context) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URL));
        open.setComponent(new ComponentName(context, MainActivity.class));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The intent matches the other providers' open-app intents, because intent flags don't
        // count when matching. Request code 31 keeps this PendingIntent separate from theirs.
        return PendingIntent.getActivity(context, 31, open, flags);
    }

    private static final String OPEN_URL = "https://family-calendar.example/calendar";
}
