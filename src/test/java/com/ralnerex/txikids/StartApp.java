/*
 * The app's start, as a phone would run it, under Robolectric (README: mvn -q test -Dtest=StartApp,
 * optionally -Dpayload=file.json). It is not a test: Surefire's default pattern leaves it out.
 */
package com.ralnerex.txikids;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric supplies the Android framework and its shadows on the JVM, so activities, widgets
 * and alarms run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * One application instance serves both the widget manager and the alarm lookup below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so anything its onCreate
        // registers exists before the plug-in call further down.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DebugWidgetActivity debug = Robolectric.buildActivity(DebugWidgetActivity.class).setup().get();
        // When the payload property names a file, its UTF-8 text replaces the generated data in
        // the debug editor; either branch ends in the same Publish click.
        String file = System.getProperty("payload");
        if (file != null) {
            EditText editor = (EditText) Fixtures.find(debug.getWindow().getDecorView(), v -> v instanceof EditText);
            editor.setText(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        } else {
            Fixtures.button(debug, "Generate").performClick();
        }
        Fixtures.button(debug, "Publish").performClick();

        // Each createWidget returns a widget id, which getViewFor later uses to fetch the view
        // that provider rendered.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int agenda = widgets.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        int mochila = widgets.createWidget(MochilaWidgetProvider.class, R.layout.widget_mochila);
        int proximos = widgets.createWidget(ProximosWidgetProvider.class, R.layout.widget_proximos);
        int compacto = widgets.createWidget(CompactoWidgetProvider.class, R.layout.widget_compacto);

        // A fresh call starts unresolved, so the printed flag shows whether refresh called
        // resolve() on it.
        PluginCall call = new PluginCall();
        main.callPluginMethod("WidgetRefresh", "refresh", call);
        System.out.println("WidgetRefresh.refresh resolved: " + call.isResolved());

        // Passing a null service marks a widget without a list, so its whole view is printed as
        // one line.
        print("Agenda", widgets.getViewFor(agenda), AgendaRemoteViewsService.class);
        print("Mochila", widgets.getViewFor(mochila), MochilaRemoteViewsService.class);
        print("Próximos", widgets.getViewFor(proximos), ProximosRemoteViewsService.class);
        print("Compacto", widgets.getViewFor(compacto), null);

        // The earliest scheduled alarm's trigger time is printed as a Date in the JVM's default
        // time zone.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("Next refresh alarm: "
                + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
    }

    /**
     * For list widgets, prints the header texts, then one indented line per row, and falls back to
     * the empty view's text when there are no rows.
     */
    private void print(String name, View widget, Class<? extends RemoteViewsService> service) {
        View header = service == null ? widget : widget.findViewById(R.id.widget_header);
        System.out.println("[" + name + "] " + String.join(" | ", texts(header, new ArrayList<>())));
        if (service == null) return;
        // Rows come from the RemoteViews that Fixtures builds for the given service class, in the
        // order the list returns them.
        List<RemoteViews> rows = Fixtures.rows(service);
        for (RemoteViews row : rows) {
            System.out.println("    " + String.join(" | ", texts(Fixtures.show(row), new ArrayList<>())));
        }
        // With zero rows, the widget_empty view's text stands in, so an empty list still prints
        // one line.
        if (rows.isEmpty()) {
            System.out.println("    " + ((TextView) widget.findViewById(R.id.widget_empty)).getText());
        }
    }

    /** The texts that a person sees, in layout order. */
    private static List<String> texts(View view, List<String> out) {
        // A hidden or gone view returns before its children are visited, so none of the texts
        // under it are collected.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty TextViews are skipped; for example, a visible group holding "Lunes" and "" yields
        // just ["Lunes"].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in index order, which gives layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        // The caller's list is filled and returned, so each call starts from a new ArrayList.
        return out;
    }
}
