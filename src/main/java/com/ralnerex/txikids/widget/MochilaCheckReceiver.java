/*
 * Receives every widget tap sent through the row templates and the agenda eye, and picks a branch
 * from the extras in a fixed order. An open flag wins, then the agenda toggle, then a checklist
 * item key; a broadcast with none of them changes nothing. A checklist tap writes the new state
 * into the stored payload when it can, always queues a pending action, then redraws the Mochila
 * and Compacto widgets. Every sender uses ACTION_TOGGLE, so the extras alone decide the branch.
 */
package com.ralnerex.txikids.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnerex.txikids.MainActivity;
import com.ralnerex.txikids.R;

import org.json.JSONObject;

/**
 * Handles taps inside the widgets:
 *
 * - {@link #EXTRA_OPEN}: open the app at the deep link carried in
 *   {@link #EXTRA_URL}, or the calendar when there is none.
 * - {@link #EXTRA_AGENDA_TOGGLE}: flip the agenda widget's shared "hide
 *   already-happened events" preference, then redraw every agenda widget.
 * - {@link #EXTRA_ITEM_KEY}: flip one checklist line. The new check state is
 *   persisted into the shared payload snapshot immediately, and a pending
 *   action is appended for the app to pick up later.
 */
public class MochilaCheckReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE = "com.ralnerex.txikids.widget.TOGGLE";
    public static final String EXTRA_ITEM_KEY = "itemKey";
    public static final String EXTRA_CHECKED = "checked";
    public static final String EXTRA_OPEN = "open";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_AGENDA_TOGGLE = "agendaToggle";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first because agenda and Próximos rows arrive with the same action as checklist
        // toggles and differ only by this flag.
        if (intent.getBooleanExtra(EXTRA_OPEN, false)) {
            openApp(context, intent.getStringExtra(EXTRA_URL));
            return;
        }

        if (intent.getBooleanExtra(EXTRA_AGENDA_TOGGLE, false)) {
            // Flips the stored value rather than taking one from the intent, so two quick taps
            // return to the starting state.
            boolean nowHidePast = !WidgetPayloadStore.isAgendaHidePast(context);
            WidgetPayloadStore.setAgendaHidePast(context, nowHidePast);
            // Flipping the preference changes the header AND which rows the
            // factory lists, so the whole agenda widget needs a full redraw.
            AgendaWidgetProvider.refreshAll(context);
            return;
        }

        String itemKey = intent.getStringExtra(EXTRA_ITEM_KEY);
        if (itemKey == null) {
            // A row that had no itemKey sends a null key and stops here, changing nothing.
            return;
        }
        boolean checked = intent.getBooleanExtra(EXTRA_CHECKED, false);

        JSONObject payload = WidgetPayloadStore.read(context);
        // With no payload, or when applyCheckToPayload returns false, the snapshot is not
        // rewritten. The pending action below is still queued either way.
        if (payload != null && WidgetPayloadStore.applyCheckToPayload(payload, itemKey, checked)) {
            WidgetPayloadStore.write(context, payload);
        }
        WidgetPayloadStore.appendPendingAction(context, itemKey, checked);

        refreshWidgets(context);
    }

    private void refreshWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] mochilaIds = mgr.getAppWidgetIds(new ComponentName(context, MochilaWidgetProvider.class));
        if (mochilaIds.length > 0) {
            // Makes the checklist factories reload, so the tapped checkbox shows its new state.
            mgr.notifyAppWidgetViewDataChanged(mochilaIds, R.id.widget_list);
        }
        MochilaWidgetProvider.refreshAll(context);
        // Compacto's unchecked counter is derived from the same payload, so it is redrawn as well.
        CompactoWidgetProvider.refreshAll(context);
    }

    private void openApp(Context context, String url) {
        // A null or empty URL, as sent by Mochila label taps, falls back to the calendar address.
        String target = (url != null && !url.isEmpty()) ? url : OPEN_URL;
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        open.setComponent(new ComponentName(context, MainActivity.class));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }

    private static final String OPEN_URL = "https://family-calendar.example/calendar";
}
