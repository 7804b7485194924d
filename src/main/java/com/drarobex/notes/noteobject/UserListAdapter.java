/*
 * Shows AssignmentUserModel entries as rows with a name and a round picture. Each row gets a
 * circular letter tile built from the user's name. The tile is shown directly when the user has no
 * image URL. Otherwise it serves as Picasso's placeholder and error image while the URL loads with
 * a circle transform. The ring around the picture is coloured by the tile provider's colour for
 * that name.
 */
package com.drarobex.notes.noteobject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.devlomi.circularstatusview.CircularStatusView;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.ui.notelist.AssignmentUserModel;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<AssignmentUserModel> {

    /**
     * Tile edge in pixels, read from a dimension resource and used for both width and height.
     */
    private final int tileSize;
    private final int tileFontSize;
    private final Context context;
    private final List<AssignmentUserModel> items;
    private LetterTileProvider letterTileProvider;

    public UserListAdapter(@NonNull Context context, int resource, @NonNull List<AssignmentUserModel> items) {
        super(context, resource, items);
        this.items=items;
        this.context=context;
        // The dimensions come from a different R class than the row layout and ids used in
        // getView, so both resource sets must be present.
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
    }

    @SuppressLint("ViewHolder")
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is not reused: every call inflates a fresh row, and the lint warning for
        // that is suppressed above.
        AssignmentUserModel user=items.get(position);

        LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView= inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.item_assignment_dialog_list_layout,parent,false);

        ImageView ivDisplayPicture = (ImageView) mView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_user_profile_image);
        TextView tvUserName = (TextView) mView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tv_user_name);
        CircularStatusView displayPictureStatus = (CircularStatusView) mView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_border);

        tvUserName.setText(user.getName());

        BitmapDrawable defaultImage = null;
        // The name is passed as both text arguments to the tile provider, and the square tile is
        // then cut to a circle.
        Bitmap letterTile = letterTileProvider.createTileBitmap(user.getName(), user.getName(), tileSize, tileSize, true);
        CircleTransform transform=new CircleTransform();
        Bitmap circleBitmap = transform.transform(letterTile);
        displayPictureStatus.setPortionsColor(letterTileProvider.getTileColor(user.getName()));
        final BitmapDrawable ld = new BitmapDrawable(context.getResources(), circleBitmap);
        defaultImage = ld;

        // TextUtils.isEmpty treats null and empty alike, so both cases fall back to the letter
        // tile.
        if (!TextUtils.isEmpty(user.getImageUrl())) {
            // The tile shows while the image loads and again if the load fails, so the picture is
            // never left blank.
            Picasso.get()
                    .load(user.getImageUrl())
                    .transform(new CircleTransform())
                    .placeholder(defaultImage)
                    .error(defaultImage)
                    .into(ivDisplayPicture);
        }
        else {
            ivDisplayPicture.setImageDrawable(defaultImage);
        }

        return mView;
    }
}
