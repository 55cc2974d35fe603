/*
 * Repaints all four widget kinds and then schedules one inexact alarm whose broadcast comes back
 * to onReceive, which repaints and schedules again. This chain keeps widgets current as time
 * passes and stops once no widget of any kind is placed, because scheduleNext then cancels the
 * pending alarm. The trigger time comes from the stored payload via nextChangeMillis.
 */
package com.ralnerex.txikids.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Punto único de refresco de todos los widgets: {@link #refreshAll} repinta
 * los cuatro a la vez.
 *
 * Además programa el despertador que repinta los widgets solo porque pasa la
 * hora (ver WidgetPayloadStore.nextChangeMillis).
 */
public class WidgetRefresher extends BroadcastReceiver {

    /** Código de petición del PendingIntent del despertador. */
    private static final int REQUEST_TICK = 41;
    /** Margen de 10 minutos que se da al sistema para lanzar la alarma. */
    private static final long WINDOW_MS = 10 * 60 * 1000;
    /**
     * Identifies the alarm broadcast; onReceive does not check it and refreshes on any intent.
     */
    private static final String ACTION_TICK = "com.ralnerex.txikids.widget.TICK";

    /**
     * Used only by hasWidgets; refreshAll names each provider explicitly, so adding a widget means
     * updating both.
     */
    private static final Class<?>[] PROVIDERS = {
            AgendaWidgetProvider.class,
            MochilaWidgetProvider.class,
            ProximosWidgetProvider.class,
            CompactoWidgetProvider.class,
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        refreshAll(context);
    }

    public static void refreshAll(Context ctx) {
        AgendaWidgetProvider.refreshAll(ctx);
        MochilaWidgetProvider.refreshAll(ctx);
        ProximosWidgetProvider.refreshAll(ctx);
        CompactoWidgetProvider.refreshAll(ctx);
        // Rescheduling after every refresh keeps the alarm chain alive.
        scheduleNext(ctx);
    }

    /**
     * (Re)programa el próximo repintado por reloj. Sin widgets no programa
     * nada y cancela el pendiente.
     */
    public static void scheduleNext(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(ctx, WidgetRefresher.class).setAction(ACTION_TICK);
        // The same request code and intent always yield the same PendingIntent, so setWindow
        // replaces any earlier alarm and cancel matches it.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQUEST_TICK, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (!hasWidgets(ctx)) {
            am.cancel(pi);
            return;
        }

        JSONObject payload = WidgetPayloadStore.read(ctx);
        long triggerAt = WidgetPayloadStore.nextChangeMillis(payload, Calendar.getInstance());
        // Alarma inexacta dentro de una ventana de WINDOW_MS.
        am.setWindow(AlarmManager.RTC, triggerAt, WINDOW_MS, pi);
    }

    private static boolean hasWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (Class<?> provider : PROVIDERS) {
            if (mgr.getAppWidgetIds(new ComponentName(ctx, provider)).length > 0) return true;
        }
        return false;
    }
}
