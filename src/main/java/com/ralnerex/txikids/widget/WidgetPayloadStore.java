/*
 * Reads the widget payload JSON stored by the app and derives what each widget shows: the backpack
 * for today or tomorrow depending on a cutoff hour, today's agenda with finished activities
 * optionally hidden, upcoming events with a day count, and child colours. Backpack checks are
 * applied to the in-memory payload for instant repainting and queued separately as pending
 * actions, one per item. Times are compared as zero-padded "HH:mm" strings and dates as
 * "yyyy-MM-dd" strings, whose text order matches chronological order. nextChangeMillis finds the
 * next instant at which any of these time-based results would change.
 */
package com.ralnerex.txikids.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.ralnerex.txikids.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store de la AppWidget: lee y escribe el payload en SharedPreferences
 * "CapacitorStorage", además de la cola de acciones pendientes y las
 * preferencias locales del widget.
 */
public final class WidgetPayloadStore {

    /**
     * The payload and the pending-action queue share this preferences file; the widget's own
     * settings live apart in LOCAL_PREFS.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String KEY = "txikids.widget.payload";
    private static final String PENDING_KEY = "txikids.widget.pendingActions";
    // Preferencias locales del widget (p. ej. ocultar lo ya pasado en la agenda).
    private static final String LOCAL_PREFS = "txikids.widget.local";
    private static final String KEY_AGENDA_HIDE_PAST = "agenda.hidePast";
    /**
     * Used when there is no payload or it lacks "cutoffHour": from 18:00 onwards the backpack
     * shows the next day.
     */
    private static final int DEFAULT_CUTOFF_HOUR = 18;

    /**
     * Only static methods; never instantiated.
     */
    private WidgetPayloadStore() {}

    /** null si no hay payload o no es un JSON válido. */
    public static JSONObject read(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key and unparseable text both give null, so callers cannot tell a corrupt
        // payload from an absent one.
        String raw = prefs.getString(KEY, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole stored payload; payload must be non-null because toString() is called on
     * it.
     */
    public static void write(Context ctx, JSONObject payload) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // commit(): escritura sincrónica.
        prefs.edit().putString(KEY, payload.toString()).commit();
    }

    /**
     * Marca un ítem como hecho en el JSON en memoria (para pintar al instante).
     * Devuelve true si encontró el ítem.
     */
    public static boolean applyCheckToPayload(JSONObject payload, String itemKey, boolean checked) {
        // Scans every day, not only the target date, and marks every backpack item with that key;
        // only the given object changes, nothing is stored here.
        if (payload == null || itemKey == null) return false;
        JSONArray days = payload.optJSONArray("days");
        if (days == null) return false;
        boolean found = false;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            JSONArray backpack = day != null ? day.optJSONArray("backpack") : null;
            if (backpack == null) continue;
            for (int j = 0; j < backpack.length(); j++) {
                JSONObject item = backpack.optJSONObject(j);
                // Items without "itemKey" yield null here and never match.
                if (item != null && itemKey.equals(item.optString("itemKey", null))) {
                    try {
                        item.put("checked", checked);
                        found = true;
                    } catch (Exception ignored) {}
                }
            }
        }
        return found;
    }

    /**
     * Guarda la marca en la cola de acciones pendientes. Una sola entrada por
     * ítem: si ya había una pendiente gana la última.
     */
    public static void appendPendingAction(Context ctx, String itemKey, boolean checked) {
        // A missing or corrupt queue starts empty. itemKey must be non-null because equals() is
        // called on it. Example: [{a,true},{b,true}] plus (a,false) becomes [{b,true},{a,false}],
        // so the latest entry always ends up last.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray list;
        try {
            String raw = prefs.getString(PENDING_KEY, null);
            list = raw != null ? new JSONArray(raw) : new JSONArray();
        } catch (Exception e) {
            list = new JSONArray();
        }
        // Reconstruir sin las entradas previas de ese ítem.
        JSONArray next = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            // Entries that are not JSON objects are dropped while rebuilding.
            if (e == null) continue;
            if (!itemKey.equals(e.optString("itemKey", null))) next.put(e);
        }
        try {
            JSONObject action = new JSONObject();
            action.put("itemKey", itemKey);
            action.put("checked", checked);
            // Wall-clock time of the tap, kept with the action.
            action.put("ts", System.currentTimeMillis());
            next.put(action);
            // If building or saving the action fails, the exception is swallowed and the stored
            // queue is left unchanged.
            prefs.edit().putString(PENDING_KEY, next.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Qué día muestra la mochila del widget: hoy, o mañana si ya pasó la hora
     * de corte.
     */
    public static String targetDate(JSONObject payload) {
        int cutoffHour = payload != null
                ? payload.optInt("cutoffHour", DEFAULT_CUTOFF_HOUR)
                : DEFAULT_CUTOFF_HOUR;
        Calendar c = Calendar.getInstance();
        // With cutoff 18, 17:59 stays on today and 18:00 moves to tomorrow; a cutoff of 0 always
        // moves and one of 24 or more never does.
        if (c.get(Calendar.HOUR_OF_DAY) >= cutoffHour) c.add(Calendar.DATE, 1);
        return ymd(c);
    }

    public static boolean targetIsTomorrow(JSONObject payload) {
        // True exactly when the cutoff has moved the target off today's date.
        return !targetDate(payload).equals(ymd(Calendar.getInstance()));
    }

    /** La mochila de la entrada de {@code days} cuya fecha coincide (o vacía). */
    public static JSONArray backpackForDate(JSONObject payload, String date) {
        // The first day whose "date" matches wins. The array returned is the payload's own, so
        // changes to it change the payload; date must be non-null.
        if (payload == null) return new JSONArray();
        JSONArray days = payload.optJSONArray("days");
        if (days == null) return new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null && date.equals(day.optString("date"))) {
                JSONArray backpack = day.optJSONArray("backpack");
                return backpack != null ? backpack : new JSONArray();
            }
        }
        return new JSONArray();
    }

    public static String today() {
        return ymd(Calendar.getInstance());
    }

    // --- Agenda ------------------------------------------------------------

    /**
     * ¿"De hoy" = solo lo que falta (ocultar lo ya pasado)? Es una preferencia
     * local del usuario así que vive en SharedPreferences.
     */
    public static boolean isAgendaHidePast(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
        // Defaults to showing everything until the user turns the option on.
        return prefs.getBoolean(KEY_AGENDA_HIDE_PAST, false);
    }

    public static void setAgendaHidePast(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
        // commit() writes synchronously, so a read right after sees the new value.
        prefs.edit().putBoolean(KEY_AGENDA_HIDE_PAST, value).commit();
    }

    /**
     * Quita las actividades con hora ya pasada. "Pasado" = la hora de FIN (o
     * la de inicio si no hay) anterior a la actual. El filtrado conserva el
     * orden. Lo que NO tiene hora se queda.
     */
    public static JSONArray filterAgenda(JSONArray agenda, boolean hidePast) {
        // With the option off, the same array instance is returned unfiltered.
        if (!hidePast) return agenda;
        String nowHm = currentHm();
        JSONArray out = new JSONArray();
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject item = agenda.optJSONObject(i);
            if (item == null) continue;
            String time = item.optString("time", "");
            if (time.isEmpty()) {
                out.put(item);
                continue;
            }
            String effectiveEnd = effectiveEndTime(item);
            // Kept while its end is at or after the current minute: with end "10:30", it shows at
            // 10:30 and disappears at 10:31.
            if (effectiveEnd.compareTo(nowHm) >= 0) out.put(item);
        }
        return out;
    }

    /** Fin efectivo: endTime, o el inicio si el evento no lo tiene. */
    private static String effectiveEndTime(JSONObject item) {
        String end = item.optString("endTime", "");
        // An item with only "time" therefore counts as past once that start minute has gone by.
        return end.isEmpty() ? item.optString("time", "") : end;
    }

    /** ¿Está en curso ahora? Requiere hora de inicio y de fin. */
    public static boolean isHappeningNow(JSONObject item) {
        String time = item.optString("time", "");
        String end = item.optString("endTime", "");
        if (time.isEmpty() || end.isEmpty()) return false;
        String nowHm = currentHm();
        // Start is inclusive and end exclusive: for 09:00–10:00 this is true from 09:00 and false
        // at 10:00, although filterAgenda still keeps it during that minute.
        return time.compareTo(nowHm) <= 0 && nowHm.compareTo(end) < 0;
    }

    private static String currentHm() {
        Calendar c = Calendar.getInstance();
        // Locale.US keeps ASCII digits, so these strings compare correctly with the payload's
        // "HH:mm" values.
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Qué DÍA muestra la agenda del widget. Con la opción activa, si hoy tiene
     * agenda pero ya no queda nada por hacer (todo pasado) muestra MAÑANA.
     */
    public static String agendaTargetDate(JSONObject payload, boolean hidePast) {
        String today = today();
        if (!hidePast) return today;
        JSONArray todayAgenda = agendaForDate(payload, today);
        // An empty day stays on today; only a day that had items, all of them finished, moves to
        // tomorrow.
        if (todayAgenda.length() == 0) return today;
        // Untimed items are never filtered, so any untimed item keeps the agenda on today.
        if (filterAgenda(todayAgenda, true).length() > 0) return today;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return ymd(c);
    }

    public static boolean agendaIsTomorrow(JSONObject payload, boolean hidePast) {
        // Recomputes the target, so it agrees with agendaTargetDate for the same payload and
        // option.
        return !agendaTargetDate(payload, hidePast).equals(today());
    }

    /**
     * Lo que muestra ahora la agenda del widget, ya filtrado según la opción
     * del usuario. Si el día mostrado es mañana el filtro se salta y se
     * muestra entero.
     */
    public static JSONArray agendaItemsToShow(JSONObject payload, boolean hidePast) {
        String date = agendaTargetDate(payload, hidePast);
        JSONArray raw = agendaForDate(payload, date);
        // Tomorrow's list is shown whole; filtering by today's clock would wrongly hide its early
        // items.
        return agendaIsTomorrow(payload, hidePast) ? raw : filterAgenda(raw, hidePast);
    }

    /** La agenda de la entrada de {@code days} cuya fecha coincide (o vacía). */
    public static JSONArray agendaForDate(JSONObject payload, String date) {
        // Same lookup as backpackForDate but on "agenda"; the payload's own array is returned.
        if (payload == null) return new JSONArray();
        JSONArray days = payload.optJSONArray("days");
        if (days == null) return new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null && date.equals(day.optString("date"))) {
                JSONArray agenda = day.optJSONArray("agenda");
                return agenda != null ? agenda : new JSONArray();
            }
        }
        return new JSONArray();
    }

    // --- Próximos ----------------------------------------------------------

    /**
     * Los próximos eventos que aún no han terminado, cada uno con
     * "daysUntil" (días hasta su inicio, mínimo 0).
     */
    public static JSONArray upcoming(JSONObject payload) {
        // Items are changed in place by adding "daysUntil", so the payload's objects carry it
        // afterwards.
        JSONArray out = new JSONArray();
        JSONArray up = payload != null ? payload.optJSONArray("upcoming") : null;
        if (up == null) return out;
        String today = today();
        for (int i = 0; i < up.length(); i++) {
            JSONObject item = up.optJSONObject(i);
            if (item == null) continue;
            String startDate = item.optString("date", "");
            String endDate = item.optString("endDate", "");
            // Single-day events end on their start date.
            String effectiveEnd = endDate.isEmpty() ? startDate : endDate;
            // Descartado entero: la actividad ya terminó del todo.
            if (effectiveEnd.compareTo(today) < 0) continue;
            try {
                // An empty or unparseable start date throws, the exception is ignored, and the
                // item is still added without "daysUntil".
                item.put("daysUntil", Math.max(0, daysBetween(today, startDate)));
            } catch (Exception ignored) {}
            out.put(item);
        }
        return out;
    }

    private static int daysBetween(String from, String to) throws ParseException {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both dates are parsed in UTC so every day is exactly 24 hours and daylight-saving
        // changes cannot shorten the gap; toDays truncates toward zero.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        long ms = fmt.parse(to).getTime() - fmt.parse(from).getTime();
        return (int) TimeUnit.MILLISECONDS.toDays(ms);
    }

    // --- Refresco por reloj ------------------------------------------------

    /**
     * El próximo instante en que el widget debe repintarse solo porque pasa el
     * tiempo: el cambio de día, la hora de corte de la mochila y las horas de
     * inicio/fin de cada actividad de hoy. Solo instantes futuros; como mínimo
     * queda el cambio de día.
     */
    public static long nextChangeMillis(JSONObject payload, Calendar now) {
        Calendar dayStart = (Calendar) now.clone();
        dayStart.add(Calendar.DATE, 1);
        // Next local midnight is the starting bound, so the result is always a future instant no
        // later than that.
        long best = atTime(dayStart, 0, 0);

        int cutoffHour = payload != null
                ? payload.optInt("cutoffHour", DEFAULT_CUTOFF_HOUR)
                : DEFAULT_CUTOFF_HOUR;
        // A cutoff already past today is rejected by earliestAfter and leaves the bound unchanged.
        best = earliestAfter(now, best, atTime(now, cutoffHour, 0));

        // Only today's activities matter, since the agenda is filtered only against today's clock.
        JSONArray agenda = agendaForDate(payload, ymd(now));
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject item = agenda.optJSONObject(i);
            if (item == null) continue;
            // Start times cover the moment isHappeningNow turns true; a missing or invalid time
            // gives 0, which is never after now and is ignored.
            best = earliestAfter(now, best, atHm(now, item.optString("time", ""), 0));
            // +1 minuto sobre el fin: en ese minuto la actividad ya cuenta como pasada.
            best = earliestAfter(now, best, atHm(now, effectiveEndTime(item), 1));
        }
        return best;
    }

    private static long earliestAfter(Calendar now, long current, long candidate) {
        // A candidate wins only if strictly in the future and strictly earlier than the current
        // best.
        return candidate > now.getTimeInMillis() && candidate < current ? candidate : current;
    }

    /** Milisegundos del "HH:mm" (+extraMinutes) el día de {@code day}, o 0 si no hay hora válida. */
    private static long atHm(Calendar day, String hm, int extraMinutes) {
        try {
            String[] parts = hm.split(":");
            // A missing colon or non-digit parts throw RuntimeExceptions and give 0; "10:59" plus
            // 1 sets minute 60, which the lenient Calendar rolls to 11:00.
            return atTime(day, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) + extraMinutes);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long atTime(Calendar day, int hour, int minute) {
        // Works on a clone so the caller's Calendar is never changed.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** childId -> color del peque. */
    public static Map<String, Integer> childColors(JSONObject payload) {
        Map<String, Integer> map = new HashMap<>();
        if (payload == null) return map;
        JSONArray children = payload.optJSONArray("children");
        if (children == null) return map;
        for (int i = 0; i < children.length(); i++) {
            JSONObject c = children.optJSONObject(i);
            if (c == null) continue;
            // Entries missing "id" or "color" are skipped.
            String id = c.optString("id", null);
            String color = c.optString("color", null);
            if (id != null && color != null) {
                try {
                    // Unrecognised colour strings make parseColor throw and are skipped; with
                    // duplicate ids the last valid colour wins.
                    map.put(id, Color.parseColor(color));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return map;
    }

    /** "Hoy" / "Mañana" / "N días". */
    public static String countdownText(Context ctx, int daysUntil) {
        // Zero or negative counts both read as today.
        if (daysUntil <= 0) return ctx.getString(R.string.widget_today);
        if (daysUntil == 1) return ctx.getString(R.string.widget_tomorrow);
        // For example 5 gives "5" plus a space and the localised suffix.
        return daysUntil + " " + ctx.getString(R.string.widget_days_suffix);
    }

    public static int uncheckedCount(JSONArray backpack) {
        int n = 0;
        for (int i = 0; i < backpack.length(); i++) {
            JSONObject item = backpack.optJSONObject(i);
            // Items without "checked" count as still to pack.
            if (item != null && !item.optBoolean("checked", false)) n++;
        }
        return n;
    }

    private static String ymd(Calendar c) {
        // Calendar months are 0-based, hence +1; fixed-width zero padding keeps string comparison
        // of dates chronological.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
