/*
 * Draws the agenda widget's header and binds its list to AgendaRemoteViewsService. updateWidget
 * reads the payload and the hide-past preference, then sets the count, the today/tomorrow title
 * and the eye icon. It then points the list at the service and asks it to reload, so header and
 * rows are built from the same filtered set. onUpdate redraws the requested widgets and schedules
 * the next refresh through WidgetRefresher. refreshAll redraws every placed instance;
 * MochilaCheckReceiver calls it after the eye is tapped. The eye, the header and the row template
 * each get their own PendingIntent, told apart by request code.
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
 * Agenda widget: the day's activities list. Event rows are display-only, so
 * each row tap opens the app at the event's deep link via a fill-in intent.
 *
 * Events already happening are highlighted and show when they end.
 *
 * A header eye toggle switches between hiding events already over
 * and keeping them visible. The choice is stored in WidgetPayloadStore.
 */
public class AgendaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        WidgetRefresher.scheduleNext(context);
    }

    /**
     * Redraws every placed instance when state changes outside an onUpdate call, such as after the
     * hide-past flip.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, AgendaWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);

        boolean hidePast = WidgetPayloadStore.isAgendaHidePast(context);
        JSONObject payload = WidgetPayloadStore.read(context);
        // hidePast feeds both this call and agendaIsTomorrow with the same values
        // AgendaRemoteViewsFactory uses, so header and list settle on the same day. An empty
        // result leaves the count blank rather than showing 0.
        JSONArray agenda = WidgetPayloadStore.agendaItemsToShow(payload, hidePast);

        // Header count = exactly the rows the list below shows, so the two
        // never disagree.
        views.setTextViewText(R.id.widget_count, agenda.length() > 0 ? String.valueOf(agenda.length()) : "");

        // Title reflects which day the list shows: today or tomorrow.
        views.setTextViewText(R.id.widget_title,
                context.getString(WidgetPayloadStore.agendaIsTomorrow(payload, hidePast)
                        ? R.string.widget_agenda_title_tomorrow : R.string.widget_agenda_title));

        // Eye toggle in the header: eye = past events shown, eye-off = past
        // events hidden.
        views.setImageViewResource(R.id.widget_agenda_toggle,
                hidePast ? R.drawable.ic_widget_eye_off : R.drawable.ic_widget_eye);
        views.setOnClickPendingIntent(R.id.widget_agenda_toggle, buildToggleIntent(context));

        Intent serviceIntent = new Intent(context, AgendaRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Android ignores extras when it compares intents. Writing the whole intent, widget id
        // included, into its data URI makes each widget's adapter intent distinct, so instances
        // don't share one factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);
        // The host shows widget_empty whenever the service reports zero rows.
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Header taps open the app; row taps go through one shared template.
        PendingIntent openApp = buildOpenAppIntent(context);
        views.setOnClickPendingIntent(R.id.widget_header, openApp);
        // Rows carry no PendingIntent of their own. The host merges each row's fill-in, an open
        // flag plus a deep link, into this template.
        views.setPendingIntentTemplate(R.id.widget_list, buildRowTemplate(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the factory run onDataSetChanged, so the rows reload from the same stored state
        // the header was just drawn from.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * Broadcast the eye tap sends to MochilaCheckReceiver, which flips the
     * shared hide-past preference and redraws every agenda widget.
     */
    private static PendingIntent buildToggleIntent(Context context) {
        Intent toggle = new Intent(context, MochilaCheckReceiver.class);
        toggle.setAction(MochilaCheckReceiver.ACTION_TOGGLE);
        toggle.putExtra(MochilaCheckReceiver.EXTRA_AGENDA_TOGGLE, true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 25 differs from the row template's 23. Both intents target the same
        // receiver with the same action, and extras don't count when matching. With one shared
        // code, FLAG_UPDATE_CURRENT would make one PendingIntent overwrite the other.
        return PendingIntent.getBroadcast(context, 25, toggle, flags);
    }

    private static PendingIntent buildOpenAppIntent(Context context) {
        Intent open = openAppIntent(context);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // One fixed request code, so every agenda instance shares this activity PendingIntent.
        return PendingIntent.getActivity(context, 21, open, flags);
    }

    private static PendingIntent buildRowTemplate(Context context) {
        Intent template = new Intent(context, MochilaCheckReceiver.class);
        template.setAction(MochilaCheckReceiver.ACTION_TOGGLE);
        // The template must be mutable so the host can merge each row's fill-in extras. Android 12
        // and later require FLAG_MUTABLE for that; earlier versions are mutable by default.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE
                        : 0);
        return PendingIntent.getBroadcast(context, 23, template, flags);
    }

    private static Intent openAppIntent(Context context) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URL));
        open.setComponent(new ComponentName(context, MainActivity.class));
        // SINGLE_TOP hands the VIEW intent to a MainActivity already on top instead of stacking
        // another copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return open;
    }

    private static final String OPEN_URL = "https://family-calendar.example/calendar";
}
