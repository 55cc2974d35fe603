/*
 * Draws the Próximos widget's frame and binds its list to ProximosRemoteViewsService, which builds
 * the rows of upcoming events and birthdays. onUpdate redraws the requested widgets and schedules
 * the next refresh through WidgetRefresher; refreshAll redraws every placed instance. The header
 * opens the app at the calendar address; row taps go through one shared template to
 * MochilaCheckReceiver, which opens each row's deep link.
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

/**
 * Próximos widget: upcoming events and birthdays with their countdown.
 */
public class ProximosWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        WidgetRefresher.scheduleNext(context);
    }

    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, ProximosWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, mgr, id);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_proximos);

        Intent serviceIntent = new Intent(context, ProximosRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras don't count when Android compares intents, so the widget id goes into the data URI
        // to give each instance its own adapter intent.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        views.setOnClickPendingIntent(R.id.widget_header, buildOpenAppIntent(context));
        // Rows carry fill-ins (open flag plus deep link) that the host merges into this template.
        views.setPendingIntentTemplate(R.id.widget_list, buildRowTemplate(context));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    private static PendingIntent buildRowTemplate(Context context) {
        Intent template = new Intent(context, MochilaCheckReceiver.class);
        template.setAction(MochilaCheckReceiver.ACTION_TOGGLE);
        // Mutable (by default before Android 12) so the rows' fill-in extras can be merged.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE
                        : 0);
        // Request code 13 keeps this template apart from the Mochila (3) and agenda (23, 25) ones,
        // which target the same receiver with the same action.
        return PendingIntent.getBroadcast(context, 13, template, flags);
    }

    private static PendingIntent buildOpenAppIntent(Context context) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URL));
        open.setComponent(new ComponentName(context, MainActivity.class));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 11 keeps this PendingIntent apart from the other providers' open-app ones.
        return PendingIntent.getActivity(context, 11, open, flags);
    }

    private static final String OPEN_URL = "https://family-calendar.example/calendar";
}
