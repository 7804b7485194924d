/*
 * Presents a pick-from-groups screen. start reads candidate channel ids and preselected ids from
 * the extras, loads those channels from the repository on an io thread, and hands a filtered,
 * name-sorted list to the view on the main thread. select and deselect keep selectedIds and the
 * title in step with the rows. confirm returns the chosen ids and names through the view, and stop
 * cancels the load and releases the database.
 */
package com.drarobex.notes.ui.grouplist;

import android.content.Context;
import android.os.Bundle;

import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;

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

public class SelectGroupListPresenterImpl implements SelectGroupListPresenter {
    private ArrayList<String> selectedIds;
    private ArrayList<String> channelIds;
    private SelectGroupListView view;
    private List<Channel> channels;
    private ChannelRepository channelRepository;
    private Subscription subscription;

    public SelectGroupListPresenterImpl(SelectGroupListView view) {
        this.view = view;
    }

    @Override
    public void start(Bundle extras) {
        // With no extras or no candidate ids, the view is asked to finish before any repository is
        // opened.
        if (extras == null) {
            view.onFinishRequested();
            return;
        }

        channelIds = extras.getStringArrayList("channelIds");
        if (channelIds == null || channelIds.isEmpty()) {
            view.onFinishRequested();
            return;
        }

        // The extras list is used directly and is changed by select and deselect; when it is
        // absent, an empty list is used instead.
        selectedIds = extras.getStringArrayList("selected_channel_ids");
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        Context context = view.getContext();
        channelRepository = new ChannelRepository(context);

        // Loading happens on the io scheduler and results arrive on the main thread for the view.
        // stop uses the kept subscription to cancel a pending load.
        subscription = loadChannelsObservable(channelRepository, channelIds).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Channel>>() {
            @Override
            public void call(List<Channel> channels) {
                onChannelsLoaded(channels);
            }

            public void onChannelsLoaded(List<Channel> channels) {
                SelectGroupListPresenterImpl.this.channels = channels;
                view.showChannels(channels);
            }
        });

        // Runs before the load completes, so the title shows the preselected count at once; two
        // preselected ids give "2 Groups selected".
        updateTitle();
    }

    @Override
    public void stop() {
        if (subscription != null)
            subscription.unsubscribe();
        if (channelRepository != null)
            channelRepository.releaseDatabase();
    }

    @Override
    public void select(String channelId) {
        // Skipping ids already present keeps the count right when a row is reported again on each
        // bind.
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
        // Before the list has loaded, confirm does nothing.
        if (channels == null)
            return;

        if (selectedIds.isEmpty()) {
            view.showToast("Please select at least 1 group");
            return;
        }

        // Names follow the sorted list while ids keep selection order, so the two lists do not
        // line up by index.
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
            title = "Select Groups";
        } else if (selectedIds.size() == 1) {
            title = "1 Group selected";
        } else {
            title = String.valueOf(selectedIds.size()) + " Groups selected";
        }

        view.setTitle(title);
    }

    private Observable<List<Channel>> loadChannelsObservable(final ChannelRepository channelRepository, final ArrayList<String> channelIds) {
        return Observable.create(new Observable.OnSubscribe<List<Channel>>() {
            @Override
            public void call(Subscriber<? super List<Channel>> subscriber) {
                subscriber.onNext(loadChannels(channelRepository, channelIds));
            }
        });
    }

    private List<Channel> loadChannels(ChannelRepository channelRepository, ArrayList<String> channelIds) {
        List<Channel> channels = null;

        channels = channelRepository.getChannelsByIds(channelIds);
        // A null result is treated as no channels, giving the view an empty list.
        if (channels == null) {
            channels = new ArrayList<>();
        }

        //Channels of type 3 are left out of the list
        Iterator<Channel> iter = channels.iterator();
        while (iter.hasNext()) {
            Channel channel = iter.next();
            // Removing through the iterator avoids a ConcurrentModificationException while looping
            // over the same list.
            if (channel.type == 3) {
                iter.remove();
                continue;
            }
            // selectedIds is read here on the io thread to tick preselected rows.
            if (selectedIds.contains(channel.id)) {
                channel.selected = true;
            }
        }

        // The sort is case sensitive because String.compareTo compares character codes.
        Collections.sort(channels, new Comparator<Channel>() {
            public int compare(Channel channel1, Channel channel2) {
                return channel1.name.compareTo(channel2.name);
            }
        });

        return channels;
    }
}
