/*
 * Helpers that let the tests drive the widget code the way the launcher and the web layer do.
 * pinNoon shifts the default time zone so that local time reads 12:00:30, and day, at and json
 * then turn relative names into dates of that pinned day. store writes a payload where the widget
 * code reads it. rows, show and tap build a list's rows from its service, inflate them and click
 * them inside a laid-out ListView, and opened checks what a tap started. pinNoon must run before
 * day, at or json, since they read the default zone.
 */
package com.ralnerex.txikids;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import com.ralnerex.txikids.debug.DebugWidgetActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a pinned clock, payloads, widget rows and taps as the host makes them. */
final class Fixtures {
    /**
     * At 12:00:30 this gives cutoff 24, so the backpack stays on today. Child c2's colour cannot
     * be parsed. Today has one of two items checked and two agenda entries, the second running
     * until 13:00. The upcoming list holds one entry already over, one running today and a
     * birthday three days out.
     */
    static final String PAYLOAD = "{'cutoffHour': 24,"
            + " 'children': [{'id': 'c1', 'color': '#FF0000'}, {'id': 'c2', 'color': 'nope'}],"
            + " 'days': [{'date': 'TODAY',"
            + "   'backpack': [{'itemKey': 'k1', 'childId': 'c1', 'label': 'Flauta', 'source': 'schedule'},"
            + "                {'itemKey': 'k2', 'label': 'Agua', 'source': 'routine', 'checked': true}],"
            + "   'agenda': [{'time': '10:00', 'endTime': '11:00', 'label': 'Mates', 'childId': 'c1'},"
            + "              {'time': '11:30', 'endTime': '13:00', 'label': 'Música', 'deepLink': 'app://musica'}]},"
            + "  {'date': 'TOMORROW', 'backpack': [{'itemKey': 'k3', 'label': 'Chándal'}],"
            + "   'agenda': [{'time': '09:00', 'label': 'Piscina'}]}],"
            + " 'upcoming': [{'label': 'Viejo', 'date': 'YESTERDAY'},"
            + "   {'kind': 'event', 'label': 'Teatro', 'date': 'TODAY', 'time': '11:00', 'endTime': '13:00',"
            + "    'color': '#00FF00', 'deepLink': 'app://teatro'},"
            + "   {'kind': 'birthday', 'label': 'Ane', 'date': 'IN3', 'turningAge': 7}]}";

    private Fixtures() {}

    /** Sets the local clock to 12:00:30 today, so that a payload's times mean the same at any hour. */
    static void pinNoon() {
        long sinceMidnightUtc = System.currentTimeMillis() % (24 * 3600_000L);
        // Example: at 15:00:00 UTC the offset is 12:00:30 − 15:00:00 = −2:59:30, so local time
        // reads 12:00:30 on the UTC date; the offset always lies between −11:59:30 and +12:00:30,
        // so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L + 30_000 - sinceMidnightUtc), "noon"));
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Locale.US keeps the digits ASCII whatever the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Today's local time at hour:minute, in milliseconds. */
    static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // at(24, 0) is also valid: Calendar is lenient by default and rolls it over to the next
        // day's midnight.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** JSON written with single quotes, with TODAY, TOMORROW, YESTERDAY and IN3 as dates. */
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"').replace("YESTERDAY", day(-1))
                .replace("TODAY", day(0)).replace("TOMORROW", day(1)).replace("IN3", day(3)));
    }

    /** Stores the payload as the web layer does. */
    static void store(String text) throws Exception {
        // commit writes synchronously, so code that reads right after sees the new payload.
        prefs().edit().putString("txikids.widget.payload", json(text).toString()).commit();
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** The rows that a widget list's factory gives after a reload. */
    static List<RemoteViews> rows(Class<? extends RemoteViewsService> service) {
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(service).onGetViewFactory(new Intent());
        // onCreate then onDataSetChanged, so getCount and getViewAt read the loaded payload.
        factory.onCreate();
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i));
        return rows;
    }

    static View show(RemoteViews row) {
        return row.apply(RuntimeEnvironment.getApplication(), null);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps a view of a row as the host does: the row sits in the widget's list, and its fill-in is
     * merged into the list's template.
     */
    static void tap(View widget, RemoteViews row, int viewId) {
        ListView list = widget.findViewById(R.id.widget_list);
        // Marks the row as a list child, as the host does, so its fill-in intents are wired
        // against the list's template.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View item = row.apply(RuntimeEnvironment.getApplication(), list);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 1; }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return item; }
        });
        // ListView adds its child views only during layout, so without this getChildAt(0) would be
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 1000);
        View target = list.getChildAt(0).findViewById(viewId);
        // A fill-in on the row's root fires through the list's item click, where the template
        // sits; one on an inner view fires through that view's own click.
        if (target == list.getChildAt(0)) list.performItemClick(target, 0, 0);
        else target.performClick();
        // Delivers the broadcast and whatever it posts before the test reads results.
        idle();
    }

    static View button(DebugWidgetActivity activity, String label) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof Button
                && label.equals(((Button) v).getText().toString()));
    }

    static View find(View view, Predicate<View> match) {
        // Depth-first, parent before children, returning the first match or null.
        if (match.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address of the activity that the last tap opened, checked to be MainActivity's VIEW. */
    static String opened() {
        // Takes the next started activity off the queue, so each call checks one tap; if nothing
        // was started, the check throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
                || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not MainActivity's VIEW: " + intent);
        }
        return intent.getDataString();
    }
}
