/*
 * Draws the Mochila widget's frame and binds its checklist to MochilaRemoteViewsService.
 * updateWidget reads the payload once and derives the today/tomorrow subtitle, the "checked/total"
 * progress and the empty-state text from it. It then attaches the adapter and the shared row
 * template, and asks the list to reload. onUpdate also schedules the next refresh through
 * WidgetRefresher. MochilaCheckReceiver calls refreshAll after each checkbox tap, so the progress
 * count follows the stored state.
 */
package com.ralnerex.txikids.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralnerex.txikids.MainActivity;
import com.ralnerex.txikids.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mochila widget: today's (or tomorrow's) backpack as checkable rows.
 */
public class MochilaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        // Runs after the loop, so the next refresh is scheduled only once per onUpdate, however
        // many instances there are.
        WidgetRefresher.scheduleNext(context);
    }

    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, MochilaWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mochila);

        JSONObject payload = WidgetPayloadStore.read(context);
        String target = WidgetPayloadStore.targetDate(payload);
        // Uses the same targetDate and backpackForDate pair as the list factory, so the count
        // matches the rows shown.
        JSONArray items = WidgetPayloadStore.backpackForDate(payload, target);

        views.setTextViewText(R.id.widget_subtitle,
                context.getString(WidgetPayloadStore.targetIsTomorrow(payload)
                        ? R.string.widget_tomorrow
                        : R.string.widget_today));

        // Progress count "checked/total", empty when there are no items.
        int total = items.length();
        // For example, three items with two checked gives "2/3". A non-object entry adds to the
        // total but never to checked.
        int checked = 0;
        for (int i = 0; i < total; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optBoolean("checked", false)) {
                checked++;
            }
        }
        views.setTextViewText(R.id.widget_progress, total > 0 ? (checked + "/" + total) : "");
        // Without a payload the empty view shows the stale prompt instead of
        // the plain empty text.
        views.setTextViewText(R.id.widget_empty,
                context.getString(payload == null ? R.string.widget_stale : R.string.widget_empty));

        Intent serviceIntent = new Intent(context, MochilaRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras don't count when Android compares intents, so writing the widget id into the data
        // URI gives each instance its own adapter intent.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);
        // The host shows widget_empty while the factory reports zero rows, using the text chosen
        // above.
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Tapping the header opens the app; row taps are routed through the
        // pending-intent template with each row's fill-in intent.
        PendingIntent openApp = buildOpenAppIntent(context);
        views.setOnClickPendingIntent(R.id.widget_header, openApp);
        // The checkbox and label fill-ins from MochilaRemoteViewsFactory are merged into this
        // template when a row is tapped.
        views.setPendingIntentTemplate(R.id.widget_list, buildRowTemplate(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // notifyAppWidgetViewDataChanged drives onDataSetChanged() in the service,
        // which is where the item list actually gets populated.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * One PendingIntent template shared by every list row. Mutable so
     * each row's fill-in extras can be merged into it.
     */
    private static PendingIntent buildRowTemplate(Context context) {
        Intent template = new Intent(context, MochilaCheckReceiver.class);
        template.setAction(MochilaCheckReceiver.ACTION_TOGGLE);
        // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is chosen
        // there to let fill-in extras merge; earlier versions are mutable by default.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE
                        : 0);
        // Request code 3 keeps this template apart from the agenda template. That one targets the
        // same receiver with the same action, and extras don't count when matching.
        return PendingIntent.getBroadcast(context, 3, template, flags);
    }

    private static PendingIntent buildOpenAppIntent(Context context) {
        Intent open = openAppIntent();
        // The component is added here because openAppIntent takes no context, so VIEW always
        // resolves to MainActivity.
        open.setComponent(new ComponentName(context, MainActivity.class));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The intent matches the other widgets' open-app intents, since flags don't count when
        // matching, so request code 1 keeps this PendingIntent separate.
        return PendingIntent.getActivity(context, 1, open, flags);
    }

    /**
     * VIEW intent for the calendar URL, single-top in a new task.
     */
    private static Intent openAppIntent() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URL));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return open;
    }

    private static final String OPEN_URL = "https://family-calendar.example/calendar";
}
