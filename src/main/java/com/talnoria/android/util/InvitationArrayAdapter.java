/*
 * Feeds a list of invitable friends to a list view and keeps a fixed Cant' find friend?
 * placeholder row as the last item. Rows with an email use the email layout, and the rest use the
 * Facebook layout with a loaded profile picture. In that layout, a row whose name contains friend?
 * is centred and has no picture or invite button. A selection map marks chosen friends with a
 * checkmark. The filter matches name prefixes, or email prefixes for unnamed friends, against the
 * full list and swaps in the result with the placeholder re-appended.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.talnoria.android.R;
import com.talnoria.android.data.Friend;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class InvitationArrayAdapter extends BaseAdapter
{
    private Context context;
    private Friend lastFriend = new Friend();
    /**
     * Selection per friend, keyed by Friend; only a value of Boolean.TRUE shows the checkmark, and
     * setStateMap replaces the whole map.
     */
    private HashMap<Friend, Boolean> isFriendSelected;
    /**
     * The unfiltered list that filtering searches. It is the caller's list object and holds the
     * placeholder, since the constructor adds it through displayFriends.
     */
    private ArrayList<Friend> friends;
    /**
     * The rows shown; it starts as the same object as friends and is replaced by each published
     * filter result.
     */
    private ArrayList<Friend> displayFriends;
    private LinkedList<ArrayList<Friend>> filterResultQueue;
    private LayoutInflater inflater = null;

    public InvitationArrayAdapter(Activity context, ArrayList<Friend> aFriends)
    {
        lastFriend.setName("Cant' find friend?");
        isFriendSelected = new HashMap<Friend, Boolean>();

        this.context = context;
        friends = aFriends;
        displayFriends = aFriends;

        //friends is ArrayList object which cause displayFriends update every time we add friend
        displayFriends.add(lastFriend);
        filterResultQueue = new LinkedList<ArrayList<Friend>>();
        Log.d("displayFriends", "size = " + aFriends.size());
        inflater = ( LayoutInflater )this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Adds the placeholder to the caller's new list and redraws; a list that already holds the
     * placeholder gets it a second time.
     */
    public void setFriendsArray(ArrayList<Friend> newFriends)
    {
        friends = newFriends;
        displayFriends = newFriends;
        displayFriends.add(lastFriend);
        this.notifyDataSetChanged();
    }

    /**
     * Does not redraw; checkmarks change on the next getView.
     */
    public void setStateMap(HashMap<Friend, Boolean> stateMap)
    {
        isFriendSelected = stateMap;
    }

    public int getCount(){
        return displayFriends.size();
    }

    public Friend getItem(int position){
        return displayFriends.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    /**
     * Two layouts: type 0 for friends with a non-empty email, type 1 otherwise.
     */
    public int getViewTypeCount(){
        return 2;
    }

    public int getItemViewType(int position) {
        return ((getItem(position).getEmail() != null && !getItem(position).getEmail().isEmpty()) ? 0 : 1);
    }

    /**
     * Both view lookups always return null.
     */
    public View getViewByFbuid(String fbuid){
        return null;
    }

    public View getViewByEmail(String email){
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Friend friend = displayFriends.get(position);

        // A new row is inflated on every call and convertView is ignored, so no checkmark or
        // placeholder styling from a previous row carries over.
        if(getItemViewType(position) == 0){
            vi = inflater.inflate(R.layout.email_friend, null);
            TextView friend_email = (TextView) vi.findViewById(R.id.email_friend_email);
            friend_email.setText(friend.getEmail());

            ImageView avpic = (ImageView) vi.findViewById(R.id.email_friend_avpic);
            avpic.setBackgroundResource(R.drawable.default_avpic_bordered);

            // The name line is filled only when a name exists; otherwise it keeps the layout's own
            // text.
            if(friend.getName() != null && !friend.getName().isEmpty()){
                TextView friend_name = (TextView) vi.findViewById(R.id.email_friend_name);
                friend_name.setText(friend.getName());
            }
        }else{
            vi = inflater.inflate(R.layout.facebook_friend, null);
            TextView friend_name = (TextView) vi.findViewById(R.id.facebook_friend_name);
            friend_name.setText(friend.getName());

            ImageView avpic = (ImageView) vi.findViewById(R.id.friend_avpic);
            ImageLoader.getInstance().displayImage(friend.getProfilePic(), avpic);


            // The placeholder is recognised by its name text, so any Facebook-layout friend whose
            // name contains friend? gets the same centred look.
            if(friend.getName().contains("friend?")){
                LinearLayout details = (LinearLayout) vi.findViewById(R.id.details);
                avpic.setVisibility(View.GONE);
                friend_name.setTextColor(parent.getResources().getColor(R.color.orange));
                ImageView img_invite_btn = (ImageView) vi.findViewById(R.id.invite_btn);
                img_invite_btn.setVisibility(View.GONE);
                details.setGravity(Gravity.CENTER);
                details.setPadding(0,23,0,15);
            }
        }
        // Entries missing from the map, or mapped to false, keep the layout's default invite
        // image.
        if(isFriendSelected.get(displayFriends.get(position)) == Boolean.TRUE){
            ImageView cb = (ImageView)vi.findViewById(R.id.invite_btn);
            cb.setImageResource(R.drawable.checkmark);
        }
        return vi;
    }

    public Filter getFilter(){
        Filter filter = new Filter(){
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values are replaced by a copy of the full list, so later edits to the
                // displayed list do not touch friends.
                if(results.values == null){
                    // no filter result available, recover the full friend list
                    results = new FilterResults();
                    results.count = friends.size();
                    results.values = ((ArrayList<Friend>)friends.clone());
                }
                filterResultQueue.addLast((ArrayList<Friend>)results.values);
                // The queue holds one list at a time here: the result just added is polled
                // straight back out as the displayed list.
                displayFriends = filterResultQueue.poll();
                // The placeholder is moved to the end so it stays the one last row of any result.
                displayFriends.remove(lastFriend);
                displayFriends.add(lastFriend);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                Log.d("constraint", (String)constraint);
                results.count = 0;
                results.values = new ArrayList<Friend>();

                if (constraint != null && constraint.length() != 0) {
                    // loop through friend list to find results
                    ArrayList<Friend> matchingFriends = new ArrayList<Friend>();
                    // Filtering runs on a background thread, so the loop walks a clone as a
                    // snapshot while the UI thread may change friends.
                    for(Friend f : ((ArrayList<Friend>)friends.clone())){
                        if(f.getName() != null){
                            // Case-insensitive prefix match: constraint jo matches John Smith but
                            // not Mary Jo.
                            if(f.getName().toLowerCase(new Locale("en_US")).startsWith(constraint.toString().toLowerCase())){
                                matchingFriends.add(f);
                            }
                        }else{
                            // Friends without a name are matched on their email instead.
                            if(f.getEmail().toLowerCase(new Locale("en_US")).startsWith(constraint.toString().toLowerCase())){
                                matchingFriends.add(f);
                            }
                        }
                    }
                    results.values = matchingFriends;
                    results.count = matchingFriends.size();
                }else{
                    Log.d("result size",""+results.count);
                    results.count = friends.size();
                    // An empty constraint publishes friends itself rather than a copy, so the
                    // placeholder step in publishResults then acts on friends directly.
                    results.values = friends;
                }
                Log.d("result size",""+results.count);
                return results;
            }
        };
        return filter;
    }
}
