/*
 * Flattens sections into RecyclerView positions: after the global header count, every section with
 * at least one item contributes a header row followed by its item rows, and empty sections take no
 * rows. Section sizes are cached by reloadSizes(), and each position lookup walks that cache from
 * section 0, so reload() must be called after the data changes. View types carry the header marker
 * in the top bit and the subclass's own type in the rest, and item ids come from a string key per
 * section and row.
 */
package com.dordanor.Utilities;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * A sectioned adapter: each non-empty section is shown as a header row followed by its item rows.
 */
public abstract class SectionedRecyclerViewAdapter<ItemHolder extends SectionedRecyclerViewAdapter.ViewHolder, HeaderHolder extends SectionedRecyclerViewAdapter.ViewHolder>
        extends RecyclerView.Adapter<SectionedRecyclerViewAdapter.ViewHolder> {
    /**
     * Turns the string from keyForPosition() into the long returned by getItemId().
     */
    private final LongIdGenerator mIdGenerator = new LongIdGenerator();
    /**
     * Section index to item count, filled only by reloadSizes(); getItemCount() and the lookups
     * read this snapshot rather than calling getItemCountForSection().
     */
    private final HashMap<Integer, Integer> mSectionSizes = new HashMap<>();
    /**
     * Top bit of the view type marks a header; subclass types must leave it clear, since
     * onCreateViewHolder() strips it before passing the base type on.
     */
    protected static final int TYPE_HEADER = 0x80000000;

    private static final int TYPE_ROW = 0;
    private static final int TYPE_MASK = 0x80000000;

    // <editor-fold desc="Required methods to overload">
    public abstract HeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);
    public abstract ItemHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract int getSectionCount();
    public abstract int getItemCountForSection(int section);

    public abstract void onBindHeaderViewHolder(final HeaderHolder viewHolder, int sectionIndex);
    public abstract void onBindItemViewHolder(final ItemHolder viewHolder, int inSection, int atRow);

    public abstract String keyForPosition(int sectionIndex, int atRow);
    // </editor-fold>

    // <editor-fold desc="Optional override methods">
    protected int getGlobalHeaderCount(){
        return 0;
    }

    /**
     * The default has the top bit clear, so it does not collide with the header marker.
     */
    public int typeForItemView(int sectionIndex, int forRow){
        return Integer.MAX_VALUE;
    }

    public int typeForHeaderView(int sectionIndex){
        return Integer.MAX_VALUE;
    }
    // </editor-fold>


    // <editor-fold desc="ViewHolder Definition">
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Per-holder scratch storage, cleared when the view is recycled.
         */
        private final Map mData = new HashMap<String, Object>();
        private int mPosition;
        private int mSection;
        private int mRow;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <T> T getView(){ return (T)itemView; }

        /**
         * Called from onViewRecycled(); a position of -1 marks the holder as unbound, which
         * notifyItemChanged(ViewHolder) checks.
         */
        public void recycle(){
            mData.clear();
            mPosition = -1;
            mSection = -1;
            mRow = -1;
        }

        public <T> T get(String key){
            return (T)mData.get(key);
        }

        public <T> void put(String key, T value){
            // A null value removes the key, so get() returns null for it either way.
            if (value == null) mData.remove(key);
            else               mData.put(key, value);
        }

        public int getSection(){
            return mSection;
        }

        public int getRow(){
            return mRow;
        }
    }
    // </editor-fold>

    // <editor-fold desc="Calculations & Helper methods">
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Strips the header bit so subclasses receive only the type they returned from
        // typeForItemView() or typeForHeaderView().
        int baseType = viewType & (~TYPE_MASK);
        if ((viewType & TYPE_MASK) == TYPE_HEADER){
            return onCreateHeaderViewHolder(parent, baseType);
        } else {
            return onCreateItemViewHolder(parent, baseType);
        }
    }

    public boolean isHeaderInPosition(int position){
        return (getItemViewType(position) & TYPE_MASK) == TYPE_HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        // Section and row both come from the position after the global headers; with sizes {2, 0,
        // 3} and none, position 3 is the header of section 2 and position 5 maps to section 2, row
        // 1.
        int sectionIndex = sectionIndexForPosition(position - getGlobalHeaderCount());

        viewHolder.mPosition = position;
        viewHolder.mSection  = sectionIndex;

        if ((viewType & TYPE_MASK) == TYPE_HEADER){
            onBindHeaderViewHolder((HeaderHolder)viewHolder, sectionIndex);
        } else {
            int row = rowIndexForPosition(position - getGlobalHeaderCount());
            viewHolder.mRow = row;
            onBindItemViewHolder((ItemHolder) viewHolder, sectionIndex, row);
        }
    }

    @Override
    public final int getItemCount() {
        // Only sections with items count, each adding one header row; sizes {2, 0, 3} with no
        // global headers give 3 + 4 = 7.
        int numRows = getGlobalHeaderCount();
        for (int i = 0, sectionCount = mSectionSizes.size(); i < sectionCount; i++){
            int count = mSectionSizes.get(i);
            if (count > 0)
                //+1 for header
                numRows += count + 1;
        }

        return numRows;
    }

    @Override
    public int getItemViewType(int position) {
        // Subtracts each non-empty section's header and rows until the position falls inside one.
        int countdown = position - getGlobalHeaderCount();
        for (int sectionIndex  = 0;; sectionIndex++){
            int size = mSectionSizes.get(sectionIndex);
            if (size <= 0) continue;
            if (countdown == 0){ //header
                // TYPE_ROW is zero, so the value is the header bit combined with the subclass
                // type.
                return TYPE_ROW | TYPE_HEADER | typeForHeaderView(sectionIndex);
            } else if (countdown <= size){
                int absoluteRow = countdown - 1;
                // (TYPE_MASK & 0) is zero, so item types are exactly the subclass value.
                return TYPE_ROW | (TYPE_MASK & 0) | typeForItemView(sectionIndex, absoluteRow);
            } else {
                countdown -= size + 1 /* 1 for header */;
            }
        }
    }

    /**
     * Expects a position with global headers already removed; gives -1 for a header and the row
     * within its section otherwise.
     */
    public int rowIndexForPosition(int position){
        //representative position, account for the header row
        int countdown = position;
        int sectionIndex = 0;
        while (true){
            int count = mSectionSizes.get(sectionIndex);
            if (count <= 0) {sectionIndex++; continue;}

            if (countdown == 0){
                //header
                return -1;
            } else if (countdown <= count){
                //normal row, "-1" for the header
                return countdown - 1;
            } else {
                sectionIndex++;
                //+1 for the header
                countdown -= (count + 1);
            }
        }
    }

    public int sectionIndexForPosition(int position){
        int countdown = position;
        int sectionIndex = 0;
        while (true){
            int count = mSectionSizes.get(sectionIndex);
            if (count <= 0) {sectionIndex++; continue;}

            // A countdown of 0 is the header and 1 to count are the rows, so both map to this
            // section.
            if (countdown <= count)
                return sectionIndex;
            else
                countdown -= (count + 1);
            sectionIndex++;
        }
    }

    @Override
    public final long getItemId(int position){
        // The global header offset is removed before mapping, as in onBindViewHolder.
        int sectionIndex = sectionIndexForPosition(position - getGlobalHeaderCount());
        int atRow = rowIndexForPosition(position - getGlobalHeaderCount());

        // Headers pass row -1, which lets keyForPosition() give them keys distinct from their
        // rows.
        String compoundKey = keyForPosition(sectionIndex, atRow);
        return mIdGenerator.getId(compoundKey);
    }
    // </editor-fold>

    // <editor-fold desc="RecyclerView<->Adapter communication">
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    public void notifyItemChanged(ViewHolder viewHolder){
        // Skips holders reset by recycle(), whose position is -1.
        if (viewHolder.mPosition >= 0)
            this.notifyItemChanged(viewHolder.mPosition);
    }


    public void reloadSizes(){
        int sectionCount = getSectionCount();
        // Cleared first so sections beyond a reduced count do not linger.
        mSectionSizes.clear();
        for (int i = 0; i < sectionCount; i++){
            mSectionSizes.put(i, getItemCountForSection(i));
        }
    }

    public void reload(){
        reloadSizes();
        // Sizes are reloaded before the notify because the RecyclerView then calls getItemCount()
        // and the lookups, which read the cache.
        notifyDataSetChanged();
    }
    // </editor-fold>
}
