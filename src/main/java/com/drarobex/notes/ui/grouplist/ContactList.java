/*
 * Presents a pick-from-contacts screen. start reads the candidate ids and any preselected ids from
 * the extras, looks each id up as a user on an io thread, and hands a name-sorted list to the view
 * on the main thread. The view reports row selection through select and deselect, which keep
 * selectedIds and the toolbar title in step. confirm sends the chosen ids and names back through
 * the view, and stop cancels the load and releases the database.
 */
package com.drarobex.notes.ui.grouplist;

import android.content.Context;
import android.os.Bundle;

import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ContactList implements SelectGroupListPresenter {

    private ArrayList<String> initialSelectedIds;
    /**
     * Ids currently chosen. The loader reads this list on the io thread to tick rows, and the
     * selection methods change it on the main thread.
     */
    private ArrayList<String> selectedIds;
    private ArrayList<String> channelIds;
    private SelectGroupListView view;
    /**
     * Stays null until the loaded list arrives, which is how confirm tells that loading has not
     * finished.
     */
    private List<Channel> channels;
    private ChannelRepository channelRepository;
    private Subscription loadSubscription;

    public ContactList(SelectGroupListView view) {
        this.view = view;
    }

    @Override
    public void start(Bundle extras) {
        // Without extras or without any candidate ids there is nothing to show, so the view is
        // asked to finish and no repository is opened.
        if (extras == null) {
            view.onFinishRequested();
            return;
        }

        channelIds = extras.getStringArrayList("channelIds");
        if (channelIds == null || channelIds.isEmpty()) {
            view.onFinishRequested();
            return;
        }

        // Preselected ids are optional. An absent list becomes empty so that select, deselect and
        // updateTitle can use selectedIds without null checks.
        selectedIds = extras.getStringArrayList("selected_channel_ids");
        initialSelectedIds = new ArrayList<>();
        if (selectedIds != null) {
            initialSelectedIds.addAll(selectedIds);
        }
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        Context context = view.getContext();
        channelRepository = new ChannelRepository(context);
        List<Channel> userList = new ArrayList<Channel>();
        UserRepository contactRepository = new UserRepository(view.getContext());
        for (Iterator it = channelIds.iterator();it.hasNext();) {
            String id = (String)it.next();

            User u = contactRepository.getUserById(id);
            if (u != null) {

                Channel channel = new Channel();
                channel.id = id;
                channel.name =  u.fname + " " + u.lname;

                userList.add(channel);

            }
        }

        ArrayList<Channel> emptyList = new ArrayList<>();
        emptyList.addAll(userList);

        // The lookup runs on the io scheduler and the result is delivered on the main thread,
        // where the view can be touched. The subscription is kept so stop can cancel a load that
        // has not arrived yet.
        loadSubscription = loadChannelsObservable(channelRepository, channelIds).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Channel>>() {
            @Override
            public void call(List<Channel> channels) {
                onChannelsLoaded(channels);
            }
            public void onChannelsLoaded(List<Channel> channels) {
                ContactList.this.channels = channels;
                view.showChannels(channels);
            }
        });

        // Runs before the list arrives, so the title already counts the preselected ids.
        updateTitle();
    }

    @Override
    public void stop() {
        if (loadSubscription != null)
            loadSubscription.unsubscribe();
        if (channelRepository != null)
            channelRepository.releaseDatabase();
    }

    @Override
    public void select(String channelId) {
        // Adding only absent ids keeps repeated reports of the same row from inflating the count.
        if (!selectedIds.contains(channelId)) {
            selectedIds.add(channelId);
            updateTitle();
        }
    }

    @Override
    public void deselect(String channelId) {
        selectedIds.remove(channelId);
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        view.onBackRequested();
    }

    @Override
    public void confirm() {
        // Until the list has loaded there are no names to pair with the ids, so confirm does
        // nothing.
        if (channels == null)
            return;

        if (selectedIds.isEmpty()) {
            view.showToast("Please select at least 1 contact");
            return;
        }

        // Names are collected in the list's sorted order while ids stay in selection order, so the
        // two lists do not line up by index. A selected id with no loaded row contributes no name.
        ArrayList<String> selectedChannelNames = new ArrayList<>();
        for (Channel channel : channels) {
            if (selectedIds.contains(channel.id)) {
                selectedChannelNames.add(channel.name);
            }
        }

        view.onGroupsSelected(selectedIds, selectedChannelNames);
    }

    private void updateTitle() {
        String title;
        if (selectedIds.isEmpty()) {
            title = "Select Contacts";
        } else if (selectedIds.size() == 1) {
            title = "1 Contact selected";
        } else {
            // For example, three selected ids give "3 Contacts selected".
            title = String.valueOf(selectedIds.size()) + " Contacts selected";
        }

        view.setTitle(title);
    }

    private Observable<List<Channel>> loadChannelsObservable(final ChannelRepository channelRepository, final ArrayList<String> channelIds) {
        return Observable.create(new Observable.OnSubscribe<List<Channel>>() {
            @Override
            public void call(Subscriber<? super List<Channel>> subscriber) {
                // Emits a single list built synchronously inside the subscription, so the work
                // runs on the thread chosen by subscribeOn.
                subscriber.onNext(loadChannels(channelRepository, channelIds));
            }
        });
    }

    private List<Channel> loadChannels(ChannelRepository channelRepository, ArrayList<String> channelIds) {

        List<Channel> userList = new ArrayList<Channel>();
        UserRepository contactRepository = new UserRepository(view.getContext());
        // Each id is resolved to a user and ids with no user are skipped. The row name joins first
        // and last name with one space.
        for (Iterator it = channelIds.iterator();it.hasNext();) {
                String id = (String)it.next();

                User u = contactRepository.getUserById(id);
                if (u != null) {

                    Channel channel = new Channel();
                    channel.id = id;
                    channel.name =  u.fname + " " + u.lname;

                    userList.add(channel);

                }
            }

        // Rows whose id is already selected start ticked, so the adapter shows them as chosen.
        for (Channel channel : userList) {
            if (selectedIds.contains(channel.id)) {
                channel.selected = true;
            }
        }

        // String.compareTo orders by character code, so the sort is case sensitive: "Zoe" comes
        // before "adam".
        Collections.sort(userList, new Comparator<Channel>() {
            public int compare(Channel channel1, Channel channel2) {
                return channel1.name.compareTo(channel2.name);
            }
        });

        return userList;
    }
}
