package com.drarobex.notes.ui.contactslist;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.notechannel.ContactsChannel;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.WebSocketResponseEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * contactItems is one flat list. A type 2 item is a channel header and a type 1 item is a contact.
 * An expanded header's children follow it directly, and the stand alone contacts of a channel form
 * a contiguous run with the same title.
 */
public class ContactsListPresenterImpl implements ContactsListPresenter {

    private static final String LOG_TAG = "ContactsListPresenter";
    private final int initialLimit = 10;
    private final boolean collapsedByDefault = false;
    /**
     * Channels with more than this many members become a collapsible header. Example: 6 members
     * make a header, while 5 stay inline.
     */
    private final int groupThreshold = 5;
    private ContactsListView view;

    private EventBus eventBus;
    private Handler handler;
    //True while the children of a group are loading and being inserted into the list
    public boolean loading = false;
    private List<ContactItem> contactItems;
    private String userId;
    private User currentUser;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    List<String> excludedIds;

    /**
     * This is the last item passed to onItemMoved. Its subtitle names the loading group in the
     * wait message.
     */
    public ContactItem pendingItem = null;


    /**
     * Orders users by lowercase "fname lname", and both names must be non-null. Example: "ann lee"
     * sorts before "ann ray".
     */
    public Comparator<User> userNameComparator = new Comparator<User>() {
        @Override
        public int compare(User user, User t1) {
            String fullName1 = user.fname.toLowerCase() + " " + user.lname.toLowerCase();
            String fullName2 = t1.fname.toLowerCase() + " " + t1.lname.toLowerCase();
            return fullName1.compareTo(fullName2);
        }
    };

    /**
     * Constructor to instantiate Presenter with View
     * @param view Activity View
     */
    public ContactsListPresenterImpl(ContactsListView view) {
        // new Handler() binds to the Looper of the constructing thread, so the presenter must be
        // built on a thread that has one.
        this.view = view;
        handler = new Handler();
    }

    /**
     * Method called to load data from bundles and initiate db repositories
     */
    @Override
    public void loadFromExtras(Bundle extras) {
        // Returning here leaves both repositories null; detachView checks for that.
        if (extras == null) {
            //No data was provided.
            view.showError();
            return;
        }

        userRepository = new UserRepository(view.getContext());
        channelRepository = new ChannelRepository(view.getContext());

        //Retrieve bundle values
        userId = extras.getString("user_id", null);
        if (userId == null || userId.isEmpty()) {
            view.showError();
            return;
        }

        currentUser = userRepository.getUserById(userId);
        if (currentUser == null) {
            //Invalid user
            view.showError();
            return;
        }

        // Later split and contains calls on child_references need a non-null value.
        if(currentUser.child_references == null) currentUser.child_references = "";

        // The query runs on the io scheduler. contactItems stays null until the result arrives on
        // the main thread, where it replaces the list.
        loadContactChannels()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contactList -> {
                    contactItems = contactList;
                    view.showContacts(contactItems);
                });
    }

    @Override
    public void detachView() {
        // Each release is skipped when its object was never created, so this also works after an
        // early return in loadFromExtras.
        if(userRepository != null) userRepository.resetDatabase();
        if(channelRepository != null) channelRepository.releaseDatabase();
        if (eventBus != null) eventBus.unregister(this);
        UoloLogger.info("ContactsListPresenter", "Unregister eventbus");
    }

    @Override
    public void loadContacts() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        // EventBus throws when the same subscriber is registered twice, hence the check.
        // Registering routes ContactsEvent to onEventMainThread and WebSocketResponseEvent to
        // onEvent.
        if (!eventBus.isRegistered(this)) eventBus.register(this);
    }

    /**
     * Displays SnackBar with message input as parameter
     * @param message display text
     */
    public void showSnackBar(final String message) {
        try {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Snackbar.make(view.getHostActivity().findViewById(R.id.snackbar_container), message, Snackbar.LENGTH_LONG).show();
                    } else {
                        new SnackBar.Builder(view.getHostActivity())
                                .withMessage(message)
                                .withStyle(SnackBar.Style.INFO)
                                .show();
                    }
                }
            });

        } catch (Exception e) {
            UoloLogger.error("ContactsListPresenter", e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }


    /**
     * Event triggered when group header collapsed or expanded
     * @param position Group header position
     * @param direction an expanded group is collapsed only when this is not positive
     */
    @Override
    public void onItemMoved(int position, int direction) {
        UoloLogger.info(LOG_TAG, "Invalidate Header");
        // While children load, every toggle only shows a wait message naming the group that is
        // loading.
        if (loading) {
            String msg = "Please wait while " + pendingItem.subtitle + " is loading...";
            showSnackBar(msg);
            return;
        }
        if (position < 0 || position >= contactItems.size()) {
            UoloLogger.error(LOG_TAG, "invalid position: " + position);
            return;
        }
        final ContactItem item = contactItems.get(position);
        // selected becomes the opposite of the state before the toggle. It is reset once the group
        // expands.
        if (!item.checked) {
            item.selected = true;
        } else {
            item.selected = false;
        }
        view.notifyItemChanged(position);
        pendingItem = item;

        //Only channel groups (type 2) can be expanded or collapsed
        if (item.type != 2) return;

        if (item.checked) {
            //Collapse the group by removing its children from the list
            if (direction > 0 && !collapsedByDefault) return;
            // Every contact row whose title is the channel id is dropped, and the header is kept.
            // The view is told how many rows after the header went away.
            int sizeBefore = contactItems.size();
            removeItemsByKey(item.title, position);
            view.notifyRangeRemoved(position + 1, sizeBefore - contactItems.size());
            item.checked = false;
            view.notifyItemChanged(position);
            loading = false;
        } else {

            loading = true;
            //Load the children if they are not loaded yet
            if (item.count != item.children.size()) {
                item.children.clear();

                loadUsers(item.memberIds)
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<User>>() {
                            @Override
                            public void call(List<User> users) {
                                addUsers(users);
                            }

                            // addUsers runs on the main thread, so contactItems is changed
                            // there. loading stays true until the posted view update runs,
                            // which makes further toggles show the wait message.
                            void addUsers(List<User> users) {
                                for (User user : users) {
                                    item.children.add(new ContactItem(user, item.title, item.subtitle, item.count, 1));
                                }
                                // When the header is the last row, the children are appended.
                                if (position < contactItems.size() - 1) {
                                    contactItems.addAll(position + 1, item.children);
                                } else {
                                    contactItems.addAll(item.children);
                                }

                                view.getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        item.checked = true;

                                        item.selected = false;
                                        view.showRange(position + 1, item.children.size());
                                        view.notifyItemChanged(position);
                                        loading = false;
                                    }
                                });


                            }
                        });

            } else {
                // The users are already loaded. simply insert the items
                if (position < contactItems.size() - 1) {
                    contactItems.addAll(position + 1, item.children);
                } else {
                    contactItems.addAll(item.children);
                }
                item.checked = true;
                item.selected = false;
                view.showRange(position + 1, item.children.size());
                view.notifyItemChanged(position);
                loading = false;
            }
        }
    }

    /**
     * Passes the selected members to the view as a bundle
     * @param clicked_member ids of the selected members, the first one is used as channel id
     * @param input_email value stored as "allContacts"
     */
    @Override
    public void filterContacts(List<String> clicked_member, String input_email) {
        // Nothing happens before the first load has delivered contactItems.
        if (contactItems == null) return;

        if(clicked_member != null ){
            //Filter By clicked member
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < clicked_member.size(); i++) {
                stringBuilder.append(clicked_member.get(i) + " ");
            }
            Bundle parameters = new Bundle();
            parameters.putString("user_id", userId);
            // An empty id list makes get(0) throw, and the method returns without passing a
            // bundle. Example: ids "a" and "b" give channel_id "a" and usersList "a b".
            try {
                parameters.putString("channel_id", clicked_member.get(0));
            } catch (Exception e) {
                return;
            }
            parameters.putString("usersList", (new String(stringBuilder)).trim());
            parameters.putString("allContacts", input_email);
            view.restoreState(parameters);
        }
    }

    /**
     * Provide list of users loaded
     * @param userIds get from that users list
     */
    private Observable<List<User>> loadUsers(final List<String> userIds) {
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {

                UserRepository repository = new UserRepository(App.getInstance());
                List<User> users = repository.getUsersByIds(userIds);
                Collections.sort(users, userNameComparator);
                subscriber.onNext(users);
            }
        });
    }

    /**
     * Load users inside the channel specified by ID
     */
    private Observable<List<ContactItem>> loadChannelContacts(final String channelId) {
        return Observable.create(new Observable.OnSubscribe<List<ContactItem>>() {
            @Override
            public void call(Subscriber<? super List<ContactItem>> subscriber) {


                List<ContactItem> list = new ArrayList<>();
                if (channelId == null || channelId.isEmpty()) {
                    subscriber.onNext(list);
                    return;
                }

                Channel c = channelRepository.getChannelById(channelId);
                if (c == null) {
                    subscriber.onNext(list);
                    return;
                }

                //The channel admins list includes child contact ids.
                //If the current user is not an admin, check whether any child is an admin
                boolean showContacts = Arrays.asList(TextUtils.split(c.admins, ",")).contains(currentUser.id);
                if (!showContacts && currentUser.child_references != null) {
                    if (!currentUser.child_references.isEmpty()) {
                        String c_ids[] = TextUtils.split(currentUser.child_references, ",");
                        for (String id : c_ids) {
                            if (Arrays.asList(TextUtils.split(c.admins, ",")).contains(id)) {
                                showContacts = true;
                                break;
                            }
                        }
                    }
                }
                if (!showContacts) {
                    subscriber.onNext(list);
                    return;
                }

                String subscribers[] = TextUtils.split(c.subscribers, ",");
                Set<String> subscriberIds = new HashSet<>();
                for (String id : subscribers) {
                    if (id != null) {
                        if (!id.isEmpty() && !id.equals(currentUser.id)) {
                            //Exclude current user id and child_references
                            if (!NoteUtils.getListOfIds(currentUser.child_references).contains(id)) {
                                subscriberIds.add(id);
                            }
                        }
                    }
                }
                List<User> contactList = userRepository.getUsersByIds(new ArrayList(subscriberIds));
                if (contactList != null) {
                    List<ContactItem> unSortedContacts = new ArrayList<>();
                    int count = contactList.size();

                    // Sorts by first name only, unlike userNameComparator.
                    Collections.sort(contactList, new Comparator<User>() {
                        @Override
                        public int compare(User user, User t1) {
                            String firstName1 = user.fname.toLowerCase();
                            String firstName2 = t1.fname.toLowerCase();
                            return firstName1.compareTo(firstName2);
                        }
                    });

                    if (count > groupThreshold) {
                        //Insert contacts as a group
                        ContactItem parent = new ContactItem(null, c.id, c.name, count, 2);
                        unSortedContacts.add(parent);
                        for (User user : contactList) {
                            parent.children.add(new ContactItem(user, c.id, c.name, count, 1));
                        }
                    } else {
                        for (User user : contactList) {
                            unSortedContacts.add(new ContactItem(user, c.id, c.name, count, 1));
                        }
                    }
                    list.addAll(unSortedContacts);
                }
                subscriber.onNext(list);
            }
        });
    }

    /**
     * Load all the channels
     */
    private Observable<List<ContactItem>> loadContactChannels() {
        return Observable.create(new Observable.OnSubscribe<List<ContactItem>>() {
            @Override
            public void call(Subscriber<? super List<ContactItem>> subscriber) {


                List<ContactItem> list = new ArrayList<>();
                // excludedIds is kept in a field. insertChannelGroup and addUsersToGroup subtract
                // it, so they depend on this load having run.
                excludedIds = new ArrayList<>();
                excludedIds.add(currentUser.id);

                if (currentUser.child_references != null && !currentUser.child_references.isEmpty()) {
                    String ids[] = TextUtils.split(currentUser.child_references, ",");
                    if (ids != null) {
                        for (String id : ids) {
                            if (!id.isEmpty()) excludedIds.add(id);
                        }
                    }
                }

                List<ContactsChannel> channels = channelRepository.getContactsFromAdminChannels(excludedIds);

                if(channels == null){
                    subscriber.onNext(list);
                    return;
                }

                // Channels are sorted by lowercase name. findInsertIndex and insertContacts rely
                // on this order when placing new channels.
                Collections.sort(channels, new Comparator<ContactsChannel>() {
                    @Override
                    public int compare(ContactsChannel c1, ContactsChannel c2) {
                        String name1 = c1.name.toLowerCase();
                        String name2 = c2.name.toLowerCase();
                        return name1.compareTo(name2);
                    }
                });

                for (ContactsChannel channel : channels) {
                    Set<String> members = NoteUtils.getListOfIds(channel.subscriberIds);
                    members.removeAll(NoteUtils.getListOfIds(currentUser.child_references));
                    members.remove(currentUser.id);
                    // Members exclude the current user and the children. Example: a channel of 7
                    // subscribers that includes the current user has 6 members.
                    int memberCount = members.size();
                    if (memberCount > groupThreshold) {
                        //Group the contacts under channel
                        //When expanded, the children will be loaded from the database
                        ContactItem parent = new ContactItem(null, channel.channelId, channel.name, memberCount, 2);
                        parent.memberIds.addAll(members);
                        list.add(parent);
                    } else {
                        //Add users directly to contact list if the count is not more than "groupThreshold"
                        List<User> contactList = userRepository.getUsersByIds(new ArrayList(members));
                        if (contactList != null) {
                            List<ContactItem> unSortedContacts = new ArrayList<>();
                            // For inline contacts, count is the number of users found rather than
                            // the number of member ids. Every item of the run carries this value,
                            // and insertContacts steps over runs by it.
                            int count = contactList.size();

                            Collections.sort(contactList, new Comparator<User>() {
                                @Override
                                public int compare(User user, User t1) {
                                    String firstName1 = user.fname.toLowerCase();
                                    String firstName2 = t1.fname.toLowerCase();
                                    return firstName1.compareTo(firstName2);
                                }
                            });

                            for (User user : contactList) {
                                unSortedContacts.add(new ContactItem(user, channel.channelId, channel.name, count, 1));
                            }
                            list.addAll(unSortedContacts);
                        }
                    }
                }
                subscriber.onNext(list);
            }
        });
    }

    private void removeItemsByKey(String channelId, int position) {
        if (channelId == null || channelId.isEmpty()) return;

        Iterator<ContactItem> i = contactItems.iterator();
        while (i.hasNext()) {
            ContactItem item = i.next();
            if (item.title.equals(channelId) && item.type == 1) {
                i.remove();
            }
        }
    }

    /**
     * Remove the channel from contact list
     */
    private void removeByChannelId(final String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        Iterator<ContactItem> i = contactItems.iterator();
        while (i.hasNext()) {
            ContactItem item = i.next();
            if (item.title.equals(channelId)) {
                i.remove();
            }
        }
        view.showContacts(contactItems);
    }

    /**
     * Add channel to the contacts list
     */
    private void addChannelItems(final String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        loadChannelContacts(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContactItem>>() {
                    @Override
                    public void call(List<ContactItem> contactItemList) {
                        insertContacts(contactItemList);
                    }

                    void insertContacts(List<ContactItem> contactItemList) {
                        if (contactItemList == null || contactItemList.isEmpty()) return;
                        // An empty list simply takes the new items.
                        if (contactItems.isEmpty()) {
                            contactItems.addAll(contactItemList);
                            view.showContacts(contactItems);
                            return;
                        }
                        // All new items share one channel, so the first item decides the place.
                        // The walk steps with nextGroupIndex, so each step lands on the next
                        // channel's first row. Example: with runs of 3 and 2 contacts, rows 0 and 3 are
                        // checked, then the items are appended.
                        ContactItem itemToAdd = contactItemList.get(0);
                        int position = 0;
                        while (true) {
                            ContactItem item = contactItems.get(position);
                            if (item.subtitle.toLowerCase().compareTo(itemToAdd.subtitle.toLowerCase()) >= 0) {
                                contactItems.addAll(position, contactItemList);
                                break;
                            } else {
                                position = nextGroupIndex(position);
                                if (position >= contactItems.size()) {
                                    contactItems.addAll(contactItemList);
                                    break;
                                }
                            }
                        }
                        view.showContacts(contactItems);
                    }
                });
    }

    /**
     * Handle the received creation or deletion of channel
     */
    public void onEventMainThread(final ContactsEvent event) {
        switch (event.getType()) {
            case 1:
                //Channel removed
                removeByChannelId(event.getMessage());
                break;
            case 2:
                //Channel created
                addChannelItems(event.getMessage());
                break;
        }
    }

    /**
     * onEvent runs on the posting thread and hands the work to the UI thread with
     * runOnUiThread. The event's map is changed in place: handled entries are removed from
     * it.
     */
    public void onEvent(final WebSocketResponseEvent event) {
        if(event.getResultMap() == null) return;
        if (event.getResultMap().size() > 0) {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean changed = processPendingChanges(event.getResultMap());
                    if (changed) showSnackBar("Contacts got updated");
                }
            });

        }
    }

    /**
     * Add channel group to specific location
     * @return true if the group has members and was inserted
     */
    private boolean insertChannelGroup(Channel channel, int position) {
        Set<String> memberIds = NoteUtils.getListOfIds(channel.subscribers);
        memberIds.removeAll(excludedIds);
        if (memberIds.size() == 0) return false;

        ContactItem parent = new ContactItem(null, channel.id, channel.name, memberIds.size(), 2);
        parent.memberIds.addAll(memberIds);
        parent.checked = false;
        contactItems.add(position, parent);
        notifyItemsInserted(position, 1);
        return true;
    }

    /**
     * Remove the channel-group from the position specified
     * @return true if the item is removed
     */
    private boolean removeGroupItems(ContactItem parent, int position) {
        boolean removed = true;
        int offet = parent.type == 2 ? 1 : 0;
        if (parent.checked || offet == 0) {
            for (int i = 0; i < parent.count; i++) {
                contactItems.remove(position + offet);
            }
        }
        if (offet == 1) contactItems.remove(position);
        notifyItemsRemoved(position, (parent.checked || offet == 0) ? parent.count + offet : offet);
        return removed;
    }

    /**
     * Returns the first row whose subtitle sorts after name ignoring case, or the list size to
     * append. A name equal to an existing subtitle goes after the rows with that subtitle.
     */
    private int findInsertIndex(String name) {
        for (int i = 0; i < contactItems.size(); i++) {
            ContactItem item = contactItems.get(i);
            if (item.subtitle.compareToIgnoreCase(name) > 0) return i;
        }
        return contactItems.size();
    }

    /**
     * Add users to group calculates the position of new users and add instantly to list
     * @param memberIds id of users to be added to the group
     * @param parent group details
     * @param position group index position
     * @return true if all users were found
     */
    private boolean addUsersToGroup(List<String> memberIds, ContactItem parent, int position) {
        memberIds.removeAll(excludedIds);
        List<User> newUsers = userRepository.getUsersByIds(memberIds);
        // If any id has no stored user, nothing changes and false is returned, so the key stays
        // pending for a later event. memberIds is changed in place by the removal above.
        boolean missingUsers = (memberIds.size() != newUsers.size());
        if (!missingUsers) {
            Collections.sort(newUsers, userNameComparator);
            int lastPosition = -1;
            for (User user : newUsers) {

                // Users already in the group are skipped, so replaying the same change does not
                // add them twice.
                if (contactItems.get(position).memberIds.contains(user.id)) {
                    continue;
                }
                contactItems.get(position).memberIds.add(user.id);
                //If the group is collapsed and its children are not loaded only the count changes
                if (parent.type == 2 && !parent.checked && parent.children.size() == 0) {
                    //If the list is not loaded then count should be incremented.
                    //At the time of init loading count is calculated locally.
                    contactItems.get(position).count++;
                    continue;
                }

                if (parent.children != null && parent.type == 2) {
                    ContactItem contactItem = new ContactItem(user, parent.title, parent.subtitle, parent.count, 1);
                    String fullName = user.fname.toLowerCase() + " " + user.lname.toLowerCase();
                    // newUsers is sorted, so each search starts just after the previous insert
                    // point. The list row is position + lastPosition + 1 because the children
                    // follow the header.
                    lastPosition = findUserPosition(parent.children, fullName, lastPosition + 1, parent.children.size() - 1);
                    contactItems.get(position).children.add(lastPosition, contactItem);
                    if (contactItems.get(position).checked) {
                        updateGroupCounts(position + 1, position + parent.children.size() - 1, 1);
                        contactItems.add(position + lastPosition + 1, contactItem);
                        this.notifyItemsInserted(position + lastPosition + 1, 1);
                    }
                }
                contactItems.get(position).count++;
            }
            notifyItemChanged(position);

        } else {
            UoloLogger.info(LOG_TAG, "Users are missing");
        }
        return !missingUsers;
    }

    /**
     * Removes users from the group at the given position
     * @param memberIds ids of the users to be removed
     * @param parent Group details
     * @param position position of the group identfied from the channel id
     * @return always true
     */

    private boolean removeUsersFromGroup(List<String> memberIds, ContactItem parent, int position) {
        List<User> users = userRepository.getUsersByIds(memberIds);
        int offset = parent.type == 2 ? 1 : 0;
        Collections.sort(users, userNameComparator);
        for (User user : users) {
            parent = contactItems.get(position);
            if (parent.type == 2 && !parent.memberIds.contains(user.id)) continue;
            parent.memberIds.remove(user.id);
            if (offset > 0 && !parent.checked && parent.children.size() <= 0) {
                // If the group is not expanded and its children are not loaded,
                // only the count and the member ids are updated

                //Remove user id from parent.members and decrement the count
                parent.memberIds.remove(user.id);
                parent.count--;
                //Update the view for parent group
                notifyItemChanged(position);
                continue;
            }
            String fullName = user.fname + " " + user.lname;
            //Calculate the ending position of the search.
            // For stand alone contacts search the contact list between
            // position and position + count. For a channel search its children
            int end = -1;
            if (parent.type == 2) {
                end = parent.children.size();
            } else {
                end = parent.count;
            }

            // For a group (offset 1) the search covers children indices 0 to end - 1. For stand
            // alone contacts it covers rows position to position + count - 1 of contactItems.
            int calcPosition = findUserPositionInGroup(parent.children, user.id, fullName, offset == 1 ? 0 : position, offset == 1 ? end - 1 : position + end - 1, offset);
            if (calcPosition != -1) {
                updateGroupCounts(position, position + end - 1 + offset, -1);
                if (offset == 1) parent.children.remove(calcPosition);
                if (parent.checked || offset == 0) {
                    // A child at index k of an expanded group is shown at row position + k + 1.
                    int removePosition = (offset > 0) ? (position + calcPosition + offset) : calcPosition;
                    contactItems.remove(removePosition);
                    this.notifyItemsRemoved(removePosition, 1);
                } else {
                    UoloLogger.info(LOG_TAG, "Contact Removal failed " + (parent.checked) + ((offset ^ 1) != 0));
                }
            } else {
                UoloLogger.info(LOG_TAG, "findPosition returned -1 for" + fullName + " " + parent.subtitle);
            }
        }
        //Remove the node at the group position when the group is empty
        if (parent.count == 0) {
            contactItems.remove(position);
            notifyItemsRemoved(position, 1);
        }
        return true;
    }

    /**
     * Update the count of ContactItems in contactItems list
     * @param start index of first item to be changed
     * @param end last index of list to be changed
     * @param offset +increase or -decrease value of count
     */
    private void updateGroupCounts(int start, int end, int offset) {
        for (int position = start; position <= end; position++) {
            contactItems.get(position).count += offset;
            notifyItemChanged(position);
        }
    }

    /**
     * Posts to the UI thread; a failure is only logged.
     */
    private void notifyItemsRemoved(final int position, final int count) {
        try {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.notifyRangeRemoved(position, count);
                }
            });

        } catch (Exception e) {
            UoloLogger.error(LOG_TAG, "Remove Error" + e.toString());
        }
    }


    /**
     * Removes the processed keys from the pending changes map
     * @param keysToBeRemoved keys of the processed changes
     * @param changedItems hashmap containing key -> id of item(group for group items), value -> (userlists, operation code)
     */
    private void removeKeys(Set<String> keysToBeRemoved, HashMap<String, Pair<Set<String>, Integer>> changedItems) {
        for (Object key : keysToBeRemoved) {
            changedItems.remove(key);
        }
    }

    /**
     * Applies the pending changes; operation codes: 1 channel added, 2 channel removed,
     * 3 users added, 4 users removed
     * @return true if the contact list was updated
     */
    private boolean processPendingChanges(HashMap<String, Pair<Set<String>, Integer>> changedItems) {
        int position = 0;
        boolean contactsUpdated = false;
        Iterator<String> i = changedItems.keySet().iterator();
        // Handled keys are collected here and removed after the loop, because removing entries
        // from changedItems while its keySet iterator is in use would throw
        // ConcurrentModificationException. Keys left in the map are the changes that could not be
        // applied yet.
        Set<String> keysToRemove = new TreeSet<>();
        while (i.hasNext()) {
            String id = i.next();
            Pair<Set<String>, Integer> pair = changedItems.get(id);
            if (pair.second == 1) {
                //add channel identifed by id
                Channel channel = channelRepository.getChannelById(id);
                if (channel == null || channel.isgroupdelted || channel.systemIsDeleted) {
                    keysToRemove.add(id);
                    continue;
                } else {
                    boolean inserted = insertChannelGroup(channel, findInsertIndex(channel.name));
                    // A channel with no members left after exclusion is not inserted, and its key
                    // stays in the map.
                    if (!inserted) continue;
                }
                keysToRemove.add(id);
                contactsUpdated = true;
                continue;
            }

            //process the data and find its position
            position = findItemPosition(0, id);
            ContactItem item = null;
            if (position < contactItems.size()) item = contactItems.get(position);
            // The id matches an item when it equals the item's title or the title followed by "r".
            // When findItemPosition finds nothing, position equals contactItems.size() and item
            // stays null, so any operation code falls through to inserting the channel.
            boolean insideGrp = (item != null && (id.compareTo(item.title) == 0 || id.compareTo(item.title + "r") == 0));
            if (!insideGrp) {
                //The channel is not in the list: add it if it still exists
                Channel channel = channelRepository.getChannelById(id);
                if (channel == null || channel.isgroupdelted || channel.systemIsDeleted) {
                    keysToRemove.add(id);
                    continue;
                }
                insertChannelGroup(channel, findInsertIndex(channel.name));
                keysToRemove.add(id);
                contactsUpdated = true;
                continue;
            }
            //Add/remove to the list
            if (pair.second == 3) {
                ContactItem parent = item;
                // Users can only be added to a group, so a run of stand alone contacts first gets
                // a header built over it.
                if (item.type != 2) {

                    //Insert the channel/title header
                    parent = insertGroupHeader(position, item);
                }
                List<String> userIds = new ArrayList<>();
                userIds.addAll(pair.first);
                UoloLogger.info(LOG_TAG, "" + userIds.size());
                boolean added = addUsersToGroup(userIds, parent, position);
                if (!added) continue;
                keysToRemove.add(id);
                contactsUpdated = true;
                continue;
            }

            if (pair.second == 4) {
                List<String> userIds = new ArrayList<>();
                userIds.addAll(pair.first);
                boolean removed = removeUsersFromGroup(userIds, item, position);
                if (!removed) continue;
                keysToRemove.add(id);
                contactsUpdated = true;
                refreshView();
                continue;
            }
            if (pair.second == 2) {
                boolean removed = removeGroupItems(item, position);
                if (!removed) continue;
                keysToRemove.add(id);
                contactsUpdated = true;
                continue;
            }
        }

        removeKeys(keysToRemove, changedItems);
        refreshView();
        return contactsUpdated;
    }

    private ContactItem insertGroupHeader(final int position, ContactItem item) {
        ContactItem parent = new ContactItem(null, item.title, item.subtitle, 0, 2);
        parent.checked = true;
        //Add members to list
        for (int i = position; i < contactItems.size(); i++) {
            ContactItem member = contactItems.get(i);
            if (member.title.compareTo(item.title) != 0) break;
            parent.count++;
            parent.children.add(member);
            parent.memberIds.add(member.user.id);
        }
        contactItems.add(position, parent);

        try {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.showRange(position, 1);
                }
            });
        } catch (Exception e) {
            UoloLogger.error(LOG_TAG, e.toString());
        }
        return parent;
    }

    /**
     * Notify item at position specified and also inserts count items starting from position
     * @param position Index of the item
     * @param count Number of items to be added
     */
    public void notifyItemsInserted(final int position, final int count) {
        try {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.showRange(position, count);
                }
            });

        } catch (Exception e) {
            UoloLogger.error("Error ", e.toString());
        }

    }

    public void notifyItemChanged(final int position) {
        try {
            view.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.notifyItemChanged(position);
                }
            });
        } catch (Exception e) {
            UoloLogger.error("Error ", e.toString());
        }

    }

    /**
     * Hides progress view
     */
    public void refreshView() {
        view.hideProgress();
    }

    /**
     * Binary search for the insert position of a user name among the children
     */
    public int findUserPosition(List<ContactItem> children, String name, int start, int end) {
        UoloLogger.info(LOG_TAG, "" + name + " " + start + "-" + end);
        if (start >= end) {
            if (start < children.size()) {
                String fullname = children.get(start).user.fname + " " + children.get(start).user.lname;
                return fullname.compareToIgnoreCase(name) >= 0 ? start : start + 1;
            }
            return end + 1;
        }

        int position = (start + end) / 2;
        String fullName = children.get(position).user.fname.toLowerCase() + " " + children.get(position).user.lname.toLowerCase();
        if (fullName.compareToIgnoreCase(name) > 0) {
            return findUserPosition(children, name, start, position);
        } else {
            return findUserPosition(children, name, position + 1, end);
        }
    }

    /**
     * Find the user position inside group specified with start to end range.
     * @param offset 1 to search the children, otherwise the contact list
     * @return index of the user or -1 if not found
     */

    public int findUserPositionInGroup(List<ContactItem> children, String userId, String findName, int start, int end, int offset) {

        if (start > end) {
            return -1;
        }
        int position = (start + end) / 2;
        User u = offset == 1 ? children.get(position).user : contactItems.get(position).user;
        String fullName = (u.fname + " " + u.lname).toLowerCase();
        String id = u.id;
        int comparison_id = id.compareTo(userId);
        if (comparison_id == 0) {
            return position;
        }
        if ((start == end && comparison_id != 0) || start < 0) {
            //The user with userId does not belong to this group.
            return -1;
        }

        int comparisonName = fullName.compareToIgnoreCase(findName) > 0 ? 1 : -1;
        if (comparisonName > 0) {
            return findUserPositionInGroup(children, userId, findName, start, position, offset);
        }
        return findUserPositionInGroup(children, userId, findName, position + 1, end, offset);
    }

    /**
     * Find position of ContacItem identfied by id inside contactItems array
     */
    public int findItemPosition(int start, String id) {
        if (start >= contactItems.size()) return start;
        ContactItem current = contactItems.get(start);
        int comparison = current.title.compareTo(id);
        if (comparison == 0 || (current.title + "r").compareTo(id) == 0) {
            //item found in the current position
            return start;
        }
        start = nextGroupIndex(start);
        //item not found in current position
        return findItemPosition(start, id);
    }

    /**
     * Calculate index of next group
     * if contact item at position is group header moves past the group
     * else moves past the stand alone contacts of the same channel
     * @return index of next item (moves to group or contact start position)
     */
    public int nextGroupIndex(int start) {
        if (start >= contactItems.size()) {
            return start;
        }
        int next = start;
        ContactItem item = contactItems.get(next);
        if (item.type == 2) {
            //Channel header: skip past its expanded children
            next = groupEndIndex(next);
        } else {
            //Stand alone contacts: skip to the next channel
            next = nextChannelIndex(next);
        }
        return next;

    }

    /**
     * Get the end index of the group according to its checked value.
     */
    public int groupEndIndex(int start) {
        ContactItem item = contactItems.get(start);
        if (item.checked) {
            return start + item.children.size() + 1;
        } else {
            return start + 1;
        }
    }

    /**
     * Calculate index of next group according to title in contact item
     */
    public int nextChannelIndex(int parent) {
        String channelName = null;
        int tmpIndex = parent;
        while (tmpIndex < contactItems.size()) {
            String item_name = contactItems.get(tmpIndex).title;
            if (channelName != null && channelName.compareTo(item_name) != 0) {
                return tmpIndex;
            }
            channelName = item_name;
            tmpIndex++;
        }
        return tmpIndex;
    }
}
