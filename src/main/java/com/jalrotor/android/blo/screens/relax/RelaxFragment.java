/*
 * Lists relax types straight from the database. A FirebaseRecyclerAdapter watches the relax types
 * location and binds each child to a RelaxHolder, which shows the title and keeps the child's key
 * as its view tag. A click reads that tag back and passes it to the host through RelaxCallback.
 * The adapter is built anew in every onCreateView and cleaned up in onDestroyView, so each view
 * does its own database listening.
 */
package com.jalrotor.android.blo.screens.relax;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DatabaseReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.RelaxType;
import com.jalrotor.android.blo.util.FirebaseUtils;

import timber.log.Timber;

public class RelaxFragment extends Fragment {

    private FirebaseRecyclerAdapter<RelaxType, RelaxHolder> mRelaxAdapter;
    private DatabaseReference mRelaxTypesReference;
    private RecyclerView mRelaxTypesList;

    /**
     * Holds the host activity when it implements RelaxCallback and is null otherwise. It is set in
     * onAttach and cleared in onDetach, so clicks while detached do nothing.
     */
    private RelaxCallback mListener;

    /**
     * Shared by every holder. The tag set in RelaxHolder.load is the database key, and a row that
     * has not been bound yet has a null tag and is ignored.
     */
    private View.OnClickListener mRelaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Timber.d("session clicked " + v.getTag());
            if (mListener != null) {
                String relaxKey = (String) v.getTag();
                if (relaxKey != null) {
                    mListener.onRelaxSelected(relaxKey);
                }
            }
        }
    };




    public static RelaxFragment newInstance() {
        RelaxFragment fragment = new RelaxFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_relax, container, false);

        mRelaxTypesList = (RecyclerView) root.findViewById(R.id.list);

        // initialise the database reference
        mRelaxTypesReference = FirebaseUtils.getRelaxTypesReference();
        mRelaxTypesReference.keepSynced(true);

        // Each child of the location becomes one row, converted to RelaxType and inflated from
        // relax_item. The adapter follows later additions and removals under the reference.
        mRelaxAdapter = new FirebaseRecyclerAdapter<RelaxType, RelaxHolder>(RelaxType.class, R.layout.relax_item,
                RelaxHolder.class, mRelaxTypesReference) {

            @Override
            protected void populateViewHolder(RelaxHolder holder, RelaxType relaxType, int position) {
                // getRef(position) gives that row's database reference, so its key is the same key
                // the activity's map uses.
                holder.load(RelaxFragment.this, relaxType, mRelaxAdapter.getRef(position).getKey());
            }

            @Override
            public RelaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final RelaxHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                // The listener is attached once per holder here rather than on each bind, because
                // binding only changes the tag it reads.
                viewHolder.setClickListener(mRelaxClickListener);
                return viewHolder;
            }
        };

        mRelaxTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRelaxTypesList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // item changes don't force a full layout of the list.
        mRelaxTypesList.setHasFixedSize(true);
        mRelaxTypesList.setAdapter(mRelaxAdapter);

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's database listening; the next view builds its own adapter.
        mRelaxAdapter.cleanup();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RelaxCallback) {
            mListener = (RelaxCallback) context;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public static class RelaxHolder extends RecyclerView.ViewHolder {

        private final View mView;

        private final TextView mTitleView;



        public RelaxHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.relax_title);
        }

        public void setClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }

        @Override
        public String toString() {
            // Appends the shown title in quotes to the default holder text.
            return super.toString() + " '" + mTitleView.getText() + "'";
        }

        public void load(RelaxFragment fragment, RelaxType relaxType, String key) {
            // The click listener reads this key back, so it must be set on every bind, since
            // holders are reused for other rows.
            mView.setTag(key);

            mTitleView.setText(relaxType.getTitle());
        }
    }
}
