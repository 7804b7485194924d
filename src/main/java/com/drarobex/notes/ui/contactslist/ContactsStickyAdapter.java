/*
 * Binds ContactItem rows into a RecyclerView with sticky section headers and lets the user pick
 * several contacts. Each item's type selects either a contact row or an info row. Rows whose
 * titles hash to the same header id share one header, and that header shows a subtitle and a
 * member count. Tapping a contact row toggles its selection, records the user id in selectedIds
 * and adjusts per-channel counts in channelCounts. It then updates every bound holder that shows
 * the same user, which it finds through holderPositions. The host reads selections with
 * getSelectedIds, resets them with clearSelection and receives clicks through ClickCallback.
 */
package com.drarobex.notes.ui.contactslist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.devlomi.circularstatusview.CircularStatusView;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.utils.CircularImageView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactsStickyAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    final List<Integer> positions = new ArrayList<>();
    /**
     * User ids of the selected contacts, in the order they were picked. The number of distinct ids
     * is checked against maxSelection, and whether the list is empty decides if counterView is
     * visible.
     */
    final List<String> selectedIds = new ArrayList<>();
    Activity activity;
    /**
     * Filled once, on the first bind, with the space-separated ids of every item that has a user.
     * For example, ids 7 and 9 give "7 9", and the field stays non-null after that.
     */
    String userIdsString = null;
    public List<ContactItem> contacts;
    Drawable checkDrawable;
    /**
     * Visible while any contact is selected and hidden otherwise. The click handler checks it for
     * null, but clearSelection uses it without a check.
     */
    public TextView counterView;
    int screenWidth;
    int columnWidth;
    private LayoutInflater inflater;
    private Context context;
    /**
     * When this many distinct ids are already selected, a tap on an unselected contact shows a
     * message instead of selecting it.
     */
    int maxSelection = 20;
    /**
     * Set in onAttachedToRecyclerView. The Snackbar messages use it as their anchor, so they need
     * the adapter to be attached first.
     */
    private RecyclerView recyclerView;
    private ClickCallback clickCallback;

    /**
     * Maps each bound contact holder to the position it last showed. Entries are added on every
     * bind of a row with a user and removed only when a row has no user. Because a stored position
     * can be past the end of a shorter list, every reader checks pos < contacts.size().
     */
    private HashMap<ContactViewHolder, Integer> holderPositions = new HashMap<>();
    private Typeface headerTypeface;
    private Typeface titleTypeface;
    private int tileSize;
    private int tileFontSize;
    private LetterTileProvider letterTileProvider;

    public ContactsStickyAdapter(Context context, List<ContactItem> contacts, TextView counterView, Activity activity) {
        this.contacts = contacts;
        this.context = context;
        this.activity = activity;
        checkDrawable = ContextCompat.getDrawable(this.context, R.drawable.ic_check_white_36dp_bg);
        inflater = LayoutInflater.from(this.context);
        this.counterView = counterView;

        this.headerTypeface = TypefaceUtils.getTypeface(this.context, 5);
        this.titleTypeface = TypefaceUtils.getTypeface(this.context, 1);
        // getDimensionPixelOffset truncates the tile size to whole pixels, while
        // getDimensionPixelSize rounds the font size.
        this.tileSize = context.getResources().getDimensionPixelOffset(com.veldeto.smartparent.R.dimen.channel_object_tile_size);
        this.tileFontSize = context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.channel_object_tile_font_size);
        this.letterTileProvider = new LetterTileProvider(context, tileFontSize);

        screenWidth = DisplayUtils.getMaxWidth(context);
        // The screen width is split into six columns. For example, a width of 1080 gives a
        // columnWidth of 180.
        columnWidth = screenWidth / 6;
    }


    /**
     * The view type comes from getItemViewType, which is the item's type field.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Despite its name, bindHeaderViewHolder binds the normal rows. The cast holds because
     * createItemViewHolder returns only ViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return inflateHeaderViewHolder(parent);
    }

    /**
     * The holder passed here is the HeaderViewHolder created by onCreateHeaderViewHolder.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        bindHeader((HeaderViewHolder) viewholder, position);
    }


    /**
     * Type 1 inflates a selectable contact row and type 2 inflates an info row with a progress
     * bar. Any other type, such as 0, throws IllegalArgumentException.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            final View view = this.inflater.inflate(R.layout.contacts_item_layout, parent, false);
            return new ContactViewHolder(view);
        } else if (viewType == 2) {
            final View view = this.inflater.inflate(R.layout.contacts_item_header_info_layout, parent, false);
            return new HeaderInfoViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }


    /**
     * Binds both row kinds. A contact row gets its name, avatar and selection state, and also a
     * click listener that carries out the whole selection toggle. An info row updates its progress
     * bar and its expand or collapse text.
     */
    public void bindHeaderViewHolder(final ViewHolder holder, final int position) {

        if (userIdsString == null) {
            String userIdStr = "";

            for (ContactItem item : this.contacts) {
                if (item.user != null) {
                    userIdStr = userIdStr + item.user.id + " ";
                    Log.i("ppp ", item.user.fname);
                }
            }
            userIdsString = userIdStr.trim();
        }

        if (holder instanceof ContactViewHolder) {
            final ContactViewHolder contactHolder = (ContactViewHolder) holder;
            final CheckBox checkBox = contactHolder.checkBox;

            final User user = this.contacts.get(position).user;

            Log.i("pppp", this.contacts.get(position).subtitle);

            // A contact row whose item has no user is cleared and not recorded in
            // holderPositions.
            if (user == null) {
                this.holderPositions.remove(contactHolder);
                Picasso.get().cancelRequest(contactHolder.avatarView);
                Glide.with(context).clear(contactHolder.avatarView);
                contactHolder.avatarView.setImageDrawable(null);
                contactHolder.nameView.setText("");
                contactHolder.rootLayout.setOnClickListener(null);
                checkBox.setChecked(false);
                contactHolder.rootLayout.setBackgroundResource(R.color.pure_white);
                return;
            } else {
                // The position is recorded before the listener is attached, so the listener's sync
                // loop also finds this holder.
                this.holderPositions.put((ContactViewHolder) holder, position);

                // The bitmap is kept in a one-element final array so that the click listener below
                // can reach the same bitmap.
                final Bitmap[] tiles = {user.localBitmap};

                if (tiles[0] == null) {
                    // Without a local bitmap, a tileSize square letter tile is drawn from "fname
                    // lname", and that string is passed both as the displayed name and as the key.
                    tiles[0] = this.letterTileProvider.createTileBitmap(user.fname + " " + user.lname, user.fname + " " + user.lname, tileSize, tileSize, true);
                }

                // Used as both the placeholder and the error image for the Picasso loads in this
                // bind.
                final BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), tiles[0]);

                // The listener first reloads the avatar, then selects or deselects the contact,
                // then updates the other holders that show the same user, and finally updates
                // counterView.
                contactHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        NoteUtils.sendScreenHit("Contact Pick");
                        // call glide or picasso
                        BitmapDrawable placeholder2 = new BitmapDrawable(context.getResources(), tiles[0]);
                        // With a profile URL, Picasso loads a circle-cropped image. Without one,
                        // the tile is encoded to PNG bytes and Glide loads those bytes. PNG
                        // ignores the quality argument of 100.
                        if (!TextUtils.isEmpty(user.profile_pic_url)) {
                            Picasso.get().load(user.profile_pic_url).transform(new CircleTransform()).placeholder(placeholder2).error(placeholder2).into(contactHolder.avatarView);
                        } else {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            tiles[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
                            Glide.with(context).asBitmap().load(stream.toByteArray()).into(contactHolder.avatarView);
                        }


                        // The iterator is created before the toggle. Nothing in this listener adds
                        // to or removes from holderPositions, so iterating it later stays valid.
                        Iterator<ContactViewHolder> viewHolderIterator = holderPositions.keySet().iterator();

                        // The current checkbox state decides the direction: an unchecked row is
                        // selected and a checked row is deselected.
                        if (!contactHolder.checkBox.isChecked()) {
                            HashSet<String> users = new HashSet<String>(selectedIds);

                            // The HashSet removes duplicate ids before counting. For example, with
                            // 20 distinct ids already selected, a 21st tap shows the limit message
                            // and returns without selecting anything.
                            if (users.size() >= maxSelection) {
                                try {
                                    // From API 26 the Material Snackbar is anchored to
                                    // recyclerView. Below that, the SnackBar builder is used on
                                    // the activity. Any exception from either is sent to
                                    // Crashlytics instead of being thrown.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        Snackbar.make(recyclerView, "You can select a mixumum of " + maxSelection + " contacts only.", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        new SnackBar.Builder(activity).withMessage("You can select a mixumum of " + maxSelection + " contacts only.").withStyle(SnackBar.Style.INFO).show();
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                }
                                return;
                            } else if (TextUtils.isEmpty(user.subscribedChannels)) {
                                try {
                                    UoloLogger.error("ContactsStickyAdapter", "User is not yet downloaded");
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        Snackbar.make(recyclerView, "Kindly sync and reopen the app.", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        new SnackBar.Builder(activity).withMessage("Kindly sync and reopen the app.").withStyle(SnackBar.Style.INFO).show();
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                }
                                return;
                            }

                            contactHolder.checkBox.setChecked(true);
                            contactHolder.rootLayout.setBackgroundResource(R.color.selected_contact_color);
                            selectedIds.add(user.id);

                            // subscribedChannels holds comma-separated channel ids. Each id that
                            // ChannelRepository resolves adds 1 to the count for that channel's
                            // name, so "c1,c2" resolving to A and B adds one to both A and B.
                            String splStr[] = user.subscribedChannels.split(",");

                            ChannelRepository channelRepository = new ChannelRepository(context);

                            for (int j = 0; j < splStr.length; j++) {
                                if (channelRepository.getChannelById(splStr[j]) != null) {

                                    String ch = channelRepository.getChannelById(splStr[j]).name;

                                    if (channelCounts.containsKey(ch)) {
                                        channelCounts.put(ch, channelCounts.get(ch) + 1);
                                    } else {
                                        channelCounts.put(ch, 1);
                                    }
                                }
                            }

                        } else {
                            contactHolder.checkBox.setChecked(false);
                            contactHolder.rootLayout.setBackgroundResource(R.color.pure_white);
                            // user.id is a String, so this calls List.remove(Object), which
                            // removes the first matching id rather than the element at an index.
                            selectedIds.remove(user.id);

                            // This reverses the selection counting. An existing count goes down by
                            // 1, for example from 1 to 0, and a name not counted yet is stored as
                            // 0.
                            String splStr[] = user.subscribedChannels.split(",");
                            ChannelRepository channelRepository = new ChannelRepository(context);

                            for (int j = 0; j < splStr.length; j++) {
                                if (channelRepository.getChannelById(splStr[j]) != null) {

                                    String ch = channelRepository.getChannelById(splStr[j]).name;

                                    if (channelCounts.containsKey(ch)) {
                                        channelCounts.put(ch, channelCounts.get(ch) - 1);
                                    } else {
                                        channelCounts.put(ch, 0);
                                    }
                                }
                            }
                        }


                        // refresh all selected check boxes
                        while (viewHolderIterator.hasNext()) {
                            ContactViewHolder holder = viewHolderIterator.next();
                            // get actual contact
                            int pos = holderPositions.get(holder);
                            if (pos < contacts.size()) {
                                User rowUser = contacts.get(pos).user;
                                Log.i("subgroups ", user.subscribedChannels);
                                String subTitle = contacts.get(pos).subtitle;
                                // compareTo returning 0 means the two ids are equal strings. Rows
                                // with a null user or a null id are skipped.
                                if (rowUser != null && rowUser.id != null && user != null && user.id != null && rowUser.id.compareTo(user.id) == 0) {
                                    if (contactHolder.checkBox.isChecked()) {
                                        holder.checkBox.setChecked(true);
                                        holder.rootLayout.setBackgroundResource(R.color.selected_contact_color);
                                    } else {
                                        holder.checkBox.setChecked(false);
                                        holder.rootLayout.setBackgroundResource(R.color.pure_white);
                                        if (!TextUtils.isEmpty(user.profile_pic_url)) {
                                            Picasso.get().load(user.profile_pic_url).resize(50, 50).centerCrop().placeholder(placeholder).error(placeholder).into(holder.avatarView);
                                        } else {
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            tiles[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            Glide.with(context).asBitmap().load(stream.toByteArray()).into(holder.avatarView);
                                        }
                                    }
                                }
                            }
                        }

                        Log.i("CheckBox", selectedIds.toString());

                        // update counter
                        if (counterView != null) {
                            if (selectedIds.size() > 0) {
                                counterView.setVisibility(View.VISIBLE);
                            } else {
                                counterView.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                contactHolder.nameView.setText(user.fname + " " + user.lname);
                if (!TextUtils.isEmpty(user.profile_pic_url)) {
                    Picasso.get().load(user.profile_pic_url).resize(50, 50).centerCrop().placeholder(placeholder).error(placeholder).into(contactHolder.avatarView);
                } else {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tiles[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
                    Glide.with(context).asBitmap().load(stream.toByteArray()).into(contactHolder.avatarView);
                }

                // Holders are recycled, so the checked state and highlight are rebuilt from
                // selectedIds on every bind rather than taken from the previous contents of the
                // view.
                int index = selectedIds.indexOf(user.id);

                if (index >= 0) {
                    contactHolder.checkBox.setChecked(true);
                    contactHolder.rootLayout.setBackgroundResource(R.color.selected_contact_color);
                } else {
                    contactHolder.checkBox.setChecked(false);
                    contactHolder.rootLayout.setBackgroundResource(R.color.pure_white);
                    if (!TextUtils.isEmpty(user.profile_pic_url)) {
                        Picasso.get().load(user.profile_pic_url).resize(50, 50).centerCrop().placeholder(placeholder).error(placeholder).into(contactHolder.avatarView);
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        tiles[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Glide.with(context).asBitmap().load(stream.toByteArray()).into(contactHolder.avatarView);
                    }
                }
            }
        } else if (holder instanceof HeaderInfoViewHolder) {
            // onFooterClick fires on every bind of an info row, not on a tap. clickCallback is not
            // null-checked here, so it must be set before an info row is bound.
            clickCallback.onFooterClick();
            HeaderInfoViewHolder infoHolder = (HeaderInfoViewHolder) holder;
            final ContactItem contactItem = this.contacts.get(position);

            // The selected flag shows the progress bar, and the checked flag chooses the text. For
            // example, count 12 with checked set gives "12 Members (Click to Collapse)".
            if (contactItem.selected) {
                infoHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                infoHolder.progressBar.setVisibility(View.GONE);
            }

            if (contactItem.checked) {
                infoHolder.infoView.setText(contactItem.count + " Members (Click to Collapse)");
            } else {
                infoHolder.infoView.setText(contactItem.count + " Members (Click to Expand)");
            }

        }
    }

    /**
     * Returns 0 for a null list, while the other methods index contacts directly and need it to be
     * non-null.
     */
    @Override
    public int getItemCount() {
        return this.contacts != null ? this.contacts.size() : 0;
    }

    /**
     * The item's type must be 1 or 2, or else createItemViewHolder throws.
     */
    @Override
    public int getItemViewType(int position) {
        return this.contacts.get(position).type;
    }

    /**
     * Rows share a sticky header when their titles hash to the same value. If reading the title
     * fails, for example because it is null, the exception is logged and the hash of the empty
     * string is returned, so all such rows share one header id. A hash of Integer.MIN_VALUE stays
     * negative because Math.abs cannot negate it.
     */
    @Override
    public long getHeaderId(int position) {
        try {
            return Math.abs(this.contacts.get(position).title.hashCode());
        } catch (Exception e) {
            UoloLogger.info("ContactsStickyAdapter", e.toString());
            if (position > 0) {
                getHeaderId(position - 1);
                return "".hashCode();
            }
            return "".hashCode();
        }
    }

    /**
     * Maps a channel name to the number of selected contacts subscribed to it. The click handler
     * changes it, and clearSelection empties it.
     */
    HashMap<String, Integer> channelCounts = new HashMap<>();

    public ContactsStickyAdapter.HeaderViewHolder inflateHeaderViewHolder(ViewGroup parent) {
        final View view = this.inflater.inflate(R.layout.contacts_item_header_layout, parent, false);
        return new ContactsStickyAdapter.HeaderViewHolder(view);
    }

    /**
     * Shows the subtitle and member count of the item at the position the sticky-header library
     * asks for.
     */
    public void bindHeader(ContactsStickyAdapter.HeaderViewHolder holder, int position) {
        UoloLogger.info("ContactsStickyAdapter", "onBindHeaderViewHolder " + position);
        final ContactItem contactItem = this.contacts.get(position);

        holder.nameView.setText(contactItem.subtitle);
        holder.countView.setText(contactItem.count + " Members");
    }

    public class ContactViewHolder extends ViewHolder {
        protected CircularImageView avatarView;

        protected TextView nameView;

        protected CheckBox checkBox;

        CircularStatusView statusView;

        protected RelativeLayout rootLayout;

        /**
         * Adds a ripple background on API 21 and above. A tap on the item view passes
         * getAdapterPosition to onContactClick, and that value is -1 (NO_POSITION) when the holder
         * is no longer bound.
         */
        public ContactViewHolder(final View view) {
            super(view);
            if (Build.VERSION.SDK_INT >= 21) {
                view.setBackgroundResource(R.drawable.ripple_bg);
            }
            this.avatarView = view.findViewById(R.id.display_picture_imageview);
            this.nameView = view.findViewById(R.id.nameView);
            this.checkBox = view.findViewById(R.id.isChecked);
            this.statusView = view.findViewById(R.id.contact_image_border);
            this.rootLayout = view.findViewById(R.id.contacts_item_layout_root);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallback == null) {
                        return;
                    }
                    clickCallback.onContactClick(getAdapterPosition());
                }
            });

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView countView;

        public HeaderViewHolder(final View view) {
            super(view);
            this.nameView = view.findViewById(R.id.nameView);
            this.countView = view.findViewById(R.id.countView);
        }
    }

    /**
     * A tap passes the row's adapter position to onHeaderClick. This is separate from the
     * onFooterClick call made while the row is bound.
     */
    public class HeaderInfoViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        protected TextView infoView;

        public HeaderInfoViewHolder(final View view) {
            super(view);
            this.infoView = view.findViewById(R.id.header_info_view);
            this.progressBar = view.findViewById(R.id.progress_bar_contacts_loading);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallback == null) {
                        return;
                    }
                    int position = getAdapterPosition();
                    clickCallback.onHeaderClick(position);

                }
            });

        }
    }


    /**
     * Returns the same list the adapter binds from, not a copy.
     */
    public List<ContactItem> getContacts() {
        return contacts;
    }

    /**
     * Returns the same list the click handler changes, so a caller that changes it also changes
     * the selection.
     */
    public List<String> getSelectedIds() {
        return this.selectedIds;
    }

    /**
     * Clears the channel counts and unchecks the bound holders whose positions are still in range.
     * notifyDataSetChanged only schedules a rebind, so the rows are rebound after selectedIds is
     * cleared below and come back unselected.
     */
    public void clearSelection() {

        this.channelCounts.clear();

        Iterator<ContactViewHolder> viewHolderIterator = holderPositions.keySet().iterator();

        while (viewHolderIterator.hasNext()) {
            ContactViewHolder holder = viewHolderIterator.next();
            int pos = holderPositions.get(holder);
            if (pos < contacts.size()) {
                final User user = contacts.get(pos).user;


                holder.checkBox.setChecked(false);
            }
        }

        notifyDataSetChanged();

        counterView.setVisibility(View.GONE);
        this.selectedIds.clear();
    }

    public void onSelectionChanged() {
    }


    /**
     * Changing the list here does not notify the RecyclerView, so the caller must call a notify
     * method afterwards.
     */
    public void setContacts(List<ContactItem> contacts) {
        this.contacts = contacts;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * onContactClick receives a tapped contact row's adapter position, onHeaderClick receives a
     * tapped info row's position, and onFooterClick fires whenever an info row is bound.
     */
    public interface ClickCallback {
        void onContactClick(int contactItem);

        void onHeaderClick(int position);

        void onFooterClick();
    }

}
