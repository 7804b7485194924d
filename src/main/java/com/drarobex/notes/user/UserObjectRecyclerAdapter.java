/*
 * Shows a list of user objects in a RecyclerView, sorted case-insensitively by full name. The
 * constructor copies and sorts the given list once. Each bind fills in the name, a role label, an
 * avatar and its border, and makes a tap open the member's profile screen. A long press stores the
 * bound position in selectedPosition, which the holder's context-menu listener and getSelectedUser
 * read later. filterAdmins, removeUserById and replaceUser change the list in place and call no
 * notify method, so the caller refreshes the RecyclerView.
 */
package com.drarobex.notes.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.circularstatusview.CircularStatusView;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.ValidationUtils;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.ui.groupChannel.GroupProfileActivity;
import com.drarobex.notes.utils.ContextMenuCallback;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class UserObjectRecyclerAdapter extends RecyclerView.Adapter<UserObjectRecyclerAdapter.ViewHolder> {

    private Context context;
    private int itemLayoutId;
    private ArrayList<UserObject> objects;

    /**
     * A value of -1 means nothing is selected. Readers check the range, so -1 or a position past
     * the end gives no menu and a null user.
     */
    private int selectedPosition = -1;
    private ContextMenuCallback contextMenuCallback;
    private Typeface boldTypeface, regularTypeface;
    private int tileSize;
    private int tileFontSize;
    private LetterTileProvider letterTileProvider;

    public UserObjectRecyclerAdapter(Context context, int itemLayoutId, @NonNull ArrayList<UserObject> objs) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        // The caller's list is copied, so removals and replacements here leave it untouched.
        objects = new ArrayList<>();
        objects.addAll(objs);
        // Used as both the width and the height of the letter-tile bitmap drawn for users with no
        // avatar.
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        // Sorting happens only here, and each full name must be non-null or the comparator throws.
        // Removals keep the order, and replaceUser keeps the old slot even if the name changed.
        Collections.sort(objects, new AlphabetComparator());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final UserObject uobject = objects.get(position);

        holder.nameView.setText(uobject.getFullName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the member's profile, with the groups the viewer shares with them
                Intent intent = new Intent(context, GroupProfileActivity.class);
                // The viewer's logged-in id goes with the tapped member's id, so the profile
                // screen knows both sides.
                intent.putExtra("user_id", NoteUtils.getLoggedInUserId(context));
                intent.putExtra("profile_user_id", uobject.getUserId());
                context.startActivity(intent);
            }
        });

        // This compares identity with the last element, so only the final row hides its divider.
        // The else branch is needed because holders are recycled and may carry GONE from an
        // earlier bind.
        if(uobject == objects.get(objects.size() - 1)){
            holder.bottomLine.setVisibility(View.GONE);
        }else{
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        // A synced user is labelled ADMIN outright, and the role id is not read.
        if(uobject.isSynced()) {
            holder.adminLabel.setVisibility(View.VISIBLE);
            holder.adminLabel.setText("ADMIN");
        } else {
            String role_id_string = uobject.getRoleId();

            // A null, empty or non-numeric role id hides the label, and so does any number other
            // than 6, 7 or 8.
            if(role_id_string != null && !role_id_string.isEmpty() && ValidationUtils.isNumeric(role_id_string)){
                int role_id =  Integer.valueOf(role_id_string).intValue();
                holder.adminLabel.setVisibility(View.VISIBLE);
                switch (role_id){
                    // Role 6 depends on the division: a null, empty or "0" divId gives PARENT, and
                    // any other value, such as "12", gives STUDENT.
                    case 6:
                        String divId = uobject.getDivId();
                        if(divId == null || divId.isEmpty() || divId.equals("0")){
                            holder.adminLabel.setText("PARENT");
                        }else {
                            holder.adminLabel.setText("STUDENT");
                        }
                        break;
                    case 7:
                        holder.adminLabel.setText("TEACHER");
                        break;
                    case 8:
                        holder.adminLabel.setText("STUDENT");
                        break;
                    default:
                        holder.adminLabel.setVisibility(View.GONE);
                        break;

                }
            }else {
                holder.adminLabel.setVisibility(View.GONE);
            }
        }

        // With no avatar bitmap, a letter tile is drawn from the full name at tileSize by
        // tileSize.
        Bitmap profilePic = uobject.getAvatar();
        if(profilePic == null) {
            //noinspection ConstantConditions
            profilePic = letterTileProvider.createTileBitmap(uobject.getFullName(), uobject.getFullName(), tileSize, tileSize, true);
        }
        int imageWidth = DisplayUtils.getScreenWidth(this.context) / 6;
        Bitmap roundPic = new CircleTransform().transform(profilePic);
        // The border takes the tile colour for the name, so the same name always gets the same
        // ring colour.
        holder.pictureBorder.setPortionsColor(letterTileProvider.getTileColor(uobject.getFullName()));

        // This circular bitmap serves as both the placeholder and the error image, so a failed
        // download still shows the avatar or tile.
        BitmapDrawable placeholder = new BitmapDrawable(this.context.getResources(), roundPic);

        // With a URL, the loaded image is cropped to a circle and the border is hidden. Without
        // one, any pending request on this recycled view is cancelled first, so a late image from
        // an earlier row cannot replace the placeholder.
        if(!TextUtils.isEmpty(uobject.getProfilePicUrl())) {
            Picasso.get().load(uobject.getProfilePicUrl())

                    .transform(new CircleTransform())
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(holder.pictureView);
            holder.pictureBorder.setVisibility(View.GONE);
        }else {
            holder.pictureBorder.setVisibility(View.VISIBLE);
            Picasso.get().cancelRequest(holder.pictureView);
            //noinspection ConstantConditions
            holder.pictureView.setImageDrawable(placeholder);
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled, so the view goes on to build
                // its context menu, and that menu reads the position stored here.
                selectedPosition = position;
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public ImageView pictureView;
        CircularStatusView pictureBorder;
        public TextView nameView;
        View bottomLine;
        TextView adminLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            pictureView = (ImageView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_imageview);
            pictureBorder = (CircularStatusView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_border);
            nameView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.nameView);

            bottomLine = itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.bottom_line_view);

            adminLabel = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tv_admin);

            // The holder builds its own context menu, using the adapter's callback and the
            // selectedPosition from the last long press.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(final ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // A menu is inflated only when a callback is set, the stored position is in range, the
            // user is not synced, and the callback returns a non-null inflater. Otherwise the menu
            // stays empty.
            if(contextMenuCallback == null)
                return;

            if(selectedPosition < 0 || selectedPosition >= objects.size())
                return;

            final UserObject obj = objects.get(selectedPosition);

            if(obj.isSynced())
                return;

            MenuInflater mi = contextMenuCallback.getMenuInflater(1);
            if (mi == null)
                return;

            mi.inflate(contextMenuCallback.getMenuResId(1), contextMenu);
        }
    }

    public void setContextMenuCallback(ContextMenuCallback contextMenuCallback) {
        this.contextMenuCallback = contextMenuCallback;
    }

    /**
     * When is_teacher is false, every user whose synced flag is false is removed, leaving only the
     * rows labelled ADMIN. When it is true the list is left as it is. Afterwards selectedPosition
     * may point at a different user.
     */
    public void filterAdmins(boolean is_teacher){
        if(!is_teacher) {
            Iterator itr = objects.iterator();
            while (itr.hasNext()) {
                if (!((UserObject) itr.next()).isSynced()) {
                    itr.remove();
                }
            }
        }
    }

    public UserObject getSelectedUser() {
        if(selectedPosition < 0 || selectedPosition >= objects.size())
            return null;

        return objects.get(selectedPosition);
    }


    /**
     * Names are lowercased before compareTo, so case does not split the order: "alice" sorts
     * before "Bob" because "alice" is less than "bob".
     */
    private class AlphabetComparator implements Comparator<UserObject> {

        @Override
        public int compare(UserObject o1, UserObject o2) {
            return compareByName(o1, o2);
        }

        public int compareByName(UserObject o1, UserObject o2) {
            String name1 = o1.getFullName().toLowerCase();
            String name2 = o2.getFullName().toLowerCase();

            return name1.compareTo(name2);
        }
    }

    public void doNothing() {
    }

    /**
     * Removes the first user whose id equals uid and returns it, or returns null when none
     * matches. Every stored user id must be non-null.
     */
    public UserObject removeUserById(String uid){
        Iterator<UserObject> uoit = this.objects.iterator();

        while (uoit.hasNext()){
            UserObject uo = uoit.next();
            if(uo.getUserId().equals(uid)) {
                uoit.remove();
                return uo;
            }
        }

        return null;
    }

    /**
     * The replacement keeps the old position, so the sort slot and any stored selection stay where
     * they were. It returns false for a null object or an unknown id.
     */
    public boolean replaceUser(UserObject obj){
        if(obj == null)
            return false;

        for(int position = 0; position < this.objects.size(); position++){
            UserObject uo = this.objects.get(position);
            if(obj.getUserId().equals(uo.getUserId())){
                this.objects.set(position, obj);
                return true;
            }
        }
        return false;
    }
}
