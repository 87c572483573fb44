/*
 * Binds a list of categories to feed cells showing the name, an icon loaded with Picasso and a
 * follow button. Follow state is read from the logged-in user's categoriesFollowed on each bind
 * and each tap. Changes go through UserManager, and an optional listener is told of each follow or
 * unfollow. Tapping the image either toggles following or opens CategoryHomeActivity, depending on
 * imageIsCategoryToggle, which can be changed after construction.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.CategoryHomeActivity;
import com.ixnelin.muse.listeners.CategoryFollowUnFollowListener;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.Category;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CategoriesFeedAdapter
        extends RecyclerView.Adapter<CategoriesFeedAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list is used directly, so changes to it show only after a notify call.
     */
    private List<Category> categories;

    //This toggles between being able to follow and unfollow the category by tapping on the category image
    private boolean imageIsCategoryToggle = false;

    /**
     * This constructor leaves the listener null; setFollowUnFollowListener can supply one later.
     */
    public CategoriesFeedAdapter(List<Category> categories, boolean imageIsCategoryToggle, Context context) {
        this.categories = categories;
        this.imageIsCategoryToggle = imageIsCategoryToggle;
        this.context = context;
    }

    /**
     * Optional; every use checks it for null, so taps still work without one.
     */
    private CategoryFollowUnFollowListener followUnFollowListener;
    public CategoriesFeedAdapter(List<Category> categories, boolean imageIsCategoryToggle, CategoryFollowUnFollowListener listener, Context context) {
        this.categories = categories;
        this.imageIsCategoryToggle = imageIsCategoryToggle;
        this.followUnFollowListener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setImageIsCategoryToggle(boolean isCategoryToggle) {
        imageIsCategoryToggle = isCategoryToggle;
    }

    public void setFollowUnFollowListener(CategoryFollowUnFollowListener listener) {
        this.followUnFollowListener = listener;
    }

    public CategoryFollowUnFollowListener getFollowUnFollowListener() {
        return this.followUnFollowListener;
    }

    /**
     * Holds the views of one cell so binding doesn't look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup cellView;
        public RelativeLayout categoryNameWrapper;
        public TextView categoryNameTextView;
        public ImageView categoryImageView;
        public ImageButton categoryImageButton;

        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            categoryNameWrapper = (RelativeLayout) cellView.findViewById(R.id.category_name_wrapper);
            categoryNameTextView = (TextView) cellView.findViewById(R.id.category_name_text_view);
            categoryImageView = (ImageView) cellView.findViewById(R.id.category_image_view);
            categoryImageButton = (ImageButton) cellView.findViewById(R.id.category_follow_button);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_category_feed, parent, false);

        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Category category = categories.get(position);

        viewHolder.categoryNameTextView.setText(category.name);

        // Uses the view's context for Picasso and for starting the activity; this local shadows
        // the field.
        final Context context = viewHolder.categoryImageView.getContext();
        // Both callbacks are empty, so a failed icon load is not reported anywhere.
        Picasso.with(context).load(category.iconUrlString)
                .into(viewHolder.categoryImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });

        //This makes the category name non-interactive
        viewHolder.categoryNameWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing
            }
        });

        //Determines if the category image should follow category when tapped
        //or if it should enter the category home activity when tapped
        viewHolder.categoryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageIsCategoryToggle) {
                    // With no logged-in user the tap does nothing in toggle mode.
                    if (UserManager.instance().loggedInUser() == null) {
                        return;
                    }
                    // Here the listener hears of the change before UserManager is called; the
                    // follow button below calls UserManager first.
                    if (UserManager.instance().loggedInUser().categoriesFollowed.contains(category.id)) {
                        if (CategoriesFeedAdapter.this.followUnFollowListener != null) {
                            followUnFollowListener.didUnFollow(category.id);
                        }
                        UserManager.instance().unfollowCategory(category.id, category.name, null);
                    }  else {
                        if (CategoriesFeedAdapter.this.followUnFollowListener != null) {
                            followUnFollowListener.didFollow(category.id);
                        }
                        UserManager.instance().followCategory(category.id, category.name, null);
                    }
                } else {
                    // Opens the category home screen with the id and with the name under the
                    // "title" extra.
                    Intent intent = new Intent(context, CategoryHomeActivity.class);
                    intent.putExtra(CategoryHomeActivity.CATEGORY_ID_PARAM, category.id);
                    intent.putExtra("title", category.name);
                    context.startActivity(intent);
                }

            }
        });

        // The icon is chosen at bind time, so it shows the follow state as of the last bind until
        // the row is bound again.
        if (UserManager.instance().loggedInUser() != null
                && UserManager.instance().loggedInUser().categoriesFollowed.contains(category.id)) {
            viewHolder.categoryImageButton.setImageResource(R.drawable.ic_followed_pink);
        } else {
            viewHolder.categoryImageButton.setImageResource(R.drawable.ic_add_circle_white);
        }
        // Toggles following the same way as the image does in toggle mode, and works whatever
        // imageIsCategoryToggle is set to.
        viewHolder.categoryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.instance().loggedInUser() == null) {
                    return;
                }
                if (UserManager.instance().loggedInUser().categoriesFollowed.contains(category.id)) {
                    UserManager.instance().unfollowCategory(category.id, category.name, null);
                    if (CategoriesFeedAdapter.this.followUnFollowListener != null) {
                        followUnFollowListener.didUnFollow(category.id);
                    }
                }  else {
                    UserManager.instance().followCategory(category.id, category.name, null);
                    if (CategoriesFeedAdapter.this.followUnFollowListener != null) {
                        followUnFollowListener.didFollow(category.id);
                    }
                }
            }
        });
    }
}
