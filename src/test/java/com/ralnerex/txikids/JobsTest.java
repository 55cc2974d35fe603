/*
 * End-to-end tests, one for each job of the native code, each started the way the system or the
 * web layer starts it: app launch, a refresh call through the bridge, the clock alarm, widget
 * placement, taps and the debug screen. Every test pins the clock at 12:00:30 first, so the times
 * in Fixtures.PAYLOAD put some activities in the past and some running. Widgets are placed through
 * the shadow widget manager, and each placed view keeps showing later updates. Alarms are read
 * from the shadow alarm manager.
 */
package com.ralnerex.txikids;

import static com.ralnerex.txikids.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getcapacitor.PluginCall;
import com.ralnerex.txikids.debug.DebugWidgetActivity;
import com.ralnerex.txikids.widget.AgendaRemoteViewsService;
import com.ralnerex.txikids.widget.AgendaWidgetProvider;
import com.ralnerex.txikids.widget.CompactoWidgetProvider;
import com.ralnerex.txikids.widget.MochilaRemoteViewsService;
import com.ralnerex.txikids.widget.MochilaWidgetProvider;
import com.ralnerex.txikids.widget.ProximosRemoteViewsService;
import com.ralnerex.txikids.widget.ProximosWidgetProvider;
import com.ralnerex.txikids.widget.WidgetPayloadStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the native part, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The address that headers, the compact widget and rows without a deep link all open.
     */
    private static final String CALENDAR = "https://family-calendar.example/calendar";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Must come first, before any payload date or time is built.
        pinNoon();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private View place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // The returned view belongs to the shadow, which redraws it on later updates to that id,
        // so tests can read it after a refresh.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private static int drawable(View view, int id) {
        // The resource the image was created from, which shows the state an icon stands for.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int color(View view, int id) {
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    private static PluginCall refreshFromWebLayer(MainActivity main) {
        PluginCall call = new PluginCall();
        // Goes through the bridge as the web layer does, so the call resolves only with the plugin
        // found under that name.
        main.callPluginMethod("WidgetRefresh", "refresh", call);
        return call;
    }

    @Test
    public void appStartCreatesTheRefreshPlugin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must point at MainActivity, which registers the plugin in
        // onCreate before the bridge starts.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(refreshFromWebLayer(main).isResolved());
    }

    @Test
    public void webLayerRefreshRepaintsEveryWidgetAndSchedulesTheClock() throws Exception {
        // The activity is built before any widget exists, so the refresh has to find every
        // instance placed afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View agenda = place(AgendaWidgetProvider.class, R.layout.widget_agenda);
        View mochila = place(MochilaWidgetProvider.class, R.layout.widget_mochila);
        place(ProximosWidgetProvider.class, R.layout.widget_proximos);
        View compacto = place(CompactoWidgetProvider.class, R.layout.widget_compacto);
        store(PAYLOAD);

        // The numbers trace the payload: agenda 2 for Mates and Música; mochila 1/2 for Agua
        // checked and Flauta not; compact Teatro, since Viejo ended yesterday.
        assertTrue(refreshFromWebLayer(main).isResolved());
        assertEquals("2", text(agenda, R.id.widget_count));
        assertEquals("1/2", text(mochila, R.id.widget_progress));
        assertEquals("Teatro", text(compacto, R.id.widget_compacto_next_label));
        // Música and Teatro both end at 13:00, and a change comes a minute after an end, so the
        // earliest change after 12:00:30 is 13:01; cutoff 24 lies later.
        assertEquals(at(13, 1), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void clockAlarmRepaintsAndReschedulesUntilNoWidgetIsLeft() throws Exception {
        int id = widgets.createWidget(MochilaWidgetProvider.class, R.layout.widget_mochila);
        // With nothing stored, placing the widget already schedules the first alarm, at 18:00.
        assertEquals(at(18, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
        store(PAYLOAD);

        // Firing the alarm's PendingIntent directly stands in for the alarm going off; idle
        // delivers it.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals("1/2", text(widgets.getViewFor(id), R.id.widget_progress));
        assertEquals(at(13, 1), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Rebinding the only id to a provider that does not exist leaves no Mochila widget, so the
        // next firing schedules nothing.
        widgets.bindAppWidgetId(id, new ComponentName(app, "removed.Widget"));
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void agendaWidgetShowsTodayWithTheRunningActivityHighlighted() throws Exception {
        store(PAYLOAD);
        View widget = place(AgendaWidgetProvider.class, R.layout.widget_agenda);
        assertEquals("Agenda de hoy", text(widget, R.id.widget_title));
        assertEquals("2", text(widget, R.id.widget_count));
        // The plain eye means finished activities are still shown.
        assertEquals(R.drawable.ic_widget_eye, drawable(widget, R.id.widget_agenda_toggle));

        List<RemoteViews> rows = rows(AgendaRemoteViewsService.class);
        View first = show(rows.get(0));
        assertEquals("10:00", text(first, R.id.widget_item_time));
        assertEquals("Mates", text(first, R.id.widget_item_label));
        // Mates belongs to c1, whose colour #FF0000 is opaque red.
        assertEquals(Color.RED, color(first, R.id.widget_item_color));
        assertEquals(View.GONE, first.findViewById(R.id.widget_item_now).getVisibility());
        View running = show(rows.get(1));
        // Música runs 11:30–13:00, so at 12:00:30 it gets the end-time label and a highlighted
        // background; Mates ended at 11:00 and gets neither.
        assertEquals(View.VISIBLE, running.findViewById(R.id.widget_item_now).getVisibility());
        assertEquals("Termina a las 13:00", text(running, R.id.widget_item_now));
        assertNotNull(running.getBackground());
    }

    @Test
    public void agendaEyeHidesFinishedActivities() throws Exception {
        store(PAYLOAD);
        View widget = place(AgendaWidgetProvider.class, R.layout.widget_agenda);
        // The toggle's click goes through a broadcast, so idle must run before reading the redrawn
        // widget.
        widget.findViewById(R.id.widget_agenda_toggle).performClick();
        idle();

        // Mates ended at 11:00, so hiding the past leaves only Música, and the icon changes to the
        // crossed eye.
        assertEquals("1", text(widget, R.id.widget_count));
        assertEquals(R.drawable.ic_widget_eye_off, drawable(widget, R.id.widget_agenda_toggle));
        List<RemoteViews> rows = rows(AgendaRemoteViewsService.class);
        assertEquals(1, rows.size());
        assertEquals("Música", text(show(rows.get(0)), R.id.widget_item_label));
    }

    @Test
    public void mochilaWidgetShowsTheTargetDaysBackpack() throws Exception {
        View widget = place(MochilaWidgetProvider.class, R.layout.widget_mochila);
        // Before any payload the empty view shows the stale text, not the empty text.
        assertEquals(app.getString(R.string.widget_stale), text(widget, R.id.widget_empty));

        store(PAYLOAD);
        MochilaWidgetProvider.refreshAll(app);
        // Cutoff 24 is past noon, so the backpack shown is today's.
        assertEquals("Hoy", text(widget, R.id.widget_subtitle));
        assertEquals("1/2", text(widget, R.id.widget_progress));
        List<RemoteViews> rows = rows(MochilaRemoteViewsService.class);
        View first = show(rows.get(0));
        assertEquals("Flauta", text(first, R.id.widget_item_label));
        assertEquals("schedule", text(first, R.id.widget_item_source));
        assertEquals(R.drawable.widget_check_off, drawable(first, R.id.widget_item_check));
        assertEquals(Color.RED, color(first, R.id.widget_item_color));
        assertEquals(R.drawable.widget_check_on, drawable(show(rows.get(1)), R.id.widget_item_check));

        // Cutoff 0 moves the backpack to tomorrow. The second replace adds a bare number 3 after
        // Chándal in tomorrow's backpack, and the progress then reads 0/2.
        store(PAYLOAD.replace("'cutoffHour': 24", "'cutoffHour': 0").replace("'Chándal'}", "'Chándal'}, 3"));
        MochilaWidgetProvider.refreshAll(app);
        assertEquals("Mañana", text(widget, R.id.widget_subtitle));
        assertEquals("0/2", text(widget, R.id.widget_progress));

        store("{'days': []}");
        MochilaWidgetProvider.refreshAll(app);
        // With no days at all the progress is blank and the empty view switches from the stale
        // text to the empty text.
        assertEquals("", text(widget, R.id.widget_progress));
        assertEquals(app.getString(R.string.widget_empty), text(widget, R.id.widget_empty));
    }

    @Test
    public void mochilaCheckTapStoresQueuesAndRedraws() throws Exception {
        store(PAYLOAD);
        View mochila = place(MochilaWidgetProvider.class, R.layout.widget_mochila);
        View compacto = place(CompactoWidgetProvider.class, R.layout.widget_compacto);

        // A tap on the check toggles Flauta. The stored payload gets checked true, Mochila shows
        // 2/2, and the compact widget, redrawn too, counts 0 unchecked.
        tap(mochila, rows(MochilaRemoteViewsService.class).get(0), R.id.widget_item_check);
        assertTrue(WidgetPayloadStore.read(app).toString().contains("{\"itemKey\":\"k1\",\"childId\":\"c1\","
                + "\"label\":\"Flauta\",\"source\":\"schedule\",\"checked\":true}"));
        assertEquals("2/2", text(mochila, R.id.widget_progress));
        assertEquals("0", text(compacto, R.id.widget_compacto_mochila));

        tap(mochila, rows(MochilaRemoteViewsService.class).get(0), R.id.widget_item_check);
        assertEquals("1/2", text(mochila, R.id.widget_progress));
        // The second tap unchecks Flauta again; the queue then holds one entry for k1 with the
        // latest state, not one entry per tap.
        JSONArray pending = new JSONArray(prefs().getString("txikids.widget.pendingActions", null));
        assertEquals(1, pending.length());
        assertEquals("k1", pending.getJSONObject(0).getString("itemKey"));
        assertFalse(pending.getJSONObject(0).getBoolean("checked"));

        // Android 11 takes the branch without FLAG_MUTABLE; a widget placed after this has
        // templates built that way, and the tap must still merge its fill-in.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        View onAndroid11 = place(MochilaWidgetProvider.class, R.layout.widget_mochila);
        tap(onAndroid11, rows(MochilaRemoteViewsService.class).get(0), R.id.widget_item_check);
        assertEquals("2/2", text(onAndroid11, R.id.widget_progress));
    }

    @Test
    public void widgetTapsOpenTheApp() throws Exception {
        store(PAYLOAD);
        View agenda = place(AgendaWidgetProvider.class, R.layout.widget_agenda);
        View mochila = place(MochilaWidgetProvider.class, R.layout.widget_mochila);
        View proximos = place(ProximosWidgetProvider.class, R.layout.widget_proximos);
        View compacto = place(CompactoWidgetProvider.class, R.layout.widget_compacto);

        // Headers use a fixed open-app intent. The compact widget has no header, so its whole root
        // opens the app.
        for (View widget : new View[] {agenda, mochila, proximos}) {
            widget.findViewById(R.id.widget_header).performClick();
            assertEquals(CALENDAR, opened());
        }
        compacto.findViewById(R.id.widget_root).performClick();
        assertEquals(CALENDAR, opened());

        List<RemoteViews> agendaRows = rows(AgendaRemoteViewsService.class);
        // Rows use fill-ins on the shared template. Mates has no deep link, so it opens the
        // calendar; Música and Teatro open their own links.
        tap(agenda, agendaRows.get(0), R.id.widget_item_root);
        assertEquals(CALENDAR, opened());
        tap(agenda, agendaRows.get(1), R.id.widget_item_root);
        assertEquals("app://musica", opened());
        tap(proximos, rows(ProximosRemoteViewsService.class).get(0), R.id.widget_item_root);
        assertEquals("app://teatro", opened());
        // Tapping Flauta's label rather than its check opens the app instead of toggling.
        tap(mochila, rows(MochilaRemoteViewsService.class).get(0), R.id.widget_item_label);
        assertEquals(CALENDAR, opened());

        // The same row taps on Android 11, against widgets placed after the switch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        tap(place(AgendaWidgetProvider.class, R.layout.widget_agenda), agendaRows.get(1), R.id.widget_item_root);
        assertEquals("app://musica", opened());
        tap(place(ProximosWidgetProvider.class, R.layout.widget_proximos),
                rows(ProximosRemoteViewsService.class).get(0), R.id.widget_item_root);
        assertEquals("app://teatro", opened());
    }

    @Test
    public void proximosWidgetListsWhatIsNotOverWithCountdowns() throws Exception {
        store(PAYLOAD);
        place(ProximosWidgetProvider.class, R.layout.widget_proximos);
        List<RemoteViews> rows = rows(ProximosRemoteViewsService.class);
        // Viejo started yesterday and has no end date, so only Teatro and Ane remain.
        assertEquals(2, rows.size());

        View event = show(rows.get(0));
        assertEquals("Teatro", text(event, R.id.widget_item_label));
        assertEquals(day(0) + " · 11:00", text(event, R.id.widget_item_date));
        assertEquals("Hoy", text(event, R.id.widget_item_countdown));
        assertEquals(Color.GREEN, color(event, R.id.widget_item_color));
        // Teatro runs 11:00–13:00, so at 12:00:30 its countdown says Hoy and the end-time label is
        // visible.
        assertEquals("Termina a las 13:00", text(event, R.id.widget_item_now));
        assertEquals(View.VISIBLE, event.findViewById(R.id.widget_item_now).getVisibility());

        View birthday = show(rows.get(1));
        assertEquals("🎂 Ane", text(birthday, R.id.widget_item_label));
        // Birthdays get a cake before the label and the age they turn after the date, in place of
        // a time.
        assertEquals(day(3) + " · 7", text(birthday, R.id.widget_item_date));
        assertEquals("3 días", text(birthday, R.id.widget_item_countdown));
        assertEquals(View.GONE, birthday.findViewById(R.id.widget_item_now).getVisibility());
    }

    @Test
    public void compactoWidgetShowsUncheckedItemsAndTheNextEntry() throws Exception {
        store(PAYLOAD);
        View widget = place(CompactoWidgetProvider.class, R.layout.widget_compacto);
        // Only Flauta is unchecked in today's backpack.
        assertEquals("1", text(widget, R.id.widget_compacto_mochila));
        assertEquals("Teatro", text(widget, R.id.widget_compacto_next_label));
        assertEquals("Hoy", text(widget, R.id.widget_compacto_next_when));

        store("{'upcoming': []}");
        CompactoWidgetProvider.refreshAll(app);
        assertEquals("0", text(widget, R.id.widget_compacto_mochila));
        // With no days and no upcoming entries, the count is 0 and the fixed empty label replaces
        // the next entry.
        assertEquals("Nada próximo", text(widget, R.id.widget_compacto_next_label));
        assertEquals("", text(widget, R.id.widget_compacto_next_when));
    }

    @Test
    public void debugScreenGeneratesPublishesAndEditsThePayload() throws Exception {
        DebugWidgetActivity debug = Robolectric.buildActivity(DebugWidgetActivity.class).setup().get();
        View root = debug.getWindow().getDecorView();
        EditText editor = (EditText) find(root, v -> v instanceof EditText);
        ((SeekBar) find(root, v -> v instanceof SeekBar)).setProgress(5);
        button(debug, "Generate").performClick();
        JSONObject generated = new JSONObject(editor.getText().toString());
        assertEquals(5, generated.getInt("cutoffHour"));
        assertEquals(day(0), generated.getJSONArray("days").getJSONObject(0).getString("date"));
        assertEquals(day(1), generated.getJSONArray("days").getJSONObject(1).getString("date"));

        button(debug, "Publish").performClick();
        assertEquals(editor.getText().toString(), prefs().getString("txikids.widget.payload", null));
        // The item rows sit in the eighth child of the Add Item button's grandparent; Generate
        // made four.
        LinearLayout items = (LinearLayout) ((ViewGroup) button(debug, "Add Item").getParent().getParent())
                .getChildAt(7);
        assertEquals(4, items.getChildCount());
        button(debug, "Add Item").performClick();
        button(debug, "Check All").performClick();
        // All five rows, including the one just added, are checked.
        for (int i = 0; i < 5; i++) {
            assertTrue(((CheckBox) ((ViewGroup) items.getChildAt(i)).getChildAt(0)).isChecked());
        }
        button(debug, "Uncheck All").performClick();
        assertFalse(((CheckBox) ((ViewGroup) items.getChildAt(4)).getChildAt(0)).isChecked());

        DebugWidgetActivity reopened = Robolectric.buildActivity(DebugWidgetActivity.class).setup().get();
        View again = reopened.getWindow().getDecorView();
        // A new screen loads the stored payload into the editor with two-space indents and shows
        // its cutoff 5.
        assertEquals(generated.toString(2), ((EditText) find(again, v -> v instanceof EditText)).getText().toString());
        assertNotNull(find(again, v -> v instanceof TextView && "5".equals(((TextView) v).getText().toString())));

        button(reopened, "Clear").performClick();
        // Clear removes the stored payload from the preferences.
        assertNull(prefs().getString("txikids.widget.payload", null));
    }
}
