/*
 * Unit tests of the rules the jobs rest on, mostly the static methods of WidgetPayloadStore called
 * directly with small payloads. Each test pins the clock at 12:00:30 first, so every time below
 * counts from there. Two tests go through components instead: MochilaCheckReceiver given intents
 * built by hand, and the debug screen given JSON it cannot parse.
 */
package com.ralnerex.txikids;

import static com.ralnerex.txikids.Fixtures.*;
import static com.ralnerex.txikids.widget.WidgetPayloadStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ralnerex.txikids.debug.DebugWidgetActivity;
import com.ralnerex.txikids.widget.MochilaCheckReceiver;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on; the clock stands at 12:00:30. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        pinNoon();
    }

    private static JSONArray agenda(String items) throws Exception {
        // Wraps the entries in an object so json can replace the quotes and dates, then takes the
        // array back out.
        return json("{'a': [" + items + "]}").getJSONArray("a");
    }

    @Test
    public void backpackMovesToTomorrowFromTheCutoffHour() throws Exception {
        // At 12:00:30 the hour 12 has reached cutoff 12, so the backpack moves to tomorrow; cutoff
        // 13 keeps today, and with no payload it stays today.
        assertEquals(day(1), targetDate(json("{'cutoffHour': 12}")));
        assertTrue(targetIsTomorrow(json("{'cutoffHour': 12}")));
        assertEquals(day(0), targetDate(json("{'cutoffHour': 13}")));
        assertEquals(day(0), targetDate(null));
    }

    @Test
    public void hidingPastKeepsUntimedAndUnfinishedActivities() throws Exception {
        JSONArray items = agenda("{'label': 'untimed'}, {'time': '11:00'}, {'time': '11:00', 'endTime': '12:00'},"
                + " {'time': '10:00', 'endTime': '11:59'}, {'time': '13:00'}");
        // Without hiding, the same array comes back, not a copy.
        assertSame(items, filterAgenda(items, false));
        // Kept: the untimed entry, 11:00–12:00, since its end minute is the current minute, and
        // 13:00. Dropped: 11:00 with no end, since it started in an earlier minute, and
        // 10:00–11:59.
        JSONArray kept = filterAgenda(items, true);
        assertEquals(3, kept.length());
        assertEquals("untimed", kept.getJSONObject(0).getString("label"));
        assertEquals("12:00", kept.getJSONObject(1).getString("endTime"));
        assertEquals("13:00", kept.getJSONObject(2).getString("time"));
    }

    @Test
    public void agendaShowsTomorrowOnlyWhenTodayHadItemsAllFinished() throws Exception {
        String days = "{'days': [{'date': 'TODAY', 'agenda': [%s]},"
                + " {'date': 'TOMORROW', 'agenda': [{'time': '09:00', 'label': 'Piscina'}]}]}";
        JSONObject finished = json(String.format(days, "{'time': '09:00', 'endTime': '10:00'}"));
        // Today's only entry ended at 10:00, so hiding the past moves the agenda to tomorrow.
        // Without hiding, with an untimed entry left, or with an empty today, it stays today.
        assertEquals(day(1), agendaTargetDate(finished, true));
        assertEquals("Piscina", agendaItemsToShow(finished, true).getJSONObject(0).getString("label"));
        assertEquals(day(0), agendaTargetDate(finished, false));
        assertEquals(day(0), agendaTargetDate(json(String.format(days, "{'time': '09:00'}, {'label': 'x'}")), true));
        assertEquals(day(0), agendaTargetDate(json(String.format(days, "")), true));
    }

    @Test
    public void happeningNowIncludesTheStartAndExcludesTheEnd() throws Exception {
        JSONArray items = agenda("{'time': '12:00', 'endTime': '12:01'}, {'time': '11:00', 'endTime': '12:00'},"
                + " {'time': '12:01', 'endTime': '13:00'}, {'time': '11:00'}");
        // 12:00–12:01 runs at 12:00:30. 11:00–12:00 does not, because the end is excluded. 12:01
        // has not started, and an entry with no end never counts.
        assertTrue(isHappeningNow(items.getJSONObject(0)));
        assertFalse(isHappeningNow(items.getJSONObject(1)));
        assertFalse(isHappeningNow(items.getJSONObject(2)));
        assertFalse(isHappeningNow(items.getJSONObject(3)));
    }

    @Test
    public void upcomingDropsWhatIsOverAndCountsDaysToTheStart() throws Exception {
        JSONArray up = upcoming(json("{'upcoming': [{'date': 'YESTERDAY'},"
                + " {'date': 'YESTERDAY', 'endDate': 'TOMORROW'}, {'date': 'IN3'}]}"));
        // The entry from yesterday with no end is dropped. The one from yesterday to tomorrow
        // stays, with daysUntil 0 rather than −1.
        assertEquals(2, up.length());
        assertEquals(0, up.getJSONObject(0).getInt("daysUntil"));
        assertEquals(3, up.getJSONObject(1).getInt("daysUntil"));
    }

    @Test
    public void nextChangeIsTheEarliestFutureCandidate() throws Exception {
        JSONObject payload = json("{'cutoffHour': 18, 'days': [{'date': 'TODAY', 'agenda': ["
                + "{'time': '14:00', 'endTime': '15:00'}, {'time': '16:00'}, {'time': 'bad'}]},"
                + " {'date': 'TOMORROW', 'agenda': [{'time': '00:30'}]}]}");
        // Rows are now and expected change as hour, minute, hour, minute. A start counts at its
        // minute. An end counts a minute later: 15:00 gives 15:01. A start-only entry at 16:00
        // gives 16:01 once reached. Then come cutoff 18 and midnight, written 24:00. Tomorrow's
        // 00:30 and the unreadable time never win.
        long[][] expected = {{12, 0, 14, 0}, {14, 30, 15, 1}, {15, 30, 16, 0}, {16, 0, 16, 1},
                {17, 0, 18, 0}, {19, 0, 24, 0}};
        for (long[] row : expected) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(at((int) row[0], (int) row[1]));
            // The row's own time is the failure message, so a failing row names itself.
            assertEquals(row[0] + ":" + row[1], at((int) row[2], (int) row[3]), nextChangeMillis(payload, now));
        }
    }

    @Test
    public void pendingActionsKeepOneEntryAnItemWithTheLatestLast() throws Exception {
        // The stored queue starts out as text that is not JSON; appending still works and starts a
        // new queue.
        prefs().edit().putString("txikids.widget.pendingActions", "not json").commit();
        appendPendingAction(app, "a", true);
        appendPendingAction(app, "b", true);
        appendPendingAction(app, "a", false);
        JSONArray queue = new JSONArray(prefs().getString("txikids.widget.pendingActions", null));
        // Re-adding a moves it behind b and replaces its state, so the queue stays at one entry
        // per item.
        assertEquals(2, queue.length());
        assertEquals("b", queue.getJSONObject(0).getString("itemKey"));
        assertEquals("a", queue.getJSONObject(1).getString("itemKey"));
        assertFalse(queue.getJSONObject(1).getBoolean("checked"));
    }

    @Test
    public void checkAppliesToTheItemOnEveryDay() throws Exception {
        JSONObject payload = json("{'days': [{'backpack': [{'itemKey': 'k'}, {'itemKey': 'other'}]},"
                + " {'backpack': [{'itemKey': 'k', 'checked': true}]}]}");
        assertTrue(applyCheckToPayload(payload, "k", false));
        JSONArray days = payload.getJSONArray("days");
        assertFalse(days.getJSONObject(0).getJSONArray("backpack").getJSONObject(0).getBoolean("checked"));
        assertFalse(days.getJSONObject(1).getJSONArray("backpack").getJSONObject(0).getBoolean("checked"));
        // The other item gets no checked key at all. An unknown key and a null payload both report
        // false.
        assertFalse(days.getJSONObject(0).getJSONArray("backpack").getJSONObject(1).has("checked"));
        assertFalse(applyCheckToPayload(payload, "missing", true));
        assertFalse(applyCheckToPayload(null, "k", true));
    }

    @Test
    public void childColoursSkipWhatCannotBeRead() throws Exception {
        Map<String, Integer> colors = childColors(json(Fixtures.PAYLOAD));
        // #FF0000 reads as opaque red, 0xFFFF0000; the unreadable nope is left out, so callers get
        // no colour for c2.
        assertEquals(Integer.valueOf(0xFFFF0000), colors.get("c1"));
        assertFalse(colors.containsKey("c2"));
    }

    @Test
    public void countdownSaysTodayTomorrowOrDays() {
        // A negative count shows as today too.
        assertEquals("Hoy", countdownText(app, -1));
        assertEquals("Hoy", countdownText(app, 0));
        assertEquals("Mañana", countdownText(app, 1));
        assertEquals("5 días", countdownText(app, 5));
    }

    @Test
    public void receiverTakesOpenThenToggleThenItem() throws Exception {
        store(Fixtures.PAYLOAD);
        String before = prefs().getString("txikids.widget.payload", null);
        Intent all = new Intent().putExtra(MochilaCheckReceiver.EXTRA_OPEN, true)
                .putExtra(MochilaCheckReceiver.EXTRA_AGENDA_TOGGLE, true)
                .putExtra(MochilaCheckReceiver.EXTRA_ITEM_KEY, "k1");
        // With open, toggle and item all present, only open is handled: an activity starts and the
        // hide-past setting does not change.
        new MochilaCheckReceiver().onReceive(app, all);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertFalse(isAgendaHidePast(app));

        all.removeExtra(MochilaCheckReceiver.EXTRA_OPEN);
        // Without open, the toggle is handled. The last call has EXTRA_CHECKED but no item key,
        // and nothing changes. After the three calls, the payload is unchanged and no pending
        // queue exists.
        new MochilaCheckReceiver().onReceive(app, all);
        assertTrue(isAgendaHidePast(app));
        new MochilaCheckReceiver().onReceive(app, new Intent().putExtra(MochilaCheckReceiver.EXTRA_CHECKED, true));
        assertEquals(before, prefs().getString("txikids.widget.payload", null));
        assertNull(prefs().getString("txikids.widget.pendingActions", null));
    }

    @Test
    public void publishingBadJsonStoresNothing() {
        DebugWidgetActivity debug = Robolectric.buildActivity(DebugWidgetActivity.class).setup().get();
        ((EditText) find(debug.getWindow().getDecorView(), v -> v instanceof EditText)).setText("{bad");
        button(debug, "Publish").performClick();
        // The error shows as a toast, and the stored payload stays absent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertNull(prefs().getString("txikids.widget.payload", null));
    }
}
